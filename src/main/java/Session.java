import javax.microedition.lcdui.Graphics;

public final class Session {
    public static int[] providerStates = new int[4];
    // negative until a LEN_TEXT value sets it
    public static long lockTime = -1L;
    // licence values that no shipped table holds
    public static String[] licenseKeys = {"LICK", "LICS"};
    public static boolean serverInfoLoaded = false;
    public static String serverTitle;
    public static String serverText;
    public static String smsNumber;
    public static String smsPrefix;
    public boolean finished;
    public boolean ended;
    public int[] results;
    public long playTime;
    public int plotIndex;
    public int stage = -1;
    public boolean menuOpen;
    public boolean dialogOpen;
    public boolean helpShown;
    public int messageId = -1;
    public int messageArg = -1;
    public String messageText;
    public Object[] items = new Object[1];

    public Session(FarmCanvas canvas, byte[] saved) {
    }

    public Session(FarmCanvas canvas, int plot, int[] config, int[] plotData, int[] upgradeLevels) {
        plotIndex = plot;
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    public void touch(int x, int y) {
    }

    public int hitButton(int x, int y, int kind) {
        return -1;
    }

    public void pause() {
    }

    public void resume(boolean restart) {
    }

    public void closeDialog() {
    }

    public void finish(boolean save) {
    }

    public byte[] saveState() {
        return null;
    }
}
