import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

/**
 * The oscilloscope display: each channel is a trace of its own colour against simulated time, one
 * pixel a step of delta_t, the newest step at the right edge; older steps scroll off to the left.
 * Zero is in the middle; each trace is scaled so that its largest value on screen, printed at the
 * top left in its colour, fills half the height. A grey line marks every second.
 */
class OscilloscopeCanvas extends Canvas
{
    static final int NUM_CHANNELS = 6;
    static final int MAX_STEPS = 2000;
    static final Color[] channelColors = {Color.blue, Color.red, Color.magenta, new Color(0, 0x7F, 0), Color.orange, Color.black};
    
    double delta_t;
    double[][] points = new double[NUM_CHANNELS][MAX_STEPS]; // a ring buffer per channel
    int numSteps = 0;
    
    OscilloscopeCanvas(Bug bug, double delta_t)
    {
        this.delta_t = delta_t;
        setBackground(Color.white);
    }
    
    void clear()
    {
        numSteps = 0;
        repaint();
    }
    
    // Starts a new step, whose points acceptPoint then sets.
    void stepTime()
    {
        numSteps++;
        if (isShowing()) repaint();
    }
    
    void acceptPoint(int channel, double value)
    {
        points[channel][(numSteps-1)%MAX_STEPS] = value;
    }
    
    public void paint(Graphics g)
    {
        int w = getWidth(), h = getHeight();
        int n = Math.min(numSteps, Math.min(w, MAX_STEPS));
        int first = numSteps-n;
        int stepsPerSecond = (int)Math.round(1.0/delta_t);
        g.setColor(Color.lightGray);
        for (int s=first;s<numSteps;s++)
            if (s%stepsPerSecond==0) g.drawLine(w-numSteps+s, 0, w-numSteps+s, h);
        for (int c=0;c<NUM_CHANNELS;c++)
        {
            double max = 0.0;
            for (int s=first;s<numSteps;s++) max = Math.max(max, Math.abs(points[c][s%MAX_STEPS]));
            double scale = (max>0.0 ? (h/2-2)/max : 0.0);
            g.setColor(channelColors[c]);
            g.drawString("+/- "+BugApplet.DoubleToString(max, 3), 2, 12*(c+1));
            for (int s=first+1;s<numSteps;s++)
                g.drawLine(w-numSteps+s-1, h/2-(int)(scale*points[c][(s-1)%MAX_STEPS]),
                           w-numSteps+s, h/2-(int)(scale*points[c][s%MAX_STEPS]));
        }
    }
}
