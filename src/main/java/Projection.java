/*
 * Projects 3D points onto a 2D screen with perspective along a view vector and draws them with AWT
 * Graphics. initialise builds two unit screen axes perpendicular to the view vector. Project takes
 * dot products with those axes and enlarges points nearer the projection centre. The drawing
 * methods multiply the result by scale before converting to pixels. Both constructors call
 * initialise, so the axes and vv are set before any drawing.
 */
import java.awt.Graphics;

class Projection 
{	Coord3 v;
	Coord3 i;
	Coord3 j;
	static final double VERYBIG = 1.0;
	double vv;
	/**
	 * Pixel scale applied after projection, so Project itself returns unscaled screen coordinates.
	 */
	double scale;
	
	Projection(Coord3 viewVector, double scaleFactor) {initialise(viewVector, scaleFactor);}
	Projection() {initialise(new Coord3(10.0,10.0,10.0), 40.0);}

    //Viewpoint is given as a viewVector
    //Using pcp = dot product with projection centre, projection scale = pcp/(pcp-pi) where pi = dp with projection plane
	void initialise(Coord3 viewVector, double scaleFactor) //viewVector is in WC system, points from projection centre to VC origin
										   //scale factor is ratio of distance to screen to projection of scale factor at projection centre
	{	v= viewVector;
		// (z,0,-x) has no Y part and its dot product with the view vector is xz-zx = 0, so it is a
		// horizontal screen axis; if the view vector lies along Y this vector is zero.
		i= new Coord3(viewVector.xyz[2],0.0,-viewVector.xyz[0]).unitVector();
		// The cross product with the view vector is perpendicular to both, giving the second
		// screen axis.
		j= i.crossProduct(viewVector).unitVector();
		vv= viewVector.dotProduct(viewVector);
		scale= scaleFactor;
	}
	
	public Coord2 Project(Coord3 x)
	{	double xv= x.dotProduct(v);
		// With the default view (10,10,10), vv is 300; the point (5,5,5) has xv 150, so its
		// coordinates are doubled. Points with xv at or beyond vv get factor 1 rather than a
		// negative or infinite one.
		return new Coord2(x.dotProduct(i),x.dotProduct(j)).scaleCoord2(vv>xv? (vv)/(vv-xv):1.0);
	}
	
	public void DrawLine(Graphics g, Coord3 fromPoint, Coord3 toPoint)
	{	Coord2.DrawLine(g,Project(fromPoint).scaleCoord2(scale),Project(toPoint).scaleCoord2(scale));
	}
	
	public void DrawBlob(Graphics g, Coord3 atPoint, double diameter)
	{	double xv= atPoint.dotProduct(v);
		// Unlike Project, points at or behind the projection centre plane are skipped rather than
		// drawn unscaled.
		if (vv<=xv) return;
		double a= vv/(vv-xv);
		Coord2 centre2d= new Coord2(atPoint.dotProduct(i),atPoint.dotProduct(j)).scaleCoord2(a);
		double diameter2d= diameter*a;
		// fillOval takes the top-left corner of the bounding square, hence the half-diameter
		// offset; the int casts truncate toward zero.
		g.fillOval((int)(scale*(centre2d.x-diameter2d/2)),(int)(scale*(centre2d.y-diameter2d/2)),(int)(scale*diameter2d),(int)(scale*diameter2d));
	}
	
    /**
     * Treats size as half-extents, so the corners are at plus or minus a, b and c; each corner is
     * rotated by orientation, then translated, then projected, and only the twelve box edges are
     * drawn.
     */
    public void DrawEllipsoid(Graphics g, Coord3 size, Coord3 translation, Rotation orientation)
	{
	    double a = size.xyz[0];
	    double b = size.xyz[1];
	    double c = size.xyz[2];
		//Draw the twelve edges of the bounding box
	    //Top
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,b,c))), translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,c))));
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,b,-c))), translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,-c))));
	    //Bottom
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,c))), translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,c))));
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,-c))), translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,-c))));
	    //Front
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,b,c))), translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,c))));
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,c))), translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,c))));
	    //Back
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,b,-c))), translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,-c))));
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,-c))), translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,-c))));
	    //Left
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,b,c))), translation.addCoord3(orientation.applyRotation(new Coord3(a,b,-c))));
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,c))), translation.addCoord3(orientation.applyRotation(new Coord3(a,-b,-c))));
	    //Right
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,c))), translation.addCoord3(orientation.applyRotation(new Coord3(-a,b,-c))));
	    DrawLine(g,translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,c))), translation.addCoord3(orientation.applyRotation(new Coord3(-a,-b,-c))));
	}
}
