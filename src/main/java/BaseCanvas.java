import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The size fields are static, so all canvases share them; the screen's actual size is recorded
 * through FarmCanvas.pendingWidth and pendingHeight.
 */
public abstract class BaseCanvas extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    // 2 until FarmCanvas.run has done its one-time setup
    public int viewMode = 2;
    public int leftSoftKey = -6;
    public int rightSoftKey = -7;

    public BaseCanvas() {
        setFullScreenMode(true);
    }

    public abstract void paintGame(Graphics g);

    public abstract void resumeGame();

    public abstract void pauseGame();

    public final void refresh() {
        repaint();
        // Blocks until the queued repaint has been painted, so the frame is on screen when this
        // returns.
        serviceRepaints();
    }

    /**
     * Asks the platform to open a link. True when the application must close for it.
     */
    public static boolean openUrl(String url) {
        try {
            return gameMIDlet.instance.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The right soft key taps the screen's Back button and the left one its Next button, through
     * the pointer, so that the screen's own hit test decides: a screen without it ignores the key.
     */
    protected void keyPressed(int key) {
        int x;
        if (key == rightSoftKey) {
            x = FarmCanvas.backRect[0] + FarmCanvas.backRect[2] / 2;
        } else if (key == leftSoftKey) {
            // A fixed point 25 px in from the left edge; with the y below, the tap lands 25 px
            // above the bottom.
            x = 25;
        } else {
            return;
        }
        // Press then release, so a screen that acts on the release sees a whole tap.
        pointerPressed(x, screenHeight - 25);
        pointerReleased(x, screenHeight - 25);
    }

    protected final void paint(Graphics g) {
        paintGame(g);
    }

    protected final void showNotify() {
        resumeGame();
    }

    protected final void hideNotify() {
        pauseGame();
    }

    protected final void sizeChanged(int w, int h) {
        // Flipped when the screen's shape disagrees with the orientation asked for: 1 while wider
        // than tall, 2 while taller than wide.
        FarmCanvas.flipped = FarmCanvas.orientation == 1 && w > h || FarmCanvas.orientation == 2 && w < h;
        FarmCanvas.pendingWidth = w;
        FarmCanvas.pendingHeight = h;
    }
}
