/**
 * Holds a rotation as a vector part and a scalar phase, built from axis and angle as axis times
 * sin(angle/2) and cos(angle/2). The default is the identity, with a zero vector and phase 1. Axis
 * and angle are recovered with atan2 on the vector length and the phase. Vectors are rotated
 * directly from these parts, and composition uses the quaternion product.
 */
class Quaternion
{
    Coord3 qaxis;
    double phase;
    
    Quaternion(double x, double y, double z, double w)
    {
        qaxis = new Coord3(x,y,z);
        phase = w;
    }
    
    Quaternion()
    {
        qaxis = new Coord3();
        phase = 1.0;
    }
    
    Quaternion(Coord3 a,double p)
    {
        qaxis = a;
        phase = p;
    };
    
    Quaternion(Coord3Rotation v)
    {
        double angle = v.RotAngle()*0.5;
        qaxis = v.RotAxis().scaleCoord3(Math.sin(angle));
        phase = Math.cos(angle);
    }
    
    Quaternion(RotMatrix m)
    {
        double angle = m.RotAngle()*0.5;
        qaxis = m.RotAxis().scaleCoord3(Math.sin(angle));
        phase = Math.cos(angle);
    }
    
    Quaternion(VRMLRotation v)
    {
        double angle = v.RotAngle()*0.5;
        qaxis = v.RotAxis().scaleCoord3(Math.sin(angle));
        phase = Math.cos(angle);
    }
    
    String makeString() {return new StringBuffer(qaxis.makeString()).append("[").append(phase).append("]").toString();}
    Coord3Rotation toCoord3Rotation() {return new Coord3Rotation(this);}
    VRMLRotation toVRMLRotation() {return new VRMLRotation(this);}
    RotMatrix toRotMatrix() {return new RotMatrix(this);}
    double SinPhase() {return qaxis.length();}
    
    Coord3 RotAxis() 
    {
        // Phase exactly 1 means a zero angle and a zero vector, which has no unit vector, so the Z
        // axis stands in.
        if (phase==1.0) return new Coord3(0.0,0.0,1.0); // no rotation - return z axis
        return qaxis.unitVector();
    }
    
    /**
     * SinPhase is a length and never negative, so atan2 lies in 0 to PI; a vector of length 1 with
     * phase 0 gives PI/2, doubled to PI.
     */
    double RotAngle() {return Math.atan2(SinPhase(),phase)*2.0;} //Return angle in range 0 to 2 PI
    
    Coord3 applyRotation(Coord3 s) 
    {
        if (phase==1) return s;
        Coord3 cp = qaxis.crossProduct(s);
        // A point on the axis is not moved.
        if (cp.length()==0) return s;
        double dp=qaxis.dotProduct(s);
        double angle = RotAngle();
        double ql=qaxis.length();
        // Dividing by the squared length projects onto the axis even though qaxis has length
        // sin(angle/2) rather than 1.
        Coord3 parallelComponent = qaxis.scaleCoord3(dp/(ql*ql));
        Coord3 perpComponent = s.subtractCoord3(parallelComponent).scaleCoord3(Math.cos(angle));
        // Dividing by ql turns qaxis cross s into unit axis cross s.
        Coord3 thirdComponent = cp.scaleCoord3(Math.sin(angle)/ql);
        return parallelComponent.addCoord3(perpComponent).addCoord3(thirdComponent);
    }
    
    Quaternion composeRotation(Quaternion q)
    {
        // Computes the product q times this, so the result rotates by this first and then by q;
        // the scalar part is the product of the phases minus the dot product of the vectors.
        return new Quaternion(q.phase*qaxis.xyz[0]+q.qaxis.xyz[0]*phase+q.qaxis.xyz[1]*qaxis.xyz[2]-q.qaxis.xyz[2]*qaxis.xyz[1],
                             q.phase*qaxis.xyz[1]+q.qaxis.xyz[1]*phase+q.qaxis.xyz[2]*qaxis.xyz[0]-q.qaxis.xyz[0]*qaxis.xyz[2],
                             q.phase*qaxis.xyz[2]+q.qaxis.xyz[2]*phase+q.qaxis.xyz[0]*qaxis.xyz[1]-q.qaxis.xyz[1]*qaxis.xyz[0],
                             q.phase*phase-q.qaxis.xyz[0]*qaxis.xyz[0]-q.qaxis.xyz[1]*qaxis.xyz[1]-q.qaxis.xyz[2]*qaxis.xyz[2]);
    }
    
    Quaternion inverseRotation()
    {
        // Negating the phase makes RotAngle return 2PI minus the angle about the same axis, which
        // undoes the rotation.
        return new Quaternion(qaxis,-phase);
    }
}
