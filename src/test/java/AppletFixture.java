import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;

/**
 * Builds the applet as BugAppletHost does (frame shown, init(), start()) and drives it as a user
 * does, through its own handlers on the event thread.
 */
class AppletFixture
{
    final Frame frame = new Frame("Bug");
    final BugApplet applet = new BugApplet();
    final Bug bug = applet.theBug;

    AppletFixture() throws Exception
    {
        frame.add(applet);
        frame.setSize(1100, 850);
        applet.init();
        applet.start();
        frame.setVisible(true);
        edt(() -> {});
    }

    void close() throws Exception
    {
        edt(() -> {
            applet.StopAnimation();
            applet.stop();
            applet.destroy();
            frame.dispose();
        });
    }

    static void edt(Runnable r) throws Exception
    {
        EventQueue.invokeAndWait(r);
    }

    void press(Button b) throws Exception
    {
        edt(() -> applet.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
    }

    void tick(Checkbox c, boolean state) throws Exception
    {
        edt(() -> {
            c.setState(state);
            applet.itemStateChanged(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getLabel(),
                                                  state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        });
    }

    void scroll(Scrollbar s, int value) throws Exception
    {
        edt(() -> {
            s.setValue(value);
            applet.adjustmentValueChanged(new AdjustmentEvent(s, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                                                              AdjustmentEvent.TRACK, s.getValue()));
        });
    }

    void card(int index) throws Exception
    {
        tick(applet.cardSelectorBoxes[index], true);
    }

    // Sets a parameter of the PARAMETERS card by its scrollbar; the value must lie on its scale.
    void parameter(int index, double value) throws Exception
    {
        scroll(applet.parameterScroll[index], (int)Math.round(applet.parameterimax[index]*
               (value-applet.parameterdmin[index])/(applet.parameterdmax[index]-applet.parameterdmin[index])));
    }

    /**
     * Presses Step for the given simulated time and returns how far the body went over the ground,
     * leaving out the jumps back to the origin at radius 100. Fails when any leg leaves the ground
     * and mustStand is set.
     */
    Coord3 steps(double seconds, boolean mustStand) throws Exception
    {
        Coord3[] travel = {new Coord3()};
        edt(() -> {
            for (int n=(int)Math.round(seconds/BugApplet.delta_t); n>0; n--)
            {
                Coord3 before = bug.translation;
                applet.actionPerformed(new ActionEvent(applet.stepButton, ActionEvent.ACTION_PERFORMED, "Step"));
                Coord3 d = bug.translation.subtractCoord3(before);
                d.xyz[1] = 0.0;
                if (d.length()<50) travel[0] = travel[0].addCoord3(d);
                if (mustStand && grounded()<6) throw new AssertionError("a leg left the ground at "+Bug.globalTime);
            }
        });
        return travel[0];
    }

    Coord3 steps(double seconds) throws Exception
    {
        return steps(seconds, false);
    }

    int grounded()
    {
        int n = 0;
        for (Arm a : bug.arms) if (a.alive && a.groundContact) n++;
        return n;
    }

    HPRRotation attitude()
    {
        return bug.orientation.toHPRRotation();
    }

    // Pixels of the given colour in a drawing of the component as it is now.
    int pixels(Component c, Color colour) throws Exception
    {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        edt(() -> c.update(image.getGraphics()));
        int n = 0;
        for (int x=0; x<image.getWidth(); x++)
            for (int y=0; y<image.getHeight(); y++)
                if (image.getRGB(x, y)==colour.getRGB()) n++;
        return n;
    }
}
