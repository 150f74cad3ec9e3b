import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The online part: registration, sending the score, the top list, the player's place. Requests
 * go to the top list server named by the SRV setting, each on a thread of its own; status says
 * how the last one went. The current profile's id is kept in FarmCanvas.counters[0].
 */
public final class Subscriptions {
    public static byte dataVersion = 1;
    // 0 ok, 1 under way, 203 no score to send, 401 not registered, -1 no answer, else the HTTP code
    public static int status = 0;
    public static Vector listItems = new Vector();
    public static Vector pageItems = new Vector();
    public static int listOffset;
    public static int pageOffset;
    public static int listPageSize = 5;
    public static int pageSize = 1;
    public static boolean listReady;
    public static boolean pageReady;
    public static int[] prevRect = {180, 262, 56, 40};
    public static int[] nextRect = {404, 262, 56, 40};

    /**
     * Sends the current profile's score.
     */
    public static void start() {
        request(4);
    }

    /**
     * Next on a box that registers: 1 the registration, 2 from the world map, 3 from the share
     * prompt, 4 from sending the score (3 and 4 send the score too). Starts the request and keeps
     * the box open (true) to show how it goes; once the profile is registered, false closes it.
     */
    public static boolean submit(int from) {
        // While a request runs, no new one starts and the box stays open.
        if (status == 1) {
            return true;
        }
        if (FarmCanvas.plots[FarmCanvas.currentPlot].registered) {
            return false;
        }
        // Coming from the share prompt or the score page, registration goes on to send the score.
        request(from == 3 || from == 4 ? 5 : 1);
        return true;
    }

    /**
     * The registered page's choice: 1 sends the score now.
     */
    public static void select(int item) {
        if (item == 1) {
            FarmCanvas.overlayId = 6;
            start();
        }
    }

    /**
     * The world map's online page: the player's place on the top list.
     */
    public static void login() {
        request(2);
    }

    public static void openRegistration() {
        pageReady = false;
        pageOffset = 0;
        request(0);
    }

    public static void openTopList() {
        listReady = false;
        listOffset = 0;
        request(3);
    }

    private static String id() {
        return "" + FarmCanvas.counters[0];
    }

    public static String profileUrl() {
        return Settings.get("SRV") + "profile?id=" + id();
    }

    public static String fallbackUrl() {
        return Settings.get("SRV") + "top?id=" + id();
    }

    /**
     * Runs one job on its own thread: 0 the terms pages, 1 registration, 2 the player's place,
     * 3 the top list, 4 the score, 5 registration, then the score.
     */
    private static void request(final int job) {
        // Set before the thread starts, so the box shows "under way" at once and submit refuses a
        // second request.
        status = 1;
        new Thread() {
            public void run() {
                Plot plot = FarmCanvas.plots[FarmCanvas.currentPlot];
                Vector lines = new Vector();
                int code = 0;
                // An already registered profile skips this with code 0, so job 5 goes straight to
                // the score.
                if ((job == 1 || job == 5) && !plot.registered) {
                    code = get("register?name=" + plot.name, lines);
                    if (code == 0) {
                        // The first line of the answer is the new id. It is stored before the
                        // saves so they keep it.
                        FarmCanvas.counters[0] = Integer.parseInt((String) lines.elementAt(0));
                        plot.registered = true;
                        FarmCanvas.saveProgress();
                        FarmCanvas.saveFarm();
                        // Box 4 turns into 5 only if it is still open.
                        if (FarmCanvas.overlayId == 4) {
                            FarmCanvas.overlayId = 5;
                        }
                    }
                }
                // A failed registration leaves code nonzero, so the score is not sent.
                if (code == 0 && (job == 4 || job == 5)) {
                    if (!plot.registered) {
                        code = 401;
                    } else if (plot.score == 0) {
                        code = 203;
                    } else if ((code = get("score?id=" + id() + "&score=" + plot.score, lines)) == 0) {
                        plot.pendingUpload = false;
                        FarmCanvas.saveFarm();
                    }
                }
                if (job == 0 && (code = get("terms", lines)) == 0) {
                    // Whole vectors are swapped in rather than filled in place, so the drawing
                    // code sees either the old list or the new one.
                    pageItems = lines;
                    pageReady = true;
                }
                if (job == 2 && (code = get("player?id=" + id(), lines)) == 0) {
                    listItems = lines;
                    if (FarmCanvas.overlayId == 8) {
                        FarmCanvas.overlayId = 10;
                    }
                }
                if (job == 3 && (code = get("top", lines)) == 0) {
                    listItems = lines;
                    listReady = true;
                }
                // Set last, after the lists and flags, so status 0 means the data is ready.
                status = code;
            }
        }.start();
    }

    /**
     * GET on the server; the answer's lines go into lines. 0 when the server answered 200, its
     * code when not, -1 when it could not be reached.
     */
    private static int get(String path, Vector lines) {
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(Settings.get("SRV") + path);
            int code = c.getResponseCode();
            // Any answer other than 200 is handed back as it is and becomes status.
            if (code != HttpConnection.HTTP_OK) {
                return code;
            }
            InputStream in = c.openInputStream();
            StringBuffer line = new StringBuffer();
            int b;
            // Each byte becomes one char; CR bytes stay in the line.
            while ((b = in.read()) != -1) {
                if (b == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
            // A last line without a newline is still kept.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            in.close();
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                // When open throws, c is still null and this close throws; that is caught here.
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
