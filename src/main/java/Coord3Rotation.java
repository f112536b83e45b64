/**
 * Holds a rotation as one vector whose direction is the axis and whose length is the angle, built
 * from the other forms by scaling their axis by their angle. Axis and angle are read back by
 * normalising the vector and folding its length into -PI to PI. Applying and composing the
 * rotation go through VRMLRotation and Quaternion, and the inverse negates the vector.
 */
class Coord3Rotation //Represents a rotation as Coord3 product of rotation axis unit vector and angle
{
    Coord3 rotation; 

    Coord3Rotation(double x,double y,double z)
    {
        rotation=new Coord3(x,y,z);
    }
    
    Coord3Rotation(Coord3 v)
    {
        rotation=v;
    }
    
    Coord3Rotation()
    {
        rotation= new Coord3(0.0, 0.0, 0.0);
    }
    
    Coord3Rotation(VRMLRotation v)
    {
        rotation= v.RotAxis().scaleCoord3(v.RotAngle());
    }
    
    Coord3Rotation(Quaternion q)
    {
        rotation=q.RotAxis().scaleCoord3(q.RotAngle());
    }
    
    Coord3Rotation(RotMatrix m)
    {
        rotation = m.RotAxis().scaleCoord3(m.RotAngle());
    }
    
    String makeString() {return rotation.makeString();} /*WRL string*/
    VRMLRotation toVRMLRotation() {return new VRMLRotation(this);}
    Quaternion toQuaternion() {return new Quaternion(this);}
    RotMatrix toRotMatrix() {return new RotMatrix(this);};
    
    static double normaliseAngle(double angle) //Return angle in range -PI to PI
    {
        boolean positive = (angle>=0.0);
        double a = (positive ? angle : -angle);
        // Works on the magnitude and restores the sign afterwards: for 4, (4+PI)/(2PI) truncates
        // to 1, giving 4-2PI = -2.283, while -4 gives +2.283.
        double result = a - ( (int) ((a+Math.PI)/(2*Math.PI)) ) * 2*Math.PI;
        return (positive ? result : (result==Math.PI ? result : -result));
    }
    
    Coord3 RotAxis() 
    {
        double length=rotation.length();
        // A zero vector has no direction, so it yields a zero axis instead of dividing by zero.
        return (length==0 ? new Coord3(0.0,0.0,0.0) : rotation.scaleCoord3(1/length));
    }
    
    /**
     * A length over PI gives a negative angle about the same axis: length 4 gives -2.283, which is
     * the same turn.
     */
    double RotAngle() {return normaliseAngle(rotation.length());} //Return angle in range -PI to PI
    
    Coord3 applyRotation(Coord3 s)
    {
        return toVRMLRotation().applyRotation(s);
    }
    
    VRMLRotation composeRotation(VRMLRotation q)
    {
        return toQuaternion().composeRotation(q.toQuaternion()).toVRMLRotation();
    }
    
    Coord3Rotation inverseRotation()
    {
        return new Coord3Rotation(rotation.scaleCoord3(-1));
    }
    
}
