/*
 * Checks Run, Step, the oscilloscope, the view scrollbars and the reset buttons through
 * AppletFixture, judging each by Bug.globalTime, the labels and the drawn pixels. While a run is
 * on, the clock advances without the test's help, so these tests sleep and poll it rather than
 * stepping. Bug.globalTime is read from the test thread while the animation steps it on the event
 * thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DisplayTest
{
    AppletFixture f;

    @Before public void open() throws Exception {f = new AppletFixture();}
    @After public void close() throws Exception {f.close();}

    // Waits up to five seconds for the running bug's clock to pass the given time.
    double runsPast(double time) throws Exception
    {
        // Polls every 10 ms, at most 500 times, then fails if the clock has still not passed the
        // given time.
        for (int i=0; i<500 && Bug.globalTime<=time; i++) Thread.sleep(10);
        assertTrue(Bug.globalTime>time);
        return Bug.globalTime;
    }

    @Test public void runKeepsRunningThroughOtherHandlersUntilStop() throws Exception
    {
        f.press(f.applet.runButton);
        assertEquals("Stop", f.applet.runButton.getLabel());
        double time = runsPast(0.1);
        assertTrue(BugApplet.timeLabel.getText().startsWith("Time 0."));
        // Pokes, card changes, view scrolls and display switches made during a run must leave the
        // animation running.
        f.press(f.applet.pokeButtons[BugApplet.RL_BUTTON]);
        f.card(BugApplet.TOP_INDEX);
        f.scroll(f.applet.headingScroll, 60);
        f.tick(f.applet.displaySelectorBoxes[BugApplet.OSCILLOSCOPE_DISPLAY], true);
        assertTrue(BugApplet.HaveAnimation());
        time = runsPast(time+0.1);
        f.press(f.applet.runButton);
        assertEquals("Run", f.applet.runButton.getLabel());
        time = Bug.globalTime;
        Thread.sleep(100);
        // After Stop the clock must not move at all within 100 ms, hence a zero tolerance.
        assertEquals(time, Bug.globalTime, 0.0);
        assertFalse(BugApplet.HaveAnimation());
    }

    @Test public void stepMakesExactlyOneStepAndStopsARun() throws Exception
    {
        f.card(BugApplet.TOP_INDEX);
        // Raises the height reference by ten scrollbar units, so the body moves and its perception
        // label changes between steps.
        f.scroll(BugApplet.reference2Scroll[Bug.HEIGHT_DF], BugApplet.reference2Scroll[Bug.HEIGHT_DF].getValue()+10);
        f.steps(0.2);
        String height = BugApplet.perception2Label[Bug.HEIGHT_DF].getText();
        f.press(f.applet.stepButton);
        // 0.2 s at 0.02 per step is ten steps, and the press makes the eleventh.
        assertEquals("Time 0.220", BugApplet.timeLabel.getText());
        assertNotEquals(height, BugApplet.perception2Label[Bug.HEIGHT_DF].getText());

        f.press(f.applet.runButton);
        runsPast(0.5);
        double[] time = new double[1];
        // Reading the clock and pressing Step in one event-thread task lets no animated step slip
        // in between.
        AppletFixture.edt(() -> {
            time[0] = Bug.globalTime;
            f.applet.actionPerformed(new ActionEvent(f.applet.stepButton, ActionEvent.ACTION_PERFORMED, "Step"));
        });
        assertEquals("Run", f.applet.runButton.getLabel());
        Thread.sleep(100);
        // Step ends the run, so after 100 ms the clock has advanced by that single step only.
        assertEquals(time[0]+0.02, Bug.globalTime, 1e-9);
    }

    @Test public void oscilloscopePlotsWhileShownAndAnimationComesBack() throws Exception
    {
        f.tick(f.applet.displaySelectorBoxes[BugApplet.OSCILLOSCOPE_DISPLAY], true);
        OscilloscopeCanvas osc = f.applet.oscilloscopeCanvas;
        assertTrue(osc.isShowing());
        assertFalse(f.applet.bugCanvas.isShowing());
        f.press(f.applet.pokeButtons[BugApplet.HT_BUTTON]);
        f.steps(2);
        // Two seconds give 100 steps, so the newest points sit at ring index (100-1)%2000=99.
        assertEquals(100, osc.numSteps);
        // Channel 0 traces body controller 0's perception, and channel 3 the vertical component of
        // the total disturbing force.
        assertEquals(f.bug.bodyController[0].perception, osc.points[0][99], 0.0);
        assertEquals(Bug.totalDisturbingForce.xyz[1], osc.points[3][99], 0.0);
        // Blue and red are the colours of channels 0 and 1, so both traces must have been drawn.
        assertTrue(f.pixels(osc, Color.blue)>50 && f.pixels(osc, Color.red)>50);
        f.press(f.applet.initGeomButton);
        assertEquals(0, osc.numSteps);
        f.tick(f.applet.displaySelectorBoxes[BugApplet.ANIMATION_DISPLAY], true);
        assertTrue(f.applet.bugCanvas.isShowing());
    }

    @Test public void viewScrollbarsTurnTiltAndZoomAndResetViewRestores() throws Exception
    {
        Coord3 nose = new Coord3(40, 17, 0);
        Coord2 first = f.applet.projection.Project(nose).scaleCoord2(f.applet.projection.scale);
        f.scroll(f.applet.headingScroll, 0);
        Coord2 turned = f.applet.projection.Project(nose).scaleCoord2(f.applet.projection.scale);
        f.scroll(f.applet.pitchScroll, -80);
        Coord2 tilted = f.applet.projection.Project(nose).scaleCoord2(f.applet.projection.scale);
        f.scroll(f.applet.zoomScroll, 60);
        Coord2 zoomed = f.applet.projection.Project(nose).scaleCoord2(f.applet.projection.scale);
        // Each of heading, pitch and zoom must move the projected point by more than 10 pixels.
        assertTrue(Math.hypot(turned.x-first.x, turned.y-first.y)>10);
        assertTrue(Math.hypot(tilted.x-turned.x, tilted.y-turned.y)>10);
        assertTrue(Math.hypot(zoomed.x-tilted.x, zoomed.y-tilted.y)>10);
        f.press(f.applet.initViewButton);
        Coord2 again = f.applet.projection.Project(nose).scaleCoord2(f.applet.projection.scale);
        // Reset View must bring the point back within 5 pixels of where it started.
        assertEquals(first.x, again.x, 5);
        assertEquals(first.y, again.y, 5);
    }

    @Test public void resetBugPutsBugAndClockBack() throws Exception
    {
        f.card(BugApplet.WALK_INDEX);
        f.press(f.applet.walkButton[1][Bug.FWD_STEP_LEG]);
        f.steps(2);
        // The forward step must carry the body more than 1 along x in two seconds.
        assertNotEquals(0.0, f.bug.translation.xyz[0], 1.0);
        f.press(f.applet.initGeomButton);
        assertEquals("Time 0", BugApplet.timeLabel.getText());
        assertEquals(0.0, Bug.globalTime, 0.0);
        assertEquals(0.0, f.bug.translation.xyz[0], 0.0);
        // The reset height matches the arm's starting pose, with each foot 16.95 below its
        // shoulder.
        assertEquals(16.95, f.bug.translation.xyz[1], 0.01);
        assertEquals(0.0, f.bug.arms[1].jointAngles[2], 0.0);
        assertEquals(0, f.applet.oscilloscopeCanvas.numSteps);
    }

    @Test public void clearMessagesEmptiesTheMessageArea() throws Exception
    {
        // The message area already holds text after start, so emptying it can be seen.
        assertFalse(BugApplet.messageArea.getText().isEmpty());
        f.press(f.applet.clearMessagesButton);
        assertEquals("", BugApplet.messageArea.getText());
    }
}
