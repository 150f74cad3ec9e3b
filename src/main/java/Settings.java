import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The distribution's settings ("translate") and the texts of the chosen language ("t0"), in one
 * table of KEY=value lines.
 */
public final class Settings {
    public static Hashtable table = new Hashtable();
    public static int onlineMode = 0;
    public static boolean onlineEnabled = false;
    // first main menu entry shown while the menu scrolls
    public static int menuScroll = 0;
    public static boolean scrollMenu = false;
    public static boolean smsEnabled = false;
    public static boolean smallSound = false;
    public static boolean extraEnabled = false;
    public static boolean downloadLinkEnabled = false;
    public static boolean friendsEnabled = false;
    public static boolean cheatsAllowed = false;
    public static String[] langNames;
    public static String[] langCodes;
    public static int[] langIds;

    /**
     * A missing key gives the key itself.
     */
    public static String get(String key) {
        // A missing text shows its key on screen.
        return get(key, key);
    }

    public static String get(String key, String def) {
        String value = (String) table.get(key);
        return value == null ? def : value;
    }

    public static int getInt(String key, int def) {
        try {
            // A missing key parses "", which throws, so it gives def like a bad number does.
            return Integer.parseInt(get(key, "").trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static void put(String key, String value) {
        table.put(key, value);
    }

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Empty parts are kept: "a,,b" gives "a", "", "b", and a trailing separator gives a
        // trailing "".
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * Adds the KEY=value lines of the resource /name to the table. Lines starting with # are
     * comments.
     */
    public static void loadTable(String name, boolean utf8) {
        byte[] data = Sprites.readResource("/" + name, 4096);
        String text;
        try {
            // When the resource is missing, data is null; the exception thrown here leaves the
            // table unchanged.
            text = utf8 ? new String(data, "UTF-8") : new String(data);
        } catch (Exception e) {
            return;
        }
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Lines with CRLF endings lose the CR, so it does not end up in the values.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int eq = line.indexOf('=');
            // eq > 0 skips lines with an empty key. The value runs from the first '=', so it may
            // hold more '='; a later line or file replaces an earlier key.
            if (eq > 0 && !line.startsWith("#")) {
                table.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
    }

    /**
     * The table of one language of LANGUAGES: /name_code. Its ILANG_ id becomes ILANG.
     */
    public static void loadTable(String name, int langIndex, boolean utf8) {
        // With name "t0", language code X loads /t0_X.
        loadTable(name + "_" + langCodes[langIndex], utf8);
        put("ILANG", "" + langIds[langIndex]);
    }

    /**
     * Hidden values are not decoded in this build.
     */
    public static byte[] decode(String encoded, int size, boolean checked) {
        // Every call throws IllegalStateException.
        throw new IllegalStateException("no decoder");
    }

    // Ad-provider hooks: no ad provider is in this build, so each answers -1 (none).
    public static int lookupPrimary(MIDlet midlet, Hashtable settings, String key, int width) {
        return -1;
    }

    public static int lookupSecondary(MIDlet midlet, Hashtable settings, String key, int width) {
        return -1;
    }

    public static int lookupTertiary(MIDlet midlet, Hashtable settings, String key, int width) {
        return -1;
    }

    public static int lookupQuaternary(MIDlet midlet, Hashtable settings, String key, int width) {
        return -1;
    }

    /**
     * Opens the extra link (SEURL); the application closes when the platform asks for it.
     */
    public static void launchExtra() {
        // When platformRequest returns true, the platform needs the application to close before it
        // can open the link.
        if (BaseCanvas.openUrl(get("SEURL"))) {
            gameMIDlet.instance.destroyApp(true);
        }
    }
}
