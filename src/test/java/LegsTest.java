/*
 * Drives the bug applet through an AppletFixture and checks how the simulated bug behaves: its
 * standing height and level attitude, the walk programs, single leg-pair actions, the alive and
 * grounded switches, pokes and the recovery after them, and the correlation report. Each test
 * opens a fresh fixture before it runs and closes it afterwards. Simulated time moves forward
 * through f.steps, whose argument is in seconds. Many checks read static fields of BugApplet and
 * Bug, such as the labels, the message area and the poke settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LegsTest
{
    /**
     * Opened again by open() before each test and closed by close() after it, so no applet carries
     * over from one test to the next.
     */
    AppletFixture f;

    @Before public void open() throws Exception {f = new AppletFixture();}
    @After public void close() throws Exception {f.close();}

    @Test public void bugStandsOnItsSixLegs() throws Exception
    {
        for (int i=0; i<30; i++)
        {
            f.steps(1, true);
            // The height is the global y of the bug's body, and it must stay close to the 16.95
            // the bug starts at.
            double height = f.bug.translation.xyz[1];
            assertTrue("height "+height, height>16 && height<18);
            assertTrue(Math.abs(f.attitude().pitch)<0.05 && Math.abs(f.attitude().roll)<0.05);
        }
        // Thirty one-second steps leave the clock at 30 s, shown with three decimals.
        assertEquals("Time 30.000", BugApplet.timeLabel.getText());
        assertTrue(BugApplet.errorLabel.getText().startsWith("Tot. err. "));
    }

    // Sums the heading's changes step by step, across the jump from PI to -PI.
    double turn(double seconds) throws Exception
    {
        double turned = 0.0;
        // Rounds to whole seconds, so turn(15) makes fifteen one-second steps.
        for (int n=(int)Math.round(seconds); n>0; n--)
        {
            double before = f.attitude().heading;
            f.steps(1, true);
            // Wraps each change into a single turn, so a heading going from 3.1 to -3.1 adds about
            // +0.08 rather than -6.2.
            turned += Coord3Rotation.normaliseAngle(f.attitude().heading-before);
        }
        return turned;
    }

    @Test public void walkProgramsWalkAndTurn() throws Exception
    {
        f.card(BugApplet.WALK_INDEX);
        f.press(f.applet.walkProgramButton[BugApplet.WALK_FORWARDS]);
        assertTrue(f.steps(30, true).xyz[0]>100);
        f.press(f.applet.walkProgramButton[BugApplet.WALK_BACKWARDS]);
        assertTrue(f.steps(30, true).xyz[0]<-100);
        f.press(f.applet.walkProgramButton[BugApplet.TURN_RIGHT]);
        // Turning right makes the heading fall by more than a quarter turn in 30 s; turning left
        // must then raise it by more than an eighth in 15 s.
        assertTrue(turn(30)<-Math.PI/2);
        f.press(f.applet.walkProgramButton[BugApplet.TURN_LEFT]);
        assertTrue(turn(15)>Math.PI/4);

        // The bug's +x axis in global coordinates, read before walking forwards again.
        Coord3 nose = f.bug.orientation.applyRotation(new Coord3(1, 0, 0));
        f.press(f.applet.walkProgramButton[BugApplet.WALK_FORWARDS]);
        Coord3 travel = f.steps(15, true);
        // The 0.9 factor lets the travel stray up to about 26 degrees from the nose.
        assertTrue(travel.dotProduct(nose)>0.9*travel.length() && travel.length()>50);

        f.press(f.applet.walkProgramButton[BugApplet.STOP_WALKING]);
        // Three seconds for the bug to come to rest before the five seconds that are measured.
        f.steps(3);
        assertTrue(f.steps(5, true).length()<0.5);
    }

    @Test public void legActionsMoveTheMiddlePairAsWalkLegSays() throws Exception
    {
        f.card(BugApplet.WALK_INDEX);
        // walkButton[1] drives this pair; the pair driven by walkButton[0] is used after the loop.
        Arm left = f.bug.arms[1], right = f.bug.arms[4];
        // The yaw each action leaves on the left and the right leg of the pair; lowering keeps it.
        double[][] yaws = {{0, 0}, {-0.5, 0.5}, {0.5, -0.5}, null, {-0.5, 0.5}, {0.5, -0.5}, {-0.5, -0.5}, {0.5, 0.5}};
        for (int action=0; action<Bug.NUM_WALK_ACTIONS; action++)
        {
            double x = f.bug.translation.xyz[0];
            double[] yaw = {left.jointAngles[2], right.jointAngles[2]};
            f.press(f.applet.walkButton[1][action]);
            // A null row, for lowering, keeps the yaw the pair had before the press.
            if (yaws[action]!=null) yaw = yaws[action];
            assertEquals(yaw[0], left.jointAngles[2], 0.02);
            assertEquals(yaw[1], right.jointAngles[2], 0.02);
            // Every action numbered below LOWER_LEG leaves the pair raised.
            boolean raised = action<Bug.LOWER_LEG;
            assertEquals(raised, !left.standing && !left.groundContact && !right.standing && !right.groundContact);
            // A raised leg is drawn in orangeLeg, and once it is lowered that colour is gone.
            assertEquals(raised, f.pixels(f.applet.bugCanvas, Bug.orangeLeg)>0);
            f.steps(2);
            // A raised leg's angle controllers drive it back towards their references, its pose.
            if (action==Bug.RAISE_LEG) assertTrue(left.jointAngles[0]<1.0 && right.jointAngles[0]<1.0);
            // Two legs are lifted while the pair is raised, so four stay on the ground.
            assertEquals(raised ? 4 : 6, f.grounded());
            assertTrue(f.bug.translation.xyz[1]>15);
            if (action==Bug.FWD_STEP_LEG) assertTrue(f.bug.translation.xyz[0]>x+1);
        }
        // Raises the other pair, swings it forwards and lowers it, then checks that all six legs
        // are down again and the bug is nearly level.
        f.press(f.applet.walkButton[0][Bug.RAISE_LEG]);
        f.steps(0.5);
        f.press(f.applet.walkButton[0][Bug.FORWARDS_LEG]);
        f.steps(0.5);
        f.press(f.applet.walkButton[0][Bug.LOWER_LEG]);
        f.steps(1);
        assertEquals(6, f.grounded());
        assertTrue(Math.abs(f.attitude().pitch)<0.2 && f.bug.translation.xyz[1]>15);
    }

    @Test public void switchesKillAndUngroundLegs() throws Exception
    {
        f.card(BugApplet.SWITCH_INDEX);
        // Unticking the alive box kills leg 1, which is then drawn in white and carries no
        // reaction force.
        f.tick(BugApplet.armAliveCheckbox[1], false);
        assertFalse(f.bug.arms[1].alive);
        assertTrue(f.pixels(f.applet.bugCanvas, Color.white)>0);
        f.steps(1);
        assertEquals(0.0, f.bug.arms[1].reactionForce.length(), 0.0);
        assertTrue(f.bug.translation.xyz[1]>15);

        // Unticking grounded lifts leg 4 without killing it, so it is drawn in orange.
        f.tick(BugApplet.armGroundedCheckbox[4], false);
        assertFalse(f.bug.arms[4].groundContact);
        assertTrue(f.pixels(f.applet.bugCanvas, Bug.orangeLeg)>0);
        f.steps(1);
        assertEquals(0.0, f.bug.arms[4].reactionForce.length(), 0.0);
        f.tick(BugApplet.armGroundedCheckbox[4], true);
        assertTrue(f.bug.arms[4].groundContact && BugApplet.armGroundedCheckbox[4].getState());
        // Grounding the leg again puts its foot at global height 0.
        assertEquals(0.0, f.bug.BugToGlobal(f.bug.arms[4].GetFootPos()).xyz[1], 1e-9);
        f.steps(1);
        assertTrue(f.bug.arms[4].reactionForce.length()>0);
    }

    double[] pose()
    {
        HPRRotation hpr = f.attitude();
        // Indexed by poke button, so pose()[k] is the quantity that poke k disturbs.
        return new double[] {f.bug.translation.xyz[1], f.bug.translation.xyz[0], f.bug.translation.xyz[2],
                             hpr.heading, hpr.pitch, hpr.roll}; // in the order of the poke buttons
    }

    @Test public void moderatePokesDisturbTheBugAndItRecovers() throws Exception
    {
        // A weaker downward force and a smaller torque than the starting ones, so that each poke
        // moves the bug without throwing it.
        f.parameter(BugApplet.DISTLEAK_PARAM, 0.0);
        f.parameter(BugApplet.POKE_FORCE_PARAM, -0.6);
        f.parameter(BugApplet.POKE_TORQUE_PARAM, 10.0);
        f.parameter(BugApplet.POKE_INT_PARAM, 2.0);
        f.steps(2); // settled
        // The component index printed in each poke message: force along y, x and z, then torque
        // about y, z and x.
        int[] components = {1, 0, 2, 1, 2, 0};
        for (int k=0; k<BugApplet.NUM_POKE_BUTTONS; k++)
        {
            String named = k<3 ? "Poke force("+components[k]+") = "+BugApplet.pokeForce
                               : "Poke torque("+components[k]+") = "+BugApplet.pokeTorque;
            double[] before = pose();
            f.press(f.applet.pokeButtons[k]);
            assertTrue(BugApplet.messageArea.getText().contains(named));
            f.steps(0.02);
            if (k==BugApplet.HT_BUTTON)
            {
                // After 0.02 s the height poke's force is pokeForce scaled by DisturbanceSize at
                // pokeTime, and it must point downwards.
                double force = BugApplet.pokeForce*f.applet.DisturbanceSize(BugApplet.pokeTime);
                assertTrue(force<0);
                assertEquals(force, Bug.totalDisturbingForce.xyz[1], 1e-12);
            }
            double most = 0;
            // A hundred steps of 0.02 s, two seconds in all, keeping the largest deviation from
            // the pose before the poke.
            for (int n=0; n<100; n++)
            {
                f.steps(0.02);
                most = Math.max(most, Math.abs(pose()[k]-before[k]));
            }
            assertTrue(named+" moved "+most, most>0.01);
            assertTrue(BugApplet.messageArea.getText().endsWith("Poke force and torque = 0\n"));
            // After five more seconds the disturbed quantity must be back within 0.005.
            f.steps(5, true);
            assertEquals(before[k], pose()[k], 0.005);
        }
    }

    @Test public void correlationOfAHeightPoke() throws Exception
    {
        f.parameter(BugApplet.POKE_FORCE_PARAM, -0.6);
        f.press(f.applet.pokeButtons[BugApplet.HT_BUTTON]);
        f.press(f.applet.corrButton);
        f.steps(6.02);
        String text = BugApplet.messageArea.getText();
        // DOTALL lets .* cross lines; the groups take the first number after "perception =" and
        // after "output =", and N = 301 is 6.02 divided by 0.02.
        Matcher m = Pattern.compile("perception =\n  (\\S+) .*output =\n  (\\S+) .*Rejection ratio =\n  \\S+ dB\nN = 301\n", Pattern.DOTALL).matcher(text);
        assertTrue(text, m.find());
        assertTrue(Double.parseDouble(m.group(1))>0.9);
        assertTrue(Double.parseDouble(m.group(2))<-0.9);
    }
}
