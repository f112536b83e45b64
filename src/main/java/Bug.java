/*
 * Simulates a six-legged walker as a rigid ellipsoid body pushed by arm reaction forces, gravity
 * and random disturbances, with layered controllers and a simple wireframe renderer. Each step,
 * MoveBug advances the clock, then UpdateControl feeds perceptions into the controllers, computes
 * joint torques and sums the arm reactions into totalForce and totalTorque; after that it
 * refreshes the disturbances, integrates translation and rotation, resolves ground contact for
 * body and feet, and only then commits the new pose. Planted arms get joint velocity references
 * from the six body controllers through outputCoefficients, while raised arms follow their joint
 * angle controllers. WalkLeg applies discrete action codes straight to joint angles and contact
 * state. The clock and disturbance vectors are static, so all instances share them and initBug
 * resets them.
 */
import java.awt.Color;
import java.awt.Graphics;

class Bug {

    /**
     * Colour DrawArm uses for a live arm without ground contact.
     */
    static final Color orangeLeg = new Color(0xFF, 0x80, 0);
    /**
     * Simulation clock advanced by MoveBug and passed to every controller through UpdateControl;
     * static, so it is shared and reset to zero by each initBug.
     */
    static double globalTime = 0;

    /* Physical parameters */
    static final double GRAVITY = 0.981;
    static final double FORCESCALE = 20.0; // blow up force vectors for display
    static final double TORQUESCALE = 1.0; // blow up torque vectors for display
    static final double MAXHEIGHT = 200;

    /**
     * Scale of the random kick added each step in NewRandomDisturbingForce; at 0.0 the random
     * force only decays and never grows.
     */
    static double disturbForceScale = 0.0;
    static double disturbTorqueScale = 0.0;
    /**
     * Decay rate for both random disturbances: the force decays by exp(-leakage*delta_t) per step,
     * and the torque by a fixed factor of (1 - leakage), which is 0.99 at the default.
     */
    static double disturbLeakage = 0.01;
    /**
     * The constant parts are added to the decaying random parts to form totalDisturbingForce and
     * totalDisturbingTorque, which UpdateReaction adds to the arm sums.
     */
    static Coord3 constDisturbingForce = new Coord3();
    static Coord3 constDisturbingTorque = new Coord3();
    static Coord3 randomDisturbingForce = new Coord3();
    static Coord3 randomDisturbingTorque = new Coord3();
    static Coord3 totalDisturbingForce = new Coord3();
    static Coord3 totalDisturbingTorque = new Coord3();

    /**
     * Arm i is paired with arm 5-i, so this must stay 6.
     */
    static final int numArms = 6;
    /**
     * Indexed 0..5, with arms 0-2 on the -z side and arms 3-5 on the +z side;
     * SetArmsToInitialPositions places arm i and arm 5-i at the same x.
     */
    Arm[] arms;

    /**
     * Fraction of the body length (size x) out to which the front and rear shoulders are placed.
     */
    static final double ARM_SPAN = 0.8;
    static final double FORWARD_ARM_YAW = Math.PI/5.0;

    /**
     * Body dimensions (x length, y height, z width) used for arm placement, inertia moments,
     * drawing and ground clearance.
     */
    Coord3 size;
    /**
     * Principal inertia moments per unit mass; MoveBug multiplies them by mass when turning torque
     * into angular acceleration.
     */
    Coord3 moments;
    double mass;

    /**
     * Indices into bodyController and into the last dimension of outputCoefficients.
     */
    static final int NUM_BODY_DF = 6;
    static final int HEIGHT_DF = 0;
    static final int FORWARDS_DF = 1;
    static final int RIGHT_DF = 2;

    static final int HEADING_DF = 3;
    static final int PITCH_DF = 4;
    static final int ROLL_DF = 5;

    /**
     * Indices into each arm's pair of foot controllers; UpdatePerceptionsFromBug feeds TRANS_FOOT
     * the negated transverse force and LONGIT_FOOT the negated outward force.
     */
    static final int NUM_FEET_DF = 2;
    static final int TRANS_FOOT = 0;
    static final int LONGIT_FOOT = 1;

    Coord3 translation;
    Rotation orientation;

    /**
     * Set by MoveBug when the rotated body would sink below y = 0.
     */
    boolean groundCollision;
    Coord3 groundReaction;
    
    Coord3 velocity;
    Coord3 angularVelocity;
 
    /**
     * Net force and torque on the body, rebuilt by UpdateReaction and integrated by MoveBug.
     */
    Coord3 totalForce;
    Coord3 totalTorque;

    /**** Hierarchical-controller stuff ****/
 
    static final int NUM_WALK_ACTIONS = 8;
    /**
     * Action codes for WalkLeg; NO_ACTION and any other unmatched code reach its default branch
     * and change nothing.
     */
    static final int NO_ACTION = -1;
    static final int RAISE_LEG = 0;
    static final int FORWARDS_LEG = 1;
    static final int BACK_LEG = 2;
    static final int LOWER_LEG = 3;
    static final int FWD_STEP_LEG = 4;
    static final int BACK_STEP_LEG = 5;
    static final int ROTATE_RIGHT = 6;
    static final int ROTATE_LEFT = 7;

    /**
     * Added to pi/6 to give joint 0 its raised angle, about 1.0236 rad; FORWARDS_YAW is the joint
     * 2 swing in either direction.
     */
    static final double RAISE_PITCH = 0.5;
    static final double FORWARDS_YAW = 0.5;

    static double fakeOutputs[] = new double[NUM_BODY_DF];

    /**
     * One controller per body degree of freedom; the others are indexed [arm][joint] for the 3 arm
     * joints or [arm][foot DF].
     */
    Controller[] bodyController;

    Controller[][] footController;
    Controller[][] armJointVelController;
    Controller[][] armJointAngleController;
    
    /* Weights from the body controller outputs to the joint velocity
     * controller references, indexed [arm][joint][body DF]. */

    static final double[][][] outputCoefficients =  {
        // height						forw                            right    heading                    pitch  roll
        {{-1, 0, 0, 0, -2,1},{1,0,1,1,1,1},{0,1,0,0,0,0}}, //LFL
        {{0, 0, 0, 0, 0,1},{0,0,1,0,0,1},{0,1,0,1,0,0}}, //LIL
        {{-1, 0, 0, 0, 2, 1},{1,0,1,-1,-1,1},{0,1,0,0,0,0}}, //LRL
        //
        {{-1, 0, 0, 0, 2, -1},{1,0,-1,1,-1,-1},{0,-1,0,0,0,0}}, //RFL
        {{ 0, 0, 0, 0, 0,-1},{0,0,-1,0,0,-1},{0,-1,0,1,0,0}}, //RIL
        {{-1, 0, 0, 0, -2,-1},{1,0,-1,-1,1,-1},{0,-1,0,0,0,0}}}; //RRL

    /**
     * Builds the complete body, arm and controller state through initBug.
     */
    Bug() {
        initBug();
    }

    /**
     * Order matters: size must be set before MomentsOfEllipsoid and arm placement, and
     * SetupControlHierarchy must run before SetArmsToInitialPositions, which feeds references to
     * the joint angle controllers.
     */
    void initBug() {
        globalTime = 0;
        size = new Coord3(40.0, 5.0, 10.0);
        mass = 0.04;
        moments = MomentsOfEllipsoid();
        SetupControlHierarchy();
        translation = new Coord3();
        orientation = new Rotation();
        velocity = new Coord3();
        angularVelocity = new Coord3();
        totalForce = new Coord3();
        totalTorque = new Coord3();
        groundCollision = false;
        groundReaction = new Coord3();
        // The disturbance vectors are static, so a reinitialised bug starts undisturbed whatever
        // an earlier instance accumulated.
        constDisturbingForce = new Coord3();
        constDisturbingTorque = new Coord3();
        randomDisturbingForce = new Coord3();
        randomDisturbingTorque = new Coord3();
        totalDisturbingForce = new Coord3();
        totalDisturbingTorque = new Coord3();
        arms = new Arm[numArms];
        for (int i=0; i<numArms; ++i) arms[i] = new Arm();
        // With the arms in their start poses, the body's y is lowered by arm 0's vertReach, and
        // UpdateReaction then sets the initial net force and torque.
        SetArmsToInitialPositions();
        translation.xyz[1] -= arms[0].vertReach();
        UpdateReaction();
        BugApplet.DebugMessage("tF = "+totalForce.makeString()+"\nt"+"T = "+totalTorque.makeString()+"\n");
    }

    /**
     * With numArms 6 and body length 40, armx starts at 0.8*40 = 32 and steps by 2*32/2 = 32, so
     * the three pairs sit at x = 32, 0 and -32, and z = -10 for arms 0-2 and +10 for arms 3-5.
     */
    void SetArmsToInitialPositions() {
        final int halfNumArms = numArms/2;
        double armx = ARM_SPAN*size.xyz[0];
        double delta_armx = 2*armx/(halfNumArms-1);
        double armz = size.xyz[2];

        // The yaw starts at pi/2 - pi/5 = 3*pi/10 and steps by pi/5, giving arms 0, 1, 2 yaws of
        // 3*pi/10, pi/2 and 7*pi/10 about y, with the mirrored arms 5, 4, 3 taking the negated
        // yaw.
        double minRot = Math.PI/2-FORWARD_ARM_YAW, rangeRot = 2*FORWARD_ARM_YAW;
        double deltaRot = rangeRot / (halfNumArms-1);
        
        for (int i = 0; i < halfNumArms; ++i) {
            arms[i].translation = new Coord3(armx, 0.0, -armz);
            arms[5-i].translation = new Coord3(armx, 0.0, armz);
            armx -= delta_armx;
            arms[i].orientation= new Rotation(new VRMLRotation(0,1,0,minRot));
            arms[5-i].orientation = new Rotation(new VRMLRotation(0,1,0,-minRot));
            minRot += deltaRot;
        }

        // Each arm's starting joint angles become the references for its angle controllers, so a
        // raised arm is held back toward this pose.
        for (int i=0; i < numArms; ++i) {
        	double[] jas = arms[i].jointAngles;
        	Controller[] ajacs = armJointAngleController[i];
        	for (int j=0; j<3; ++j) {
        		ajacs[j].acceptReference(jas[j]);
        	}
        }

}

    /**
     * Creates 6 body controllers plus 2 foot, 3 joint-velocity and 3 joint-angle controllers per
     * arm, 54 in total. The Controller-typed arrays hold PIDController objects through array
     * covariance.
     */
    void SetupControlHierarchy() {
        //body ctl loop uses feedback from world
        //arm ctl loop uses feedback from body to coordinate
    	bodyController = new PIDController[NUM_BODY_DF];
    	for (int i=0; i<NUM_BODY_DF; i++) {
    		PIDController bc = new PIDController();
    		bc.initPIDController(2.0, 0.5, 0.0, 0.1);
    		bodyController[i] = bc;
    	}

    	armJointVelController = new PIDController[numArms][];
    	armJointAngleController = new PIDController[numArms][];
    	footController = new PIDController[numArms][];
    	for (int i=0; i<numArms; ++i) {
    		// Foot controllers get zeros for their first three parameters, unlike the body (2.0,
    		// 0.5, 0.0) and joint (4.0, 0.0, 0.0) controllers; all of them share 0.1 as the
    		// fourth.
    		final PIDController[] fcs = new PIDController[NUM_FEET_DF];
    		footController[i] = fcs;
    		for (int j=0; j<NUM_FEET_DF; ++j) {
    			final PIDController fc = new PIDController();
    			fc.initPIDController(0.0,0.0,0.0,0.1);
    			fcs[j] = fc;
    		}
    		
    		final PIDController[] ajvcs = new PIDController[3];
    		armJointVelController[i] = ajvcs;
    		for (int j=0; j<3; ++j) {
    			final PIDController ajvc = new PIDController();
    			ajvc.initPIDController(4.0, 0.0, 0.0, 0.1);
                    
    			ajvcs[j] = ajvc;
    		}
    		final PIDController[] ajacs = new PIDController[3];
    		armJointAngleController[i] = ajacs;
    		for (int j=0; j<3; ++j) {
    			final PIDController ajac = new PIDController();
    			ajac.initPIDController(4.0, 0.0, 0.0, 0.1);
                    
    			ajacs[j] = ajac;
    		}
    	}
    }

    /**
     * Flattens an (arm, joint) pair into one index over 0..17, three joints per arm; for example,
     * arm 2, joint 1 gives 7.
     */
    int controllerNumber(int arm, int joint) {
        return arm*3 + joint;
    }

    
    /**
     * Returns false only when no arm qualifies, for example when every arm is dead, or when every
     * live arm is standing without ground contact.
     */
    boolean healthy() {
        // healthy while any live arm is either touching the ground or raised
        boolean result = false;
        for (int i=0; i<numArms; ++i) {
        	Arm a = arms[i];
        	if(a.alive && (a.groundContact || !a.standing)) {
        		result = true;
        		break;
        	}
        }
        return result;
    }
    
    /**
     * Only x and z are averaged, so the result's y stays at its initial value. With no qualifying
     * arms the averaging is skipped and the vector is returned as constructed.
     */
    Coord3 FootprintOffset() {
        // Offset of the bug's center from the average position of its feet
        Coord3 result = new Coord3();
        int usedArms = 0;
        for (int i=0; i<numArms; ++i){
        	Arm a = arms[i];
        	if (a.alive && a.standing && a.groundContact) {
                //alive, standing and grounded: count point as a valid part of the averaging.
        		final Coord3 footPosition = BugToParentTransform(a.GetFootPos());
        		result.xyz[0] += footPosition.xyz[0];
        		result.xyz[2] += footPosition.xyz[2];
        		usedArms += 1;
        	}
        }
        if (usedArms > 0) {
        	// Bug position minus foot centroid; for example, a body at x = 5 over feet averaging x
        	// = 2 gives a forward offset of 3.
        	result.xyz[0] = translation.xyz[0]-result.xyz[0]/usedArms;
        	result.xyz[2] = translation.xyz[2]-result.xyz[2]/usedArms;
        }
        return result;
    }

    /**
     * Returns 0 when no arm is alive, standing and grounded, because the division is skipped.
     */
    double HeadingPerception() {
        // Mean of joint 2 angle over the live, standing, grounded arms

        double result = 0;
        int usedArms = 0;
        for (int i=0; i<numArms; ++i){
        	final Arm a = arms[i];
        	if (a.alive && a.groundContact && a.standing) {
        		result += a.jointAngles[2];
        		usedArms += 1;
        	}
        }
        if (usedArms > 0){
        	result =  result/usedArms;
        }
        return result;
    }
    
    /**
     * Applies one action to a mirrored pair: legPair 0 moves arms 0 and 5, and 1 moves arms 1 and
     * 4.
     */
    void WalkLegPair(int legPair, int action) {
        WalkLeg(legPair, action);
        WalkLeg(5-legPair, action);
    }

    void WalkLeg(int leg, int action) {
        //Straightforward totally hard-coded locomotion algorithm
        //No error check, no output from this.

        Arm a = arms[leg];
        switch (action) {
        // Raising drops contact and marks the arm as not standing, so later steps drive it through
        // its angle controllers and MoveBug integrates its joints directly.
        case RAISE_LEG:
            if (a.alive) {
                a.LoseContact();
                a.standing = false;
                a.jointAngles[0] = Math.PI/6+RAISE_PITCH;
                a.jointAngles[1] = 2*Math.PI/5; //Should this be set upon lowering instead?
            }
            break;
        case FORWARDS_LEG:
            // Swing actions act only on a raised, airborne arm. The yaw sign is mirrored by side,
            // so legs 0-2 get -0.5 and legs 3-5 get +0.5 for forwards.
            if (a.alive && !a.standing && !a.groundContact) {
                double forwardsYaw = leg < 3 ? -FORWARDS_YAW:FORWARDS_YAW;
                a.jointAngles[2] = 0.0 + forwardsYaw;
            }
            break;
        case BACK_LEG:
            if (a.alive && !a.standing && !a.groundContact) {
                double backwardsYaw = leg < 3 ? FORWARDS_YAW:-FORWARDS_YAW;
                a.jointAngles[2] = 0.0 + backwardsYaw;
            }
            break;
        case LOWER_LEG:
        {
            // Lowering only marks the arm as standing and tries to place the foot; it does not
            // change the joint angles.
            if (a.alive && !a.standing) {
                a.standing = true;
                MakeFootContact(leg);
            }
        }
        break;
        
        // A step combines raise, swing and lower in one call. The yaw is 0.5, negated for legs 0-2
        // and negated again for a back step, so a forward step on leg 0 gives -0.5 and a back step
        // gives +0.5.
        case FWD_STEP_LEG:
        case BACK_STEP_LEG:
        {
            if (a.alive) {
                a.LoseContact();
                a.jointAngles[0] = Math.PI/6+RAISE_PITCH;
                a.jointAngles[1] = 2*Math.PI/5; //Should this be set upon lowering instead?
                double yaw = FORWARDS_YAW;
                if(leg < 3){
                	yaw = -yaw;
                }
                if(action == BACK_STEP_LEG){
                	yaw = -yaw;
                }
                a.jointAngles[2] = 0.0 + yaw;
                a.standing = true;
                MakeFootContact(leg);
            }
        }
        break;
        case ROTATE_RIGHT:
        case ROTATE_LEFT:
        {
            if (a.alive) {
            	a.LoseContact();
            	a.jointAngles[0] = Math.PI/6+RAISE_PITCH;
                a.jointAngles[1] = 2*Math.PI/5; //Should this be set upon lowering instead?
                // Unlike the step actions, the rotate yaw ignores the leg's side, so all six legs
                // swing the same way: -0.5 for ROTATE_RIGHT and +0.5 for ROTATE_LEFT.
                double yaw = action == ROTATE_RIGHT ?
                	-FORWARDS_YAW:FORWARDS_YAW;
                a.jointAngles[2] = 0.0 + yaw;
                a.standing = true;
                MakeFootContact(leg);
            }
        }
        break;
        default:
            break;
        }
    }

    //macroscopic stuff
    
    void UpdatePerceptionsFromBug() {
    	// Height is the body's own y; forward and right errors come from the footprint offset,
    	// heading from the mean joint 2 angle of planted arms, and pitch and roll from the
    	// orientation.
    	bodyController[HEIGHT_DF].acceptPerception(translation.xyz[1]);
    	final Coord3 offset = FootprintOffset();
    	bodyController[FORWARDS_DF].acceptPerception(offset.xyz[0]); 
    	bodyController[RIGHT_DF].acceptPerception(offset.xyz[2]);
    	final HPRRotation bugHPR = orientation.toHPRRotation();
    	bodyController[HEADING_DF].acceptPerception(
    			HeadingPerception());
    	bodyController[PITCH_DF].acceptPerception(bugHPR.pitch);
    	bodyController[ROLL_DF].acceptPerception(bugHPR.roll);
    	for (int whichArm = 0; whichArm < numArms; whichArm += 1) {
    		for (int whichJoint = 0; whichJoint < 3; whichJoint += 1) {
    			armJointVelController[whichArm][whichJoint].acceptPerception(arms[whichArm].jointAngleVelocities[whichJoint]);
    			armJointAngleController[whichArm][whichJoint].acceptPerception(arms[whichArm].jointAngles[whichJoint]);
    		}
    		final Arm a = arms[whichArm];
    		//leg sensors
    		if (a.groundContact && a.standing && a.alive) {
    			footController[whichArm][LONGIT_FOOT].acceptPerception(-arms[whichArm].outwardForce);
    			footController[whichArm][TRANS_FOOT].acceptPerception(-arms[whichArm].transverseForce);
    		}
    		else {
    			footController[whichArm][LONGIT_FOOT].acceptPerception(0);
    			footController[whichArm][TRANS_FOOT].acceptPerception(0);
    		}
    	}
    }
    
    /**
     * Has no effect on a standing arm without ground contact. add accumulates onto the torque, and
     * otherwise the torque is overwritten.
     */
    void setJointTorque(Arm a, int joint, double output, double weight, boolean add) {
        // The torque is written for a grounded arm or a raised arm; the skipped case is an arm
        // marked standing that has lost contact.
        if (a.groundContact || !a.standing){
            if (add){
            	a.jointTorques[joint] += output * weight;
            }
            else{
            	a.jointTorques[joint] = output * weight;
            }
        }
    }
    
    void UpdateArmReactions() {
        for (int i = 0; i < numArms; i++) {
        	Arm a = arms[i];
        	a.UpdateReaction();
        }
    }

    /**
     * Arm reactions are refreshed first so the sums below use the current values. Gravity
     * contributes -mass*GRAVITY = -0.04*0.981 = -0.03924 along y.
     */
    void UpdateReaction() {
        //The sensing and forces on the other arms must be considered whenever
        //the force or torque on one arm changes.
        UpdateArmReactions();
        Coord3 tF = new Coord3(0, -1.0 * mass * GRAVITY, 0);
        Coord3 tT = new Coord3();
        for (int i = 0; i < numArms; i++) {
            Arm a = arms[i];
            tF = tF.addCoord3(a.reactionForce);
            tT = tT.addCoord3(a.reactionTorque);
        }
        // Adds the disturbance as it stands at this call; MoveBug refreshes the disturbance only
        // after UpdateControl, so the integrated force carries the previous step's disturbance.
        totalForce = tF.addCoord3(totalDisturbingForce);
        totalTorque = tT.addCoord3(totalDisturbingTorque);
    }

    
    /**
     * Each moment uses the two other axes, scaled by 3/16: for size (40, 5, 10) that gives
     * 0.1875*(25+100) = 23.4375, 0.1875*(100+1600) = 318.75 and 0.1875*(1600+25) = 304.6875.
     */
    Coord3 MomentsOfEllipsoid() {
        // principal moments of an ellipsoid of the bug's size, per unit mass
        double fudgeFactor =
        	1.0;
        double scale = (3.0/16.0) * fudgeFactor;
        Coord3 result = new Coord3();
        for (int i = 0; i < 3; i++) {
            int j = (i+1) %3;
            int k = (i+2) %3;

            result.xyz[i] = scale * ((size.xyz[j]*size.xyz[j]) + (size.xyz[k]*size.xyz[k]));
        }
        return result;
    }
    
    /**
     * Rotates a body-frame point and then offsets it by the body position, the same formula as
     * BugToGlobal.
     */
    Coord3 BugToParentTransform(Coord3 v) {
        return translation.addCoord3(orientation.applyRotation(v));
    }
    
    void DrawGround(Graphics graphics, Projection projection) {
        //This is arbitrary display sizing
        graphics.setColor(Color.yellow);
        
        // Draws a 21-by-21 grid at spacing 10 on y = 0 from -100 to 100. At i = 0 the line along x
        // is skipped so that its two halves can be drawn in different colours below.
        for (int i = -100; i <= 100; i += 10) {
            projection.DrawLine(graphics, new Coord3(i, 0.0, -100.0), new Coord3(i,0.0,100.0)); //x, then z
            if (i == 0) continue;
            projection.DrawLine(graphics, new Coord3(-100.0, 0.0, i), new Coord3(100.0,0.0,i)); //z, then x
        } 
        projection.DrawLine(graphics, new Coord3(-100.0, 0.0, 0.0), new Coord3(0.0,0.0,0.0)); //negative x axis
        graphics.setColor(new Color(0, 0x7F, 0)); //dark green
        ///positive axis
        projection.DrawLine(graphics, new Coord3(0.0, 0.0, 0.0), new Coord3(100.0,0.0,0.0));
    }
    
    /**
     * Sums the absolute errors of enabled controllers in the same pattern ComputeNewOutputs relies
     * on: body controllers, the velocity controllers of live arms, and then foot controllers for
     * standing arms or angle controllers for raised ones.
     */
    double totalError() {
        double totErr = 0.0;
        for (int i = 0; i < NUM_BODY_DF; i++) {
            if (bodyController[i].enabled) {
                totErr += Math.abs(bodyController[i].error());
            }
        }

    	for (int i = 0; i < numArms; i++) {
        	if (arms[i].alive) {
                final Controller[] ajvcs = armJointVelController[i];
    			for (int j = 0; j < 3; j++) {
    				Controller ajvc = ajvcs[j];
    				if (ajvc.enabled){
    					totErr += Math.abs(ajvc.error());
    				}
    			}
    			if (arms[i].standing) {
                    final Controller[] fcs = footController[i];
    				Controller fc = fcs[TRANS_FOOT];
    				if(fc.enabled) totErr += Math.abs(fc.error());
    				fc = fcs[LONGIT_FOOT];
    				if(fc.enabled) totErr += Math.abs(fc.error());
    			}
    			else {
    				for (int j = 0; j < 3; j++) {
    					Controller ajac = armJointAngleController[i][j];
    					if(ajac.enabled) totErr += Math.abs(ajac.error());
    				}
    			}
        	}
        }
        return totErr;
    }

    /**
     * Black for a grounded live arm, orange for an airborne live arm, and white for a dead arm;
     * each segment is drawn shoulder to elbow and elbow to foot.
     */
    void DrawArm(Arm a, Graphics graphics, Projection projection) {
        graphics.setColor(a.alive ? 
                (a.groundContact ? Color.black : orangeLeg) :
                    Color.white);

        final Coord3 shoulderPosition = BugToParentTransform(a.translation);
        final Coord3 elbowPosition = BugToParentTransform(a.GetElbowPos());
        projection.DrawLine(graphics, shoulderPosition, elbowPosition);
        final Coord3 footPosition = BugToParentTransform(a.GetFootPos());
        projection.DrawLine(graphics, elbowPosition, footPosition);
        projection.DrawBlob(graphics, shoulderPosition, 2.0);
        projection.DrawBlob(graphics, elbowPosition, 2.0);
        projection.DrawBlob(graphics, footPosition, 2.0);
    }

    void DrawVector(Graphics graphics, Projection projection,
            Coord3 source, Coord3 target) {
        projection.DrawLine(graphics, source, target);
        projection.DrawBlob(graphics, target, 3.0);
    }

    /**
     * The caller's colour is saved and restored at the end, so drawing leaves the Graphics colour
     * unchanged.
     */
    void DrawSelf(Graphics graphics, Projection projection) {
        final Color c = graphics.getColor();

        DrawGround(graphics, projection);
        graphics.setColor(Color.blue);
        projection.DrawEllipsoid(graphics, size, translation, orientation);
        for (int i = 0; i < numArms; i++){
        	DrawArm(arms[i], graphics, projection);
        	//arm forces are drawn from the shoulder.
        	if (BugApplet.showForces) { 
        		graphics.setColor(Color.blue);
        		// Arm force and torque vectors are built in the body frame, from the shoulder out
        		// along the scaled reaction, and then both ends are transformed; forces are scaled
        		// by 20 and torques by 1.
        		DrawVector(graphics, projection,
        				BugToParentTransform(arms[i].translation),
        				BugToParentTransform(arms[i].translation.addCoord3(
        						arms[i].reactionForce.scaleCoord3(FORCESCALE)
        						)));

        		graphics.setColor(new Color(0x20, 0x7F, 0x20));
        		DrawVector(graphics, projection,
        				BugToParentTransform(arms[i].translation),
        				BugToParentTransform(arms[i].translation.addCoord3(arms[i].reactionTorque.scaleCoord3(TORQUESCALE) )));
        	}
        }

        if (BugApplet.showForces)
        {
        	graphics.setColor(Color.red);
        	DrawVector(graphics, projection, translation,
        			translation.addCoord3(totalForce.scaleCoord3(FORCESCALE)));

        	graphics.setColor(Color.magenta);
        	DrawVector(graphics, projection, translation,
        			translation.addCoord3(totalTorque.scaleCoord3(TORQUESCALE)));

        	graphics.setColor(new Color(0x7F, 0x20, 0x20)); //different shades of red for disturb
        	DrawVector(graphics, projection, translation,
        			translation.addCoord3(totalDisturbingForce.scaleCoord3(FORCESCALE)));

        	graphics.setColor(new Color(0x7F, 0x20, 0x7F));
        	graphics.setColor(Color.magenta);

        	DrawVector(graphics, projection, translation,
        			translation.addCoord3(totalDisturbingTorque.scaleCoord3(TORQUESCALE)));
        }
        graphics.setColor(c);
    }

 
    /**
     * Uses the shared clock, which MoveBug has already advanced for this step.
     */
    void UpdateControl() {
        UpdateControl(globalTime);
    }

    //This should be called exactly
    //once per time step, just like the other update routines

    void UpdateControl(double time) {
        // Perceptions must come before outputs, and reaction must come after them, so the net
        // force reflects the joint torques just computed.
        UpdatePerceptionsFromBug();
        ComputeNewOutputs(time);
        UpdateReaction();
    }

    /**
     * Returns early when the arm is already grounded. Contact requires the global shoulder height
     * to be below the upper plus lower leg length, and otherwise a message is logged and
     * groundContact stays false.
     */
    void MakeFootContact(int i) {
        Arm a = arms[i];
        if (a.groundContact) return;

        //global positions of shoulder and foot
        Coord3 globalShoulderPos = translation.addCoord3(orientation.applyRotation(a.translation));
        double shoulderHeight = globalShoulderPos.xyz[1];
        globalShoulderPos.xyz[1] = 0;

        //pre-screen whether foot can possibly reach ground
        if (shoulderHeight >= a.upperLength + a.lowerLength) {
            BugApplet.messageArea.append("Arm "+i+" cannot reach ground. sh = "+shoulderHeight+" > "+a.upperLength+" + "+a.lowerLength+"\n");
            return;
        }
        // The current foot is projected straight down to y = 0 in world coordinates and handed
        // back in body coordinates. groundContact is set before SetFootPos, so the check that
        // follows reads the value it holds once SetFootPos returns.
        Coord3 globalFootPos = BugToGlobal(a.GetFootPos());
        a.groundContact = true; //assume success
        globalFootPos.xyz[1] = 0; //move to ground in y
        a.SetFootPos(GlobalToBug(globalFootPos),0.0);

        if(!a.groundContact){ //foot couldn't reach ground
        	Coord3 v = globalFootPos.subtractCoord3(globalShoulderPos);
        	double legLength = (a.upperLength+a.lowerLength);
        	double maxReach = Math.sqrt(shoulderHeight*shoulderHeight+legLength*legLength);
        	v = v.scaleCoord3(maxReach*0.9);
        	v.xyz[1] = shoulderHeight;
        	a.SetFootPos(GlobalToBug(globalFootPos),0.0);
        }

        // The arm's groundBox is ticked only when contact holds at the end.
        if (a.groundContact) {
            a.groundBox.setState(true);
        }
    }

    /**
     * Inverse of BugToGlobal: remove the translation first, then apply the inverse rotation.
     */
    Coord3 GlobalToBug(Coord3 v) {
        return orientation.inverseRotation().applyRotation(v.subtractCoord3(translation));
    }

    Coord3 BugToGlobal(Coord3 v) {
        return orientation.applyRotation(v).addCoord3(translation);
    }

    /**
     * Composes the body and arm frame changes, so world to arm goes through the body frame and
     * back.
     */
    Coord3 GlobalToArm(Arm a, Coord3 v) {
        return a.ParentToArmTransform(GlobalToBug(v));
    }

    Coord3 ArmToGlobal(Arm a, Coord3 v) {
        return BugToGlobal(a.ArmToParentTransform(v));
    }

    
    /**
     * Order: body and angle controllers update first, so their outputs are current when they
     * become references for the velocity controllers; then the foot controllers update, and
     * finally the torques are applied.
     */
    void ComputeNewOutputs(double time) {

        for (int i = 0; i < NUM_BODY_DF; i++) {
            Controller c = bodyController[i];
            c.acceptTime(time);
            c.update();
        }
        for (int i = 0; i < numArms; i++) {
            Controller[] cs = armJointAngleController[i];
            for (int j = 0; j < 3; j++) {
                Controller c = cs[j];
                c.acceptTime(time);
                c.update();
            }
        }
        //run body controller outputs through arm-action-controller coef map
        for (int i = 0; i < numArms; i++) {
        	Controller[] cvs = armJointVelController[i];
        	int whichJoint = 0;
            double signal;
            // For a standing arm each joint's reference is a weighted sum of body outputs; for arm
            // 0 joint 0 the weights {-1,0,0,0,-2,1} give -height - 2*pitch + roll. A disabled body
            // controller contributes its fakeOutputs entry.
            if (arms[i].standing) {
                for (whichJoint = 0; whichJoint < 3; whichJoint += 1) {
                	signal = 0.0;
                	for (int topC = NUM_BODY_DF-1; topC >= 0; topC -= 1) {
                		final Controller tc = bodyController[topC];
                		double ow = outputCoefficients[i][whichJoint][topC];
                		if (ow != 0) {
                			signal += ow *
                				(tc.enabled?tc.output:fakeOutputs[topC]);
                		}
                	}
                	Controller c = cvs[whichJoint];
                	c.acceptReference(signal);
                	c.acceptTime(time);
                	c.update();
                }
            }
        else {
                // raised arm: velocity reference comes from the joint angle controller
                for (whichJoint = 0; whichJoint < 3; whichJoint += 1) {
                	Controller cv = cvs[whichJoint];
                	final Controller ca = armJointAngleController[i][whichJoint];
                	cv.acceptReference(ca.output);
                	cv.acceptTime(time);
                	cv.update();
                }
            }
        }
        
        for (int i = 0; i < numArms; i++) {
        	Controller[] cs = footController[i];
        	for (int j = 0; j < NUM_FEET_DF; j++) {
        		Controller c = cs[j];
        		c.acceptTime(time);
        		c.update();
        	}
        }

        //Apply arm output by node
        for (int i = 0; i < numArms; i++) {
        	Controller[] cs = armJointVelController[i];
        	Arm a = arms[i];
        	if (a.alive) {
        		for (int j=0; j<3; ++j) {
        			// Velocity outputs overwrite each joint torque, and the foot outputs are then
        			// added on top, TRANS_FOOT to joint 2 and LONGIT_FOOT to joint 1; reversing
        			// the order would discard the foot terms.
        			if(cs[j].enabled) setJointTorque(a,j, cs[j].output, 1.0, false);
        		}

        		if(a.groundContact && a.standing) {
        			final Controller[] fcs = footController[i];
					if(fcs[TRANS_FOOT].enabled) setJointTorque(a, 2, fcs[TRANS_FOOT].output, 1.0, true);
					if(fcs[LONGIT_FOOT].enabled) setJointTorque(a, 1, fcs[LONGIT_FOOT].output, 1.0, true);
        		}
        	}
        }
    }
  
    /* Random disturbing force: a fresh uniform random kick plus the
     * exponentially decayed previous value.
     */
    void NewRandomDisturbingForce(double delta_t) {
        if (disturbLeakage > 0.0) {
        	//skipped when leakage is zero, which would divide by zero
        	double diminution = Math.exp(-disturbLeakage*delta_t);
        	// With leakage 0.01 and delta_t 1, diminution is about 0.99005 and x is about
        	// scale*0.00995/0.1 = 0.0995*scale. Each component of the new kick is uniform in [-x,
        	// x), because Math.random lies in [0, 1).
        	double x = (disturbForceScale*(1-diminution))/Math.sqrt(disturbLeakage);
        	randomDisturbingForce =  new Coord3((Math.random() *2 -1 )*x, (Math.random() *2-1)*x, (Math.random()*2-1)*x )
        			.addCoord3(randomDisturbingForce.scaleCoord3(diminution));
        }
        totalDisturbingForce = constDisturbingForce.addCoord3(randomDisturbingForce);
    }

    /**
     * Unlike the force, the decay ignores delta_t: each call keeps 0.99 of the old torque at the
     * default leakage and adds a kick of up to disturbTorqueScale*0.01 per component.
     */
    void NewRandomDisturbingTorque(double delta_t) {
        //Total disturbing torque will be saved in the variable totalDisturbingTorque
        //randomDisturbingTorque eventually goes to zero thanks to leakage.
    	double x = disturbTorqueScale*disturbLeakage;
    	randomDisturbingTorque = new Coord3((Math.random() *2 -1 )*x, (Math.random() *2-1)*x, (Math.random()*2-1)*x ).addCoord3(randomDisturbingTorque.scaleCoord3(1.0-disturbLeakage));
    	totalDisturbingTorque = constDisturbingTorque.addCoord3(randomDisturbingTorque);
    }


    void MoveBug(double delta_t) {

        // The clock advances before the control update, so controllers see this step's end time.
        globalTime += delta_t;
 
        UpdateControl();
        NewRandomDisturbingForce(delta_t);
        NewRandomDisturbingTorque(delta_t);

        // Constant-acceleration update: the displacement uses the old velocity plus half a*dt^2,
        // and only then is the velocity replaced.
        final double halfTsquared = (delta_t*delta_t)*0.5;
        //Translate the bug
        final Coord3 acceleration = totalForce.scaleCoord3(1.0/mass);
        final Coord3 new_v = velocity.addCoord3(acceleration.scaleCoord3(delta_t));
        final Coord3 delta_xyz = 
            velocity.scaleCoord3(delta_t).addCoord3(acceleration.scaleCoord3(halfTsquared));
        velocity = new_v;
        Coord3 new_translation = translation.addCoord3(delta_xyz);
        
        // Height is capped at MAXHEIGHT (200), and any vertical velocity is zeroed there.
        if (new_translation.xyz[1]>MAXHEIGHT) {
            new_translation.xyz[1] = MAXHEIGHT;
            velocity.xyz[1] = 0.0;
        }

        //Rotate the bug
        Coord3 ang_accel = new Coord3(totalTorque.xyz[0]/(mass*moments.xyz[0]),
                totalTorque.xyz[1]/(mass*moments.xyz[1]),
                totalTorque.xyz[2]/(mass*moments.xyz[2]));
        final Coord3 new_angvel = angularVelocity.addCoord3(ang_accel.scaleCoord3(delta_t));
        Coord3 delta_oC3 = 
            angularVelocity.scaleCoord3(delta_t).addCoord3(ang_accel.scaleCoord3(halfTsquared));
        final Rotation delta_o = new Rotation(new Coord3Rotation(delta_oC3));
        angularVelocity = new_angvel;
        final Rotation new_orientation = delta_o.composeRotation(orientation);

        // Subtracts the vertical reach of the three rotated size axes from the centre height;
        // unrotated, only the y axis counts, so a body at y = 7 is 7 - 5 = 2 clear.
        final double heightFromGround = new_translation.xyz[1]
                                        - Math.abs(new_orientation.applyRotation(new Coord3(size.xyz[0],0.0,0.0)).xyz[1])
                                        - Math.abs(new_orientation.applyRotation(new Coord3(0.0,size.xyz[1],0.0)).xyz[1])
                                        - Math.abs(new_orientation.applyRotation(new Coord3(0.0,0.0,size.xyz[2])).xyz[1]);
        groundCollision = (heightFromGround < 0.0);
        if (groundCollision) {
            // Elementary collision: lift the body out of the ground
            new_translation.xyz[1] -= heightFromGround;
            velocity.xyz[1] =
            	0.0;
        }
        for (int i = 0; i < numArms; i++) {
        	final Arm a = arms[i];
        	if (a.alive) {
        		if (!a.standing) {
                    // Raised arm: joint torques move the joint angles directly
        			for (int j = 0; j < 3; ++j) {
        				// Joint angles move by torque*delta_t/100 each step, passed through
        				// JRKUtils.TrimDouble with the per-joint Arm limits.
        				a.jointAngles[j] =
        						JRKUtils.TrimDouble(Arm.minJointAngles[j],
        								a.jointAngles[j]+(a.jointTorques[j]*delta_t)/100.0,
        								Arm.maxJointAngles[j]);
        			}
        			//If the foot has gone below ground, put it on the ground
        			final Coord3 oldGfp = a.GetFootPos();
        			// The foot is checked against the new pose; if it is below ground it is placed
        			// at y = 0 and the arm becomes grounded.
        			final Coord3 oldGlobalFootPos = new_orientation.applyRotation(oldGfp).addCoord3(new_translation);
        			if (oldGlobalFootPos.xyz[1]<0.0) {
        				oldGlobalFootPos.xyz[1] = 0.0;
        				final Coord3 newBugFootPos =
        					new_orientation.inverseRotation().applyRotation(oldGlobalFootPos.subtractCoord3(new_translation));
        				a.groundContact = true;
        				a.SetFootPos(newBugFootPos,delta_t);
        			}
        		} else {
        			// A standing foot's world position is taken from the old pose, not yet
        			// replaced, and then re-expressed in the new body frame, which keeps a planted
        			// foot fixed in the world while the body moves. The pose must therefore be
        			// committed only after this loop.
        			Coord3 oldGfp = a.GetFootPos();
        			final Coord3 oldGlobalFootPos = orientation.applyRotation(oldGfp).addCoord3(translation);
        			if (oldGlobalFootPos.xyz[1]<0.0) oldGlobalFootPos.xyz[1] = 0.0;
        			final Coord3 newBugFootPos =
        				new_orientation.inverseRotation().applyRotation(oldGlobalFootPos.subtractCoord3(new_translation));
        			a.SetFootPos(newBugFootPos,delta_t);
        		}
        	}
        }
        
        // Reactions are recomputed from the new foot positions before the pose is committed, so
        // the next step starts from a consistent net force.
        UpdateReaction();
        orientation = new_orientation;
        translation = new_translation;
    }
    
}
