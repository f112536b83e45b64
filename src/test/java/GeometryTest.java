import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest
{
    static void assertCoord3(double x, double y, double z, Coord3 c)
    {
        assertEquals(x, c.xyz[0], 1e-9);
        assertEquals(y, c.xyz[1], 1e-9);
        assertEquals(z, c.xyz[2], 1e-9);
    }

    // With the view vector (10,10,10) the origin gets factor 1 and points of (5,5,5)'s depth
    // factor 2; +x is drawn to the right and +y up (AWT's y grows downward).
    @Test public void defaultProjectionScalesByDepthAndKeepsUpUp()
    {
        Projection p = new Projection();
        Coord2 origin = p.Project(new Coord3());
        assertEquals(0.0, origin.x, 1e-9);
        assertEquals(0.0, origin.y, 1e-9);
        Coord2 near = p.Project(new Coord3(10.0, 5.0, 0.0)); // as deep as (5,5,5)
        assertEquals(2*10.0/Math.sqrt(2), near.x, 1e-9);
        assertEquals(0.0, near.y, 1e-9);
        assertTrue(p.Project(new Coord3(0.0, 1.0, 0.0)).y<0);
        assertTrue(p.Project(new Coord3(1.0, 0.0, -1.0)).x>0);
    }

    @Test public void quarterTurnsFollowTheRightHand()
    {
        assertCoord3(0, 0, -1, new VRMLRotation(0, 1, 0, Math.PI/2).applyRotation(new Coord3(1, 0, 0)));
        assertCoord3(0, 1, 0, new VRMLRotation(0, 0, 1, Math.PI/2).applyRotation(new Coord3(1, 0, 0)));
        Coord3 v = new Coord3(1, 2, 3);
        new VRMLRotation(1, 0, 0, 1.0).applyRotation(v);
        assertCoord3(1, 2, 3, v); // the operand is left as it was
        assertEquals("0.0 1.0 0.0[0.5]", new VRMLRotation(0, 1, 0, 0.5).makeString());
    }

    @Test public void momentsOfTheBugsEllipsoid() throws Exception
    {
        AppletFixture f = new AppletFixture();
        try
        {
            assertCoord3(23.4375, 318.75, 304.6875, f.bug.MomentsOfEllipsoid());
        }
        finally
        {
            f.close();
        }
    }

    // Composing applies this rotation first and the argument's after it, as Bug.MoveBug turns
    // the body by a step in its own frame; the result is again a rotation, of unit length.
    @Test public void composedRotationIsTheSecondAfterTheFirst()
    {
        Rotation aboutX = new Rotation(new VRMLRotation(1, 0, 0, Math.PI/2));
        Rotation aboutY = new Rotation(new VRMLRotation(0, 1, 0, Math.PI/2));
        Coord3 v = new Coord3(0.3, -0.5, 0.8);
        Coord3 expected = aboutY.applyRotation(aboutX.applyRotation(v));
        Coord3 composed = aboutX.composeRotation(aboutY).applyRotation(v);
        assertCoord3(expected.xyz[0], expected.xyz[1], expected.xyz[2], composed);
        assertTrue(aboutY.composeRotation(aboutX).applyRotation(v).subtractCoord3(composed).length()>0.5);

        Rotation r = new Rotation();
        Rotation step = new Rotation(new Coord3Rotation(0.01, 0.02, -0.005));
        for (int i=0; i<1000; i++) r = step.composeRotation(r);
        Quaternion q = r.toQuaternion();
        assertEquals(1.0, Math.sqrt(q.qaxis.dotProduct(q.qaxis)+q.phase*q.phase), 1e-9);
    }

    // Each form of a rotation turns a point as the others do, and no rotation stays none.
    @Test public void conversionsKeepTheRotation()
    {
        Coord3 v = new Coord3(0.3, -0.5, 0.8);
        Quaternion q = new VRMLRotation(0.6, 0.0, 0.8, 1.0).toQuaternion();
        Coord3 turned = q.applyRotation(v);
        assertCoord3(turned.xyz[0], turned.xyz[1], turned.xyz[2], q.toRotMatrix().applyRotation(v));
        RotMatrix nosedown = new HPRRotation(0.0, -0.4, 0.0).toRotMatrix();
        turned = nosedown.applyRotation(v);
        assertCoord3(turned.xyz[0], turned.xyz[1], turned.xyz[2], new VRMLRotation(nosedown).applyRotation(v));
        assertEquals(0.0, new Coord3Rotation(new Quaternion()).rotation.length(), 0.0);
        assertEquals(0.0, new Coord3Rotation(new RotMatrix(new HPRRotation())).rotation.length(), 0.0);
        // The roll angle, positive about -x as the roll controller's weights expect.
        assertEquals(-0.5, new Rotation(new VRMLRotation(1, 0, 0, 0.5)).toHPRRotation().roll, 1e-9);
    }
}
