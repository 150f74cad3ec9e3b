import java.util.Vector;

public final class Subscriptions {
    public static byte dataVersion = 1;
    public static int status = 0;
    public static Vector listItems = new Vector();
    public static Vector pageItems = new Vector();
    public static int listOffset;
    public static int pageOffset;
    public static int listPageSize = 5;
    public static int pageSize = 1;
    public static boolean listReady;
    public static boolean pageReady;
    public static int[] prevRect;
    public static int[] nextRect;

    public static void start() {
    }

    public static boolean submit(int from) {
        return false;
    }

    public static void select(int item) {
    }

    public static void login() {
    }

    public static void openRegistration() {
    }

    public static void openTopList() {
    }

    public static String profileUrl() {
        return null;
    }

    public static String fallbackUrl() {
        return null;
    }
}
