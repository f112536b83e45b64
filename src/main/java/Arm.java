import java.awt.Checkbox;

/**
 * One leg of the bug. Its frame has the shoulder, translation, as origin in the bug's frame and is
 * turned by orientation about the bug's Y axis; in it +x points outward from the body and +y up.
 * jointAngles[0] is the shoulder pitch (positive raises the upper limb), jointAngles[1] the elbow,
 * the angle at the knee between the two limbs (0 folded, PI straight), and jointAngles[2] the
 * shoulder yaw, which turns the leg's plane about the arm's +Y (positive turns x towards -z).
 */
class Arm
{
    static final double[] minJointAngles = {-Math.PI/2, 0.0, -Math.PI/2};
    static final double[] maxJointAngles = {Math.PI/2, Math.PI, Math.PI/2};
    // Larger joint torques throw the bug when it walks after a turn.
    static final double MAXJOINTTORQUE = 3.0;
    
    double upperLength = 15.0;
    double lowerLength = 25.0;
    
    Coord3 translation = new Coord3();
    Rotation orientation = new Rotation();
    
    // The pose that RAISE_LEG returns to: the foot 16.95 below the shoulder.
    double[] jointAngles = {Math.PI/6, 2*Math.PI/5, 0.0};
    double[] jointAngleVelocities = new double[3];
    double[] jointTorques = new double[3];
    
    boolean alive = true;
    boolean standing = true;
    boolean groundContact = true;
    Checkbox aliveBox;
    Checkbox groundBox;
    
    // What the ground does to the body through this foot, in the bug's frame.
    Coord3 reactionForce = new Coord3();
    Coord3 reactionTorque = new Coord3();
    double outwardForce;
    double transverseForce;
    
    Coord3 ArmToParentTransform(Coord3 v) {return translation.addCoord3(orientation.applyRotation(v));}
    Coord3 ParentToArmTransform(Coord3 v) {return orientation.inverseRotation().applyRotation(v.subtractCoord3(translation));}
    
    // A point of the leg's plane, h outward and v up, in the arm's frame.
    Coord3 PlaneToArm(double h, double v)
    {
        double yaw = jointAngles[2];
        return new Coord3(h*Math.cos(yaw), v, -h*Math.sin(yaw));
    }
    
    Coord3 LocalFootPos()
    {
        double p = jointAngles[0], pk = p+jointAngles[1];
        return PlaneToArm(upperLength*Math.cos(p)-lowerLength*Math.cos(pk), upperLength*Math.sin(p)-lowerLength*Math.sin(pk));
    }
    
    double vertReach() {return LocalFootPos().xyz[1];} // negative below the shoulder
    Coord3 GetFootPos() {return ArmToParentTransform(LocalFootPos());}
    
    Coord3 GetElbowPos()
    {
        double p = jointAngles[0];
        return ArmToParentTransform(PlaneToArm(upperLength*Math.cos(p), upperLength*Math.sin(p)));
    }
    
    void LoseContact()
    {
        groundContact = false;
        groundBox.setState(false);
    }
    
    /**
     * Inverse kinematics for a foot at p in the bug's frame, with the knee above the line from
     * shoulder to foot. A point out of reach, or angles outside the limits, lose the contact and
     * leave the angles as they were.
     */
    void SetFootPos(Coord3 p, double delta_t)
    {
        Coord3 q = ParentToArmTransform(p);
        double h = Math.sqrt(q.xyz[0]*q.xyz[0]+q.xyz[2]*q.xyz[2]);
        double v = q.xyz[1];
        double U = upperLength, L = lowerLength;
        double[] angles = new double[3];
        angles[2] = Math.atan2(-q.xyz[2],q.xyz[0]);
        // NaN when out of reach, which fails the limit test below.
        angles[1] = Math.acos((U*U+L*L-h*h-v*v)/(2*U*L));
        angles[0] = Math.atan2(v,h)+Math.atan2(L*Math.sin(angles[1]),U-L*Math.cos(angles[1]));
        for (int j=0;j<3;++j)
        {
            if (!(angles[j]>=minJointAngles[j] && angles[j]<=maxJointAngles[j]))
            {
                LoseContact();
                return;
            }
        }
        for (int j=0;j<3;++j)
        {
            if (delta_t>0) jointAngleVelocities[j] = (angles[j]-jointAngles[j])/delta_t;
            jointAngles[j] = angles[j];
        }
    }
    
    /**
     * The foot force F that the joint torques make is the static one, J^T F = torques, where the
     * columns of J are the foot's movements per unit of each joint angle. The ground pushes back
     * with -F on the body.
     */
    void UpdateReaction()
    {
        reactionForce = new Coord3();
        reactionTorque = new Coord3();
        outwardForce = 0.0;
        transverseForce = 0.0;
        if (!alive || !groundContact) return;
        
        double p = jointAngles[0], pk = p+jointAngles[1], yaw = jointAngles[2];
        double U = upperLength, L = lowerLength;
        // The foot at (h, v) in the leg's plane; turning the pitch moves it along (-v, h).
        double h = U*Math.cos(p)-L*Math.cos(pk), v = U*Math.sin(p)-L*Math.sin(pk);
        Coord3[] J = {orientation.applyRotation(PlaneToArm(-v, h)),
                      orientation.applyRotation(PlaneToArm(L*Math.sin(pk), -L*Math.cos(pk))),
                      orientation.applyRotation(new Coord3(-h*Math.sin(yaw), 0.0, -h*Math.cos(yaw)))};
        double det = J[0].dotProduct(J[1].crossProduct(J[2]));
        if (det==0) return; // a singular pose makes no definite force
        // Each J[j].F must equal torque j: F is the sum of the reciprocal basis scaled by them.
        Coord3 F = new Coord3();
        for (int j=0;j<3;++j)
        {
            double torque = JRKUtils.TrimDouble(-MAXJOINTTORQUE, jointTorques[j], MAXJOINTTORQUE);
            F = F.addCoord3(J[(j+1)%3].crossProduct(J[(j+2)%3]).scaleCoord3(torque/det));
        }
        reactionForce = F.scaleCoord3(-1.0);
        reactionTorque = GetFootPos().crossProduct(reactionForce);
        // Signed so that positive elbow and yaw torques lower them: the foot controllers feed back.
        outwardForce = reactionForce.dotProduct(orientation.applyRotation(PlaneToArm(1.0, 0.0)));
        transverseForce = reactionForce.dotProduct(J[2].unitVector());
    }
}
