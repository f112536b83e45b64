import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stands in for the applet's host (a browser's applet runner or appletviewer), which Java 17
 * lacks: puts a BugApplet in a window, starts it, and ends the program when the window is closed.
 */
public class BugAppletHost
{
    public static void main(String[] args)
    {
        Frame frame = new Frame("Bug");
        BugApplet applet = new BugApplet();
        frame.add(applet);
        frame.setSize(1100, 850);
        applet.init();
        applet.start();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.setVisible(true);
    }
}
