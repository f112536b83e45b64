/*
 * Checks the applet just as the fixture starts it: the banner, the parameters card, the drawn bug
 * and its height. It also checks that the starting pokes leave every number finite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest
{
    AppletFixture f;

    @Before public void open() throws Exception {f = new AppletFixture();}
    @After public void close() throws Exception {f.close();}

    @Test public void startShowsTheBugTheParametersCardAndTheBanner() throws Exception
    {
        String messages = BugApplet.messageArea.getText();
        assertTrue(messages.startsWith("BugApplet version 0.95"));
        assertTrue(messages.contains("Valid panels: ----------A---\n"));
        assertEquals("Time 0", BugApplet.timeLabel.getText());

        assertTrue(f.applet.cardsPanels[BugApplet.PAR_INDEX].isShowing());
        // Three components for each parameter, plus one more.
        assertEquals(3*BugApplet.NUM_PARAMETERS+1, f.applet.cardsPanels[BugApplet.PAR_INDEX].getComponentCount());
        assertEquals("4.000", f.applet.parameterLabel[BugApplet.PROP_PARAM].getText());
        assertEquals("0.040", f.applet.parameterLabel[BugApplet.MASS_PARAM].getText());
        assertEquals("-5.000", f.applet.parameterLabel[BugApplet.POKE_FORCE_PARAM].getText());
        assertEquals("0.300", f.applet.parameterLabel[BugApplet.STEP_TIME_PARAM].getText());

        assertTrue(f.applet.bugCanvas.isShowing());
        assertTrue(f.applet.runButton.isShowing() && f.applet.headingScroll.isShowing());
        // Pixel counts by colour: yellow for the grid, black for the legs that stand, and no
        // orange because no leg is raised.
        assertTrue(f.pixels(f.applet.bugCanvas, Color.yellow)>2000); // the ground grid
        assertTrue(f.pixels(f.applet.bugCanvas, Color.black)>100);   // six legs on the ground
        assertEquals(0, f.pixels(f.applet.bugCanvas, Bug.orangeLeg));
        assertEquals(16.95, f.bug.translation.xyz[1], 0.01);
    }

    // The pokes as the program starts (force -5, torque 100) may throw the bug, but no number
    // runs away.
    @Test public void defaultPokesLeaveTheNumbersFinite() throws Exception
    {
        // Each poke button in turn, with five seconds after each, so the disturbances add up.
        for (int k=0; k<BugApplet.NUM_POKE_BUTTONS; k++)
        {
            f.press(f.applet.pokeButtons[k]);
            f.steps(5);
        }
        for (int i=0; i<3; i++)
        {
            // Checks every translation component, and the orientation through its quaternion's
            // phase.
            assertFalse(Double.isNaN(f.bug.translation.xyz[i]) || Double.isInfinite(f.bug.translation.xyz[i]));
            assertFalse(Double.isNaN(f.bug.orientation.toQuaternion().phase));
        }
        assertTrue(f.bug.translation.xyz[1]<=100.0);
    }
}
