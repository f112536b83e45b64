/**
 * Holds heading, pitch and roll angles and turns them into every other form by first building a
 * RotMatrix from them. The axis, the angle and applying the rotation all go through that matrix,
 * which is rebuilt on each call, so repeated use pays for the trigonometry each time.
 */
class HPRRotation //Represents a rotation as heading (rotation about +Y), pitch (rotation about +Z), roll (rotation about +X)
{
    double heading;
    double pitch;
    double roll;
    
    HPRRotation(double h,double p,double r)
    {
        this.heading = h;
        this.pitch = p;
        this.roll = r;
    }
    
    HPRRotation()
    {
        heading = 0.0;
        pitch = 0.0;
        roll = 0.0;
    }

    String makeString() //with text labels
    {
        return new StringBuffer("( H ").append(heading).append(" P ").append(pitch).append(" R ").append(roll).append(" )").toString();
    }
    
    Coord3Rotation toCoord3Rotation() {return new Coord3Rotation(new RotMatrix(this));}
    VRMLRotation toVRMLRotation() {return new VRMLRotation(new RotMatrix(this));}
    Quaternion toQuaternion() {return new Quaternion(new RotMatrix(this));}
    RotMatrix toRotMatrix() {return new RotMatrix(this);}
    Coord3 RotAxis() {return toRotMatrix().RotAxis();}
    double RotAngle() {return toRotMatrix().RotAngle();}
    Coord3 applyRotation(Coord3 s) {return toRotMatrix().applyRotation(s);}
}
