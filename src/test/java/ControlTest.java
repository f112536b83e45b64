/*
 * Drives the applet through AppletFixture as a user would, by pressing, ticking and scrolling on
 * the event thread, then checks that the bug's controllers and the panel labels show the change.
 * The first tests go through cards, enable boxes and scrollbars and compare the label text with
 * the controller fields, using BugApplet.DoubleToString at the same number of places. The last two
 * tests exercise PIDController alone, with no window, and check its output against hand-traced
 * values on the simulated clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Scrollbar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ControlTest
{
    AppletFixture f;

    /**
     * Each test builds a fresh frame and applet, and the matching close stops any animation before
     * the frame goes away.
     */
    @Before public void open() throws Exception {f = new AppletFixture();}
    @After public void close() throws Exception {f.close();}

    @Test public void eachCardSelectorShowsItsCardFilledFromTheControllers() throws Exception
    {
        // isShowing holds only for the card on top of a visible frame, so each selector must
        // actually bring its card forward.
        for (int i=0; i<BugApplet.NUM_CARDS; i++)
        {
            f.card(i);
            assertTrue(BugApplet.panelNames[i], f.applet.cardsPanels[i].isShowing());
            assertTrue(f.applet.cardsPanels[i].getComponentCount()>0);
        }
        f.card(BugApplet.TOP_INDEX);
        // One simulated second of steps, so the labels have been refreshed from the controllers at
        // least once.
        f.steps(1);
        Controller height = f.bug.bodyController[Bug.HEIGHT_DF];
        assertEquals(BugApplet.DoubleToString(height.perception, 2), BugApplet.perception2Label[0].getText());
        assertEquals(BugApplet.DoubleToString(height.output, 2), BugApplet.output2Label[0].getText());
        f.card(BugApplet.SHP_INDEX);
        Controller pitch = f.bug.armJointVelController[0][0];
        assertEquals(BugApplet.DoubleToString(pitch.reference, 2), BugApplet.reference1Label[0][0].getText());
        f.card(BugApplet.LIN_INDEX);
        assertEquals("-+.", f.applet.linkageLabel[0][Bug.HEIGHT_DF].getText());

        f.card(BugApplet.TOP_INDEX);
        // A disabled controller still computes; its perception label is then shown in brackets
        // after the next step, which 0.02 s of steps supplies.
        f.tick(BugApplet.enabled2Checkbox[Bug.PITCH_DF], false);
        f.steps(0.02);
        Controller c = f.bug.bodyController[Bug.PITCH_DF];
        assertEquals("("+BugApplet.DoubleToString(c.perception, 2)+")", BugApplet.perception2Label[Bug.PITCH_DF].getText());
    }

    @Test public void enableBoxesSwitchTheControllers() throws Exception
    {
        f.card(BugApplet.TOP_INDEX);
        // Unticking the upper box clears every body controller and its box, and a single box can
        // then switch one controller back on.
        f.tick(BugApplet.enableUpperCheckbox, false);
        for (int i=0; i<Bug.NUM_BODY_DF; i++)
        {
            assertFalse(f.bug.bodyController[i].enabled);
            assertFalse(BugApplet.enabled2Checkbox[i].getState());
        }
        f.tick(BugApplet.enabled2Checkbox[Bug.ROLL_DF], true);
        assertTrue(f.bug.bodyController[Bug.ROLL_DF].enabled);
        f.tick(BugApplet.enableUpperCheckbox, true);
        // The lower box reaches the arm joint controllers, checked here on arm 5, joint 2.
        f.tick(BugApplet.enableLowerCheckbox, false);
        assertFalse(f.bug.armJointVelController[5][2].enabled);
        assertFalse(BugApplet.enabled1Checkbox[5][2].getState());
        f.tick(BugApplet.enableLowerCheckbox, true);
        f.tick(BugApplet.footEnabledCheckbox[2][1], false);
        assertFalse(f.bug.footController[2][1].enabled);

        // With the Height controller off, its "Height output" parameter drives the legs.
        f.tick(BugApplet.enabled2Checkbox[Bug.HEIGHT_DF], false);
        f.parameter(BugApplet.HEIGHT_PARAM, 0.2);
        // The scrollbar lands on the static fakeOutputs slot; arm 0's shoulder-pitch reference
        // receives it with the sign reversed, within 1e-3.
        assertEquals(0.2, Bug.fakeOutputs[Bug.HEIGHT_DF], 1e-9);
        assertEquals(-0.2, f.bug.armJointVelController[0][0].reference, 1e-3);
        double start = f.bug.translation.xyz[1];
        f.steps(1);
        // With the fake output driving the legs, the body must rise more than 0.5 in one simulated
        // second.
        assertTrue(f.bug.translation.xyz[1]>start+0.5);
    }

    @Test public void heightReferenceScrollbarMovesTheBody() throws Exception
    {
        f.card(BugApplet.TOP_INDEX);
        double start = f.bug.translation.xyz[1];
        f.scroll(BugApplet.reference2Scroll[Bug.HEIGHT_DF], 90); // 18 on the scale of 0 to 20
        double reference = f.bug.bodyController[Bug.HEIGHT_DF].reference;
        assertEquals(18.0, reference, 1e-9);
        assertEquals("18.00", BugApplet.reference2Label[Bug.HEIGHT_DF].getText());
        f.steps(10);
        // After ten simulated seconds the body height must sit within 0.1 of the reference.
        assertEquals(reference, f.bug.translation.xyz[1], 0.1);
        // Requires the body to cover more than half the distance, so a start already near 18
        // cannot pass.
        assertTrue(f.bug.translation.xyz[1]-start>(reference-start)/2);
    }

    @Test public void parameterScrollbarsReachWhatTheyName() throws Exception
    {
        f.parameter(BugApplet.PROP_PARAM, 10.0);
        // One proportional parameter sets controlParams[0] on every arm joint controller, and its
        // label shows three decimals.
        for (Controller[] cs : f.bug.armJointVelController)
            for (Controller c : cs) assertEquals(10.0, ((PIDController)c).controlParams[0], 1e-9);
        assertEquals("10.000", f.applet.parameterLabel[BugApplet.PROP_PARAM].getText());
        f.parameter(BugApplet.MASS_PARAM, 0.05);
        assertEquals(0.05, f.bug.mass, 1e-9);
        f.parameter(BugApplet.STEP_TIME_PARAM, 0.5);
        assertEquals(0.5, BugApplet.stepInterval, 1e-9);
        Scrollbar pointiness = f.applet.parameterScroll[BugApplet.POKE_POINT_PARAM];
        // The largest value an AWT Scrollbar accepts is its maximum minus its visible amount.
        f.scroll(pointiness, pointiness.getMaximum()-pointiness.getVisibleAmount()); // the right end
        assertEquals(1.0, BugApplet.pokePointiness, 1e-9);

        f.card(BugApplet.TOPPAR_INDEX);
        f.scroll(f.applet.controlParamScroll[Bug.HEIGHT_DF][1], 4); // Differential, 2.0
        // Only the Height controller's differential term changes; Forwards keeps 0.5.
        assertEquals(2.0, ((PIDController)f.bug.bodyController[Bug.HEIGHT_DF]).controlParams[1], 1e-9);
        assertEquals(0.5, ((PIDController)f.bug.bodyController[Bug.FORWARDS_DF]).controlParams[1], 1e-9);

        f.card(BugApplet.FEET_PARAM_INDEX);
        f.scroll(f.applet.footControlParamScroll[Bug.LONGIT_FOOT][0], 5); // Proportional, 10.0
        // The longitudinal foot column changes on every arm, while the transverse one stays at 0.
        for (int k=0; k<Bug.numArms; k++)
        {
            assertEquals(10.0, ((PIDController)f.bug.footController[k][Bug.LONGIT_FOOT]).controlParams[0], 1e-9);
            assertEquals(0.0, ((PIDController)f.bug.footController[k][Bug.TRANS_FOOT]).controlParams[0], 1e-9);
        }

        f.card(BugApplet.PAR_INDEX);
        // Pixels are counted in a fresh drawing into an image, so the test sees what update paints
        // now.
        assertTrue(f.pixels(f.applet.bugCanvas, Color.red)>0); // the total force arrow
        f.tick(f.applet.forceCheckbox, false);
        assertFalse(BugApplet.showForces);
        assertEquals(0, f.pixels(f.applet.bugCanvas, Color.red));
    }

    // The rules of PIDController that every level of the hierarchy rests on.
    @Test public void pidTermsFollowTheSimulatedClock()
    {
        PIDController c = new PIDController();
        c.initPIDController(2.0, 0.5, 0.0, 0.0);
        c.acceptReference(1.0);
        c.acceptPerception(0.25);
        c.acceptTime(0.0);
        c.update();
        // The first update has dt 0, so only P acts: 2*(1-0.25)=1.5.
        assertEquals(1.5, c.output, 1e-12); // no derivative over a zero step
        c.acceptPerception(0.75);
        c.acceptTime(0.1);
        c.update();
        // Here dt is 0.1 and the derivative is (0.25-0.75)/0.1=-5, so the output is 0.5-2.5=-2.
        assertEquals(2*0.25+0.5*(0.25-0.75)/0.1, c.output, 1e-12);
        c.acceptReference(2.0);
        c.update(); // the clock stands still: the derivative is kept, the error is new
        // With the error now 1.25 and the kept derivative -5, the output is 2.5-2.5=0.
        assertEquals(2*1.25+0.5*(0.25-0.75)/0.1, c.output, 1e-12);
        assertEquals(1.25, c.error(), 1e-12);
    }

    @Test public void pidIntegralLeaks()
    {
        PIDController c = new PIDController();
        c.initPIDController(0.0, 0.0, 1.0, 0.5);
        c.acceptReference(1.0);
        c.acceptTime(0.0);
        // The update at time 0 adds nothing to the integral, because dt is 0.
        c.update();
        for (int i=1; i<=10; i++)
        {
            c.acceptTime(0.1*i);
            c.update();
        }
        double integral = c.output;
        // Each step is integral*r+0.1 with r=exp(-0.05); ten steps sum to 0.1*(1-r^10)/(1-r), and
        // r^10=exp(-0.5).
        assertEquals(0.1*(1-Math.exp(-0.5))/(1-Math.exp(-0.05)), integral, 1e-9);
        c.acceptReference(0.0);
        c.acceptTime(3.0);
        // With the error 0 and dt 2.0, the integral only decays by exp(-0.5*2.0); P and D are 0,
        // so the output is the integral.
        c.update();
        assertEquals(integral*Math.exp(-0.5*2.0), c.output, 1e-9);
    }
}
