import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class gameMIDlet extends MIDlet {
    public static gameMIDlet instance;
    public static String version;
    // 1 while the canvas is shown, 3 while the friend's text box is
    public static int displayState = 1;
    public static FarmCanvas canvas;

    public gameMIDlet() {
        instance = this;
        // Null when the application descriptor has no MIDlet-Version.
        version = getAppProperty("MIDlet-Version");
    }

    /**
     * The first call makes the one canvas; a later call comes after pauseApp and resumes it.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new FarmCanvas(this);
        } else {
            canvas.resumeGame();
        }
        // After a pause with the friend's text box shown, that box comes back instead of the
        // canvas.
        if (displayState == 3 && canvas.numberInput != null) {
            Display.getDisplay(this).setCurrent(canvas.numberInput);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        // Ends the MIDlet whatever unconditional says.
        notifyDestroyed();
    }
}
