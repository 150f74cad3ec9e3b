import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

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
     * The right soft key is the screen's Back and the left one its Next: the press is handed to
     * the game thread as a tap on that button.
     */
    protected void keyPressed(int key) {
        if (key == rightSoftKey) {
            FarmCanvas.pressedId = 101;
        } else if (key == leftSoftKey) {
            FarmCanvas.pressedId = 9101;
        } else {
            return;
        }
        pointerReleased(0, 0);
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
        FarmCanvas.flipped = FarmCanvas.orientation == 1 && w > h || FarmCanvas.orientation == 2 && w < h;
        FarmCanvas.pendingWidth = w;
        FarmCanvas.pendingHeight = h;
    }
}
