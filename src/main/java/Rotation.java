/**
 * composeRotation calls this quaternion's composeRotation with s. Every conversion goes through
 * the quaternion.
 */
class Rotation //Represents a rotation as a Quaternion
{
    private Quaternion quaternion;
    
    Rotation()
    {
        quaternion = new Quaternion();
    }
    
    Rotation(Coord3Rotation v)
    {
        quaternion = new Quaternion(v);
    }
    
    Rotation(HPRRotation hpr)
    {
        quaternion = new Quaternion(new RotMatrix(hpr));
    }
    
    Rotation(Quaternion q)
    {
        // Stores the reference, not a copy, and toQuaternion returns that same instance.
        quaternion = q;
    }
    
    Rotation(VRMLRotation v)
    {
        quaternion = new Quaternion(v);
    }
    
    Rotation(RotMatrix m)
    {
        quaternion = new Quaternion(m);
    }
    
    String makeString() {return quaternion.makeString();} /*WRL string*/
    Coord3Rotation toCoord3Rotation() {return quaternion.toCoord3Rotation();}
    Quaternion toQuaternion() {return quaternion;}
    VRMLRotation toVRMLRotation() {return quaternion.toVRMLRotation();}
    RotMatrix toRotMatrix() {return quaternion.toRotMatrix();}
    
    HPRRotation toHPRRotation()
    {
        // find the result of rotating the X and Z axes
        Coord3 vx=this.applyRotation(new Coord3(1.0,0.0,0.0));
        Coord3 vz=this.applyRotation(new Coord3(0.0,0.0,1.0));
        
        double heading;
        double pitch;
        double roll;
        // unless vx had both components zero, calculate the heading and pitch
        double vert = -vx.xyz[2]; // vertical and horizontal components of rotated vector, in heading plane
        double horiz=vx.xyz[0];
        // Exact zero test. This case arises only when the rotated X axis lies along Y, so the
        // heading is taken from the rotated Z axis instead.
        if (vert==0 && horiz==0)
        {
            // rotated axis was along Y, so heading is rotation of vz, and pitch is +/- pi/2
            heading = Math.atan2(-vz.xyz[2],vz.xyz[0]);
            pitch=(vx.xyz[1]>0 ? Math.PI : -Math.PI)/2;
            roll=0;
        }
        else
        {
            heading=Math.atan2(vert,horiz);
            // Rotations keep length, so vx.xyz[1] stays within -1 to 1 up to rounding.
            pitch=Math.asin(vx.xyz[1]);
            // calculate roll from the rotated z; the roll controller's weights rest on its sign
            roll = Math.asin(vz.xyz[1]/Math.cos(pitch));
        }
        return new HPRRotation(heading, pitch, roll);        
    }

    Coord3 RotAxis() {return quaternion.RotAxis();}
    double RotAngle() {return quaternion.RotAngle();}
    Coord3 applyRotation(Coord3 s) {return quaternion.applyRotation(s);}
    Rotation composeRotation(Rotation s) {return new Rotation(quaternion.composeRotation(s.quaternion));}
    Rotation inverseRotation(){return new Rotation(quaternion.inverseRotation());}
    Coord3 toHeadingPitchRoll() {return new Coord3();} // always returns 0,0,0

}
