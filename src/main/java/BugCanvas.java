import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

/**
 * The animation display: the ground, the bug and its forces as the projection sees them, with the
 * projection's origin at the centre of the canvas.
 */
class BugCanvas extends Canvas
{
    Bug bug;
    Projection projection;
    
    BugCanvas(Bug bug, Projection projection)
    {
        this.bug = bug;
        this.projection = projection;
        setBackground(Color.lightGray);
    }
    
    public void paint(Graphics g) {update(g);}
    
    // Redraws the whole picture, whichever thread calls it.
    public void update(Graphics g)
    {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.translate(getWidth()/2, getHeight()/2);
        bug.DrawSelf(g, projection);
        g.translate(-getWidth()/2, -getHeight()/2);
    }
}
