/**
 * Holds a rotation as an axis and an angle in radians, the form written in WRL text. The other
 * forms convert by taking their axis and angle directly. applyRotation normalises the axis before
 * use, while RotAxis returns it as stored. Composition goes through quaternions and back.
 */
class VRMLRotation
{
    Coord3 axis;
    double angle;
    
    VRMLRotation(double x,double y,double z,double theta)
    {
        // if the rotation axis is 0,0,0 then set it to 0,0,1 so that it is a valid rotation.
        if (x==0 && y==0 && z==0) z = 1;
        axis=new Coord3(x,y,z);
        angle=theta;
    }
    
    VRMLRotation()
    {

        axis=new Coord3(0.0,0.0,1.0);
        angle = 0.0;
    }
    
    VRMLRotation(Coord3 v,double theta)
    {
       // Unlike the four-number constructor, this one keeps a zero axis as given.
       axis=v;
       angle=theta;
    };
    
    VRMLRotation(Coord3Rotation v)
    {
        axis=v.RotAxis();
        angle=v.RotAngle();
    }
    
    VRMLRotation(Quaternion q)
    {
        axis=q.RotAxis();
        angle=q.RotAngle();
    }
    
    VRMLRotation(RotMatrix m)
    {
        axis=m.RotAxis();
        angle=m.RotAngle();
    }
    
    String makeString() {return new StringBuffer(axis.makeString()).append("[").append(angle).append("]").toString();} /*WRL string*/
    Coord3Rotation toCoord3Rotation() {return new Coord3Rotation(this);}
    Quaternion toQuaternion() {return new Quaternion(this);}
    RotMatrix toRotMatrix() {return new RotMatrix(this);}
    Coord3 RotAxis() {return axis;}
    double RotAngle() {return angle;}
    
    Coord3 applyRotation(Coord3 s)
    {
        if (angle==0) return s;
        Coord3 unitAxis=axis.unitVector();
        Coord3 cp = unitAxis.crossProduct(s);
        // A point on the axis is returned unchanged.
        if (cp.length()==0) return s;
        double dp=unitAxis.dotProduct(s);
        Coord3 parallelComponent = unitAxis.scaleCoord3(dp);
        Coord3 perpComponent = s.subtractCoord3(parallelComponent).scaleCoord3(Math.cos(this.angle));
        // With axis Z, angle PI/2 and s = (1,0,0), the parallel part is 0, cos scales the rest to
        // 0, and sin times Z cross s gives (0,1,0).
        Coord3 thirdComponent = cp.scaleCoord3(Math.sin(this.angle));
        return parallelComponent.addCoord3(perpComponent).addCoord3(thirdComponent);
    }
    
    VRMLRotation composeRotation(VRMLRotation q)
    {
        return toQuaternion().composeRotation(q.toQuaternion()).toVRMLRotation();
    }
    
    VRMLRotation inverseRotation()
    {
        // The same axis with the opposite angle turns back by the same amount.
        return new VRMLRotation(axis,-angle);
    }
}
