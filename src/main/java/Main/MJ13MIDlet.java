package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows one {@link MahjongCanvas} and ends itself on
 * {@link #quit()}.
 */
public class MJ13MIDlet extends MIDlet {

    /** The running MIDlet, for the platform requests of the menu. */
    public static MJ13MIDlet instance;

    /** The canvas, created on the first start. */
    private MahjongCanvas canvas;

    public MJ13MIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MahjongCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet. */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
