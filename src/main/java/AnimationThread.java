import javax.swing.Timer;

/**
 * Runs the bug: the applet's IterateBug() again and again while BugApplet.allowAnimation holds,
 * at most maxTicks steps when maxTicks is above 0. Each step runs on the event thread, fired by a
 * timer; this thread only paces the steps and holds no lock, so that an event handler may suspend
 * it at any moment without freezing the window.
 */
class AnimationThread extends Thread
{
    static final int PAUSE = 5; // milliseconds between steps
    
    BugApplet applet;
    int maxTicks;
    volatile boolean stepDue = false;
    volatile boolean finished = false;
    
    AnimationThread(BugApplet applet, int maxTicks)
    {
        this.applet = applet;
        this.maxTicks = maxTicks;
        Timer timer = new Timer(PAUSE, null);
        timer.addActionListener(e -> Tick(timer));
        timer.start();
    }
    
    // On the event thread: makes the step that this thread asked for.
    void Tick(Timer timer)
    {
        if (finished || BugApplet.animation != this) timer.stop();
        else if (stepDue)
        {
            applet.IterateBug();
            stepDue = false;
        }
    }
    
    public void run()
    {
        try
        {
            for (int ticks=0; BugApplet.allowAnimation && (maxTicks<=0 || ticks<maxTicks); ++ticks)
            {
                stepDue = true;
                while (stepDue && BugApplet.animation==this) Thread.sleep(1);
                Thread.sleep(PAUSE);
            }
        }
        catch (InterruptedException e) {}
        finally
        {
            finished = true;
        }
    }
}
