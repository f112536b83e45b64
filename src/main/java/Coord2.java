import java.awt.Graphics;

/**
 * A point on the screen, as Projection gives it.
 */
class Coord2
{
    double x;
    double y;
    
    Coord2(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
    
    Coord2 scaleCoord2(double s) {return new Coord2(x*s, y*s);}
    
    static void DrawLine(Graphics g, Coord2 from, Coord2 to)
    {
        // The int casts truncate toward zero, as in Projection.DrawBlob.
        g.drawLine((int)from.x, (int)from.y, (int)to.x, (int)to.y);
    }
}
