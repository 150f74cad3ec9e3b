import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing and layout engine. A layout file (m.n, a.l, b.l, c.l) holds numbers separated by
 * spaces, commas or new lines; # starts a comment. In order:
 * background sheet (-1 none), map width, map height; the sprite count; for each sprite its frame
 * count and for each frame its part count, then x y w h sheet for each part (sheet -1: a part that
 * is only a place or a hit area); the mode count; for each mode the mode, the ten spriteIds, the
 * keyboard sprite and the profile sprite. A part is cut from the top left corner of its sheet,
 * the image g/sheet.png under Resources.basePath. A mode row of -1 serves every mode.
 */
public final class Sprites {
    public static int scrollX;
    public static int scrollY;
    public static int mapWidth;
    public static int mapHeight;
    // sprite, frame: x y w h sheet for each part
    private static int[][][] sprites;
    // the frame each sprite was last drawn with, for hitSprite
    private static int[] shown;
    private static int background = -1;
    private static Image[] sheets = new Image[32];
    // viewport for scrollTo: size and offset from the screen centre
    private static int[] viewport = {640, 360, 0, 0};
    private static final String[] PLAIN_MENU = {"T0", "T2", "T3", "T4", "T1"};

    public static void init() {
        sheets = new Image[32];
        setViewport(BaseCanvas.screenWidth, BaseCanvas.screenHeight, 0, 0);
    }

    /**
     * Loads a layout file. The mode becomes the canvas' viewMode; a mode row of the file fills
     * FarmCanvas.spriteIds, keyboardSprite and profileSprite.
     */
    public static void loadScreen(String file, int mode) {
        // 16384 is only the first buffer size; readResource grows it for longer files.
        int[] n = parse(readResource(file, 16384));
        int p = 0;
        background = n[p++];
        mapWidth = n[p++];
        mapHeight = n[p++];
        sprites = new int[n[p++]][][];
        shown = new int[sprites.length];
        for (int s = 0; s < sprites.length; s++) {
            sprites[s] = new int[n[p++]][];
            for (int f = 0; f < sprites[s].length; f++) {
                // Five numbers per part: x y w h sheet.
                int[] parts = new int[n[p++] * 5];
                System.arraycopy(n, p, parts, 0, parts.length);
                p += parts.length;
                sprites[s][f] = parts;
            }
        }
        // Each mode row is 13 numbers: mode, ten spriteIds, keyboard, profile. Every matching row
        // is copied, so the last match in the file wins.
        for (int modes = n[p++]; modes > 0; modes--, p += 13) {
            if (n[p] == mode || n[p] == -1) {
                FarmCanvas.spriteIds = new int[10];
                System.arraycopy(n, p + 1, FarmCanvas.spriteIds, 0, 10);
                FarmCanvas.keyboardSprite = n[p + 11];
                FarmCanvas.profileSprite = n[p + 12];
            }
        }
        gameMIDlet.canvas.viewMode = mode;
    }

    private static int[] parse(byte[] data) {
        // Every number needs at least one digit and one separator, so this size is always enough.
        // Slots past count stay 0.
        int[] out = new int[data.length / 2 + 1];
        int count = 0;
        int value = 0;
        int sign = 0;
        // The extra pass at i == data.length reads a space, so a number at the very end of the
        // file is still stored.
        for (int i = 0; i <= data.length; i++) {
            int c = i < data.length ? data[i] : ' ';
            if (c == '#') {
                // Stops before the newline, so that newline still ends a number written just
                // before the #.
                while (i < data.length - 1 && data[i + 1] != '\n') {
                    i++;
                }
            } else if (c == '-') {
                // sign 0 means no number is in progress. A minus turns the next digits negative:
                // "-1" gives -1.
                sign = -1;
            } else if (c >= '0' && c <= '9') {
                value = value * 10 + c - '0';
                if (sign == 0) {
                    sign = 1;
                }
            } else if (sign != 0) {
                out[count++] = sign * value;
                value = 0;
                sign = 0;
            }
        }
        return out;
    }

    /**
     * n must be below 32. A failed load is not cached, so it is tried again on every draw.
     */
    private static Image sheet(int n) {
        if (sheets[n] == null) {
            try {
                sheets[n] = Image.createImage(Resources.basePath + "/g/" + n + ".png");
            } catch (Exception e) {
                return null;
            }
        }
        return sheets[n];
    }

    public static void draw(Graphics g, int sprite, int frame, int x, int y) {
        int[] parts = sprites[sprite][frame];
        // Remembered so hitSprite tests the frame actually on screen.
        shown[sprite] = frame;
        for (int i = 0; i < parts.length; i += 5) {
            Image img;
            // Parts with sheet -1, or a sheet that would not load, are skipped but still count for
            // hits.
            if (parts[i + 4] >= 0 && (img = sheet(parts[i + 4])) != null) {
                g.drawRegion(img, 0, 0, parts[i + 2], parts[i + 3], 0, x + parts[i], y + parts[i + 1],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * {x, y, w, h} of each part of the frame, moved by dx, dy.
     */
    public static int[][] positions(int sprite, int frame, int dx, int dy) {
        int[] parts = sprites[sprite][frame];
        int[][] out = new int[parts.length / 5][];
        for (int i = 0; i < out.length; i++) {
            out[i] = new int[]{parts[i * 5] + dx, parts[i * 5 + 1] + dy, parts[i * 5 + 2], parts[i * 5 + 3]};
        }
        return out;
    }

    /**
     * The first part of the frame that holds the point, or -1.
     */
    public static int hitFrame(int sprite, int frame, int x, int y) {
        int[][] rects = positions(sprite, frame, 0, 0);
        for (int i = 0; i < rects.length; i++) {
            if (contains(x, y, rects[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * hitFrame on the frame the sprite was last drawn with.
     */
    public static int hitSprite(int sprite, int x, int y) {
        return hitFrame(sprite, shown[sprite], x, y);
    }

    public static boolean contains(int x, int y, int[] r) {
        // Right and bottom edges are outside: {10, 10, 20, 20} holds x from 10 to 29.
        return r != null && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
    }

    /**
     * Draws the text wrapped at width, one line under the other, and gives the line count.
     */
    public static int drawText(Graphics g, String text, int font, int x, int y, int anchor, int width,
                               int lineSpacing) {
        ImageBank f = FarmCanvas.fonts[font];
        int lines = 0;
        int start = 0;
        while (start < text.length()) {
            int end = text.length();
            // Moves the end back to the last space, or one character back when there is none. A
            // single character always stays, so each pass makes progress.
            while (end > start + 1 && f.width(text.substring(start, end).trim()) > width) {
                int space = text.lastIndexOf(' ', end - 1);
                end = space > start ? space : end - 1;
            }
            f.drawString(g, text.substring(start, end).trim(), x, y + lines * (f.height() + lineSpacing), anchor);
            lines++;
            start = end;
            // Skips the spaces at the break so the next line does not start with them.
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        return lines;
    }

    /**
     * A panel of w x h cut from the sheet of the sprite's frame "type", centred on the screen.
     * Callers pass null for the image.
     */
    public static void drawPanel(Graphics g, int w, int h, Image image, int sprite, int type) {
        // >> binds looser than -, so this is (screenWidth - w) / 2: 640 and 580 give 30.
        drawPanel(g, w, h, image, sprite, type,
                new int[]{BaseCanvas.screenWidth - w >> 1, BaseCanvas.screenHeight - h >> 1});
    }

    /**
     * The same at pos[0], pos[1].
     */
    public static void drawPanel(Graphics g, int w, int h, Image image, int sprite, int type, int[] pos) {
        // Uses the sheet of the frame's first part; w and h choose how much of it shows.
        Image img = sheet(sprites[sprite][type][4]);
        if (img != null) {
            g.drawRegion(img, 0, 0, w, h, 0, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The background sheet repeated over the map, its top left corner at -x, -y.
     */
    public static void drawBackground(Graphics g, int x, int y) {
        Image img;
        if (background < 0 || (img = sheet(background)) == null) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        // Tiles start at -x, -y and repeat by the sheet's size until the map's right and bottom
        // edges.
        for (int ty = -y; ty < mapHeight - y; ty += h) {
            for (int tx = -x; tx < mapWidth - x; tx += w) {
                g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // the button frame's sheet at the size of r, with its label in the middle
    private static void button(Graphics g, int[] r, int frame, String key, int dx, int dy) {
        drawPanel(g, r[2], r[3], null, FarmCanvas.spriteIds[2], frame, new int[]{r[0] + dx, r[1] + dy});
        if (key != null) {
            // Anchor 3 is HCENTER | VCENTER: the label is centred in r.
            FarmCanvas.fonts[1].drawString(g, Settings.get(key), r[0] + dx + (r[2] >> 1), r[1] + dy + (r[3] >> 1), 3);
        }
    }

    private static void backAndNext(Graphics g, boolean next) {
        int w = BaseCanvas.screenWidth;
        int h = BaseCanvas.screenHeight;
        // Back sits at the bottom right and Next at the bottom left. Each shows its pressed frame
        // while pressedId holds its id.
        draw(g, FarmCanvas.spriteIds[3], FarmCanvas.pressedId == 101 ? 1 : 0, w - 50, h - 50);
        if (next) {
            draw(g, FarmCanvas.spriteIds[3], FarmCanvas.pressedId == 9101 ? 3 : 2, 0, h - 50);
        }
    }

    private static String onOff(boolean on) {
        return Settings.get(on ? "ON" : "OFF");
    }

    /**
     * The menu screens of m.n: 0 main menu, 1 world map, 2 options, 3 help, 4 and 5 the saved match, 6 the
     * VIP shop, 10 profiles.
     */
    public static void drawScreen(Graphics g, int screen) {
        int w = BaseCanvas.screenWidth;
        int h = BaseCanvas.screenHeight;
        // the screen sprite's frame for this screen: its parts are what a tap hits
        int frame = screen == 1 ? (FarmCanvas.vipEnabled ? 0 : 1) : screen == 0 ? 2 : screen == 2 ? 3
                : screen == 4 || screen == 5 ? 5 : screen == 6 ? 6 : 4;
        draw(g, FarmCanvas.spriteIds[0], frame, 0, 0);
        int[][] rows = positions(FarmCanvas.spriteIds[0], frame, 0, 0);
        int pressed = FarmCanvas.pressedId;
        if (screen == 0) {
            if (Settings.downloadLinkEnabled) {
                int[] r = FarmCanvas.bannerRect;
                draw(g, FarmCanvas.spriteIds[7], 0, r[0], r[1]);
                FarmCanvas.fonts[1].drawString(g, Settings.get("BNR"), r[0] + (r[2] >> 1), r[1] + (r[3] >> 1), 3);
            }
            for (int i = 0; i < 5; i++) {
                int c = FarmCanvas.screenCounters[i];
                if (c == 0) {
                    continue;
                }
                // Counter 4 puts the button in place and 0 hides it. Each step below 4 moves it 60
                // px right, so 1 moves it 180.
                int dx = (4 - c) * 60;
                if (!Settings.scrollMenu) {
                    button(g, rows[i], pressed == i ? 1 : 0, PLAIN_MENU[i], dx, 0);
                } else if (i == 0 || i == 4) {
                    // the arrows, dimmed where the menu goes no further
                    boolean end = i == 0 ? Settings.menuScroll == 0
                            : Settings.menuScroll == FarmCanvas.menuTexts.length - 3;
                    button(g, rows[i], end ? 2 : pressed == i ? 1 : 0, null, dx, 0);
                    // Arrow frame 3 for row 0 and 4 for row 4, placed at the button's centre less
                    // 10.
                    draw(g, FarmCanvas.spriteIds[2], 3 + (i >> 2), rows[i][0] + dx + (rows[i][2] >> 1) - 10,
                            rows[i][1] + (rows[i][3] >> 1) - 10);
                } else {
                    button(g, rows[i], pressed == i ? 1 : 0, FarmCanvas.menuTexts[Settings.menuScroll + i - 1], dx, 0);
                }
            }
        } else if (screen == 1) {
            FarmCanvas.fonts[0].drawString(g, Settings.get("T3"), w >> 1, 22, 3);
            backAndNext(g, Settings.onlineMode > 0);
        } else if (screen == 2) {
            FarmCanvas.fonts[0].drawString(g, Settings.get("T2"), w >> 1, 25, 3);
            String language = FarmCanvas.languageCount > 1
                    ? Settings.langNames[FarmCanvas.saveBytes[2]] : Settings.get("LANG");
            String[] labels = {language, Settings.get("MUSIC") + ": " + onOff(SoundPlayer.musicOn),
                    Settings.get("VIBRA") + ": " + onOff(SoundPlayer.vibraOn),
                    Settings.get("OPTION") + ": " + onOff(FarmCanvas.saveBytes[3] == 1), Settings.get("PROFILES")};
            boolean[] off = {FarmCanvas.languageCount < 2, false, !FarmCanvas.hasVibra,
                    FarmCanvas.saveBytes[3] == -1, false};
            for (int i = 0; i < 5; i++) {
                // Rows are laid out for a 360 px high screen. h - 360 moves them down by the extra
                // height, 40 on a 400 px screen.
                button(g, rows[i], off[i] ? 2 : pressed == i ? 1 : 0, null, 0, h - 360);
                FarmCanvas.fonts[1].drawString(g, labels[i], rows[i][0] + (rows[i][2] >> 1),
                        rows[i][1] + h - 360 + (rows[i][3] >> 1), 3);
            }
            backAndNext(g, false);
        } else if (screen == 3) {
            FarmCanvas.fonts[0].drawString(g, Settings.get("T4"), w >> 1, 25, 3);
            drawText(g, Settings.get("HELP"), 1, w >> 1, 50, 17, w - 80, 2);
            drawText(g, Settings.get("T152"), 2, w >> 1, h - 40, 17, w - 120, 0);
            backAndNext(g, Settings.extraEnabled);
        } else if (screen == 4 || screen == 5) {
            // the saved match: its note, or the help; Back plays it on
            drawPanel(g, w - 60, h - 60, null, FarmCanvas.spriteIds[5], 0);
            drawText(g, Settings.get(screen == 4 ? "S4" : "HELP"), 1, w >> 1, 50, 17, w - 120, 2);
            button(g, rows[0], pressed == 0 ? 1 : 0, screen == 4 ? "T4" : "S5", 0, 0);
            backAndNext(g, false);
        } else if (screen == 6) {
            // the VIP shop: previous and next, the item's text and the price
            FarmCanvas.fonts[0].drawString(g, Settings.get("SHOP"), w >> 1, 22, 3);
            draw(g, FarmCanvas.spriteIds[3], pressed == 3 ? 3 : 2, rows[3][0], rows[3][1]);
            draw(g, FarmCanvas.spriteIds[3], pressed == 2 ? 3 : 2, rows[2][0], rows[2][1]);
            FarmCanvas.fonts[1].drawString(g, "<", rows[3][0] + 28, rows[3][1] + 28, 3);
            FarmCanvas.fonts[1].drawString(g, ">", rows[2][0] + 28, rows[2][1] + 28, 3);
            drawText(g, Settings.get("V" + FarmCanvas.currentSlot), 1, 454 - FarmCanvas.viewOffsetX, 90, 17, 240, 2);
            drawText(g, Settings.get("T119"), 2, 454 - FarmCanvas.viewOffsetX, 250, 17, 240, 0);
            backAndNext(g, false);
        } else if (screen == 10) {
            FarmCanvas.fonts[0].drawString(g, Settings.get("PROFILES"), w >> 1, 20, 3);
            // the Back node's tap area
            button(g, new int[]{0, h - 60, 140, 60}, FarmCanvas.pressedNode == 0 ? 1 : 0, "BACK", 0, 0);
            String[] keys = {"DEL", "REN", "NEW"};
            for (int i = 0; i < 3; i++) {
                FarmCanvas.fonts[2].drawString(g, Settings.get(keys[i]), w - 95, h - 62 - 85 * i, 17);
            }
        }
    }

    /**
     * The profile menu's backdrop: a panel over the whole screen with the profile's name.
     */
    public static void drawMenuBackground(Graphics g) {
        drawPanel(g, BaseCanvas.screenWidth, BaseCanvas.screenHeight, null, FarmCanvas.spriteIds[5], 0);
        FarmCanvas.fonts[0].drawString(g, FarmCanvas.plots[FarmCanvas.currentPlot].name, BaseCanvas.screenWidth >> 1,
                40, 3);
    }

    /**
     * How the last online request went, for the boxes that show it.
     */
    static String statusText() {
        int status = Subscriptions.status;
        if (status == 0 || status == 1 || status == 203 || status == 401) {
            // These codes have texts of their own. Any other code shows STX with the number, such
            // as "(404)".
            return Settings.get("ST" + status);
        }
        return Settings.get("STX") + " (" + status + ")";
    }

    /**
     * The boxes over the menu (FarmCanvas.overlayId): 1-3 tell a friend, 4-12 online, 13 help.
     * A panel with the box's text, what the server sent, how the last request went, Back, and
     * Next where the box has one.
     */
    public static void drawOverlay(Graphics g) {
        int w = BaseCanvas.screenWidth;
        int id = FarmCanvas.overlayId;
        int status = Subscriptions.status;
        Plot plot = FarmCanvas.plots[FarmCanvas.currentPlot];
        draw(g, FarmCanvas.spriteIds[0], 4, 0, 0);
        drawPanel(g, w - 60, BaseCanvas.screenHeight - 60, null, FarmCanvas.spriteIds[5], 0);
        String text = Settings.get(id == 13 ? "HELP" : id == 9 && plot.registered ? "O9R" : "O" + id);
        boolean paging = id == 4 && Subscriptions.pageReady || id == 12 && status == 0 && Subscriptions.listReady;
        if (id == 4 && Subscriptions.pageReady) {
            // Once the terms page is loaded, its current item replaces the box's own text.
            text = (String) Subscriptions.pageItems.elementAt(Subscriptions.pageOffset);
        }
        int at = text.indexOf('%');
        if (at != -1) {
            // Only the first % is replaced: by the score in box 6, by the profile's name
            // everywhere else.
            text = text.substring(0, at) + (id == 6 ? "" + plot.score : plot.name) + text.substring(at + 1);
        }
        // The list starts 22 px per drawn text line below y 50.
        int y = 50 + 22 * drawText(g, text, 1, w >> 1, 50, 17, w - 120, 2);
        if (id == 10 || id == 12) {
            int first = id == 12 ? Subscriptions.listOffset : 0;
            // Box 12 shows one page from listOffset. Box 10 shows from the first row, at most
            // listPageSize rows.
            for (int i = first; i < Subscriptions.listItems.size() && i < first + Subscriptions.listPageSize; i++) {
                String row = (String) Subscriptions.listItems.elementAt(i);
                // Box 12 numbers rows by their place in the whole list, from 1.
                FarmCanvas.fonts[1].drawString(g, id == 12 ? i + 1 + ". " + row : row, w >> 1, y + 22 * (i - first), 17);
            }
        }
        if (id >= 4 && id <= 12 && id != 5 && id != 7 && (status != 0 || id == 6 || id == 11 && plot.registered)) {
            FarmCanvas.fonts[1].drawString(g, statusText(), w >> 1, 230, 17);
        }
        if (paging) {
            draw(g, FarmCanvas.spriteIds[3], FarmCanvas.pressedId == 7101 ? 3 : 2, Subscriptions.prevRect[0],
                    Subscriptions.prevRect[1] - 5);
            draw(g, FarmCanvas.spriteIds[3], FarmCanvas.pressedId == 8101 ? 3 : 2, Subscriptions.nextRect[0],
                    Subscriptions.nextRect[1] - 5);
            FarmCanvas.fonts[1].drawString(g, "<", Subscriptions.prevRect[0] + 28, Subscriptions.prevRect[1] + 20, 3);
            FarmCanvas.fonts[1].drawString(g, ">", Subscriptions.nextRect[0] + 28, Subscriptions.nextRect[1] + 20, 3);
        }
        backAndNext(g, id == 1 || id == 4 || id == 5 || id == 8 || id == 9 || id == 11
                || id == 13 && Settings.extraEnabled);
    }

    public static byte[] readResource(String path, int size) {
        try {
            InputStream in = Sprites.class.getResourceAsStream(path);
            byte[] data = new byte[size];
            int length = 0;
            int read;
            // The buffer doubles whenever it fills, so read always has room and never returns 0. A
            // missing resource or any failure gives null.
            while ((read = in.read(data, length, data.length - length)) > 0) {
                length += read;
                if (length == data.length) {
                    byte[] grown = new byte[length * 2];
                    System.arraycopy(data, 0, grown, 0, length);
                    data = grown;
                }
            }
            in.close();
            byte[] out = new byte[length];
            System.arraycopy(data, 0, out, 0, length);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 125 gives "2:05": minutes and seconds, or hours and minutes.
     */
    public static String formatTime(long value) {
        long rest = value % 60;
        // Minutes are not padded or limited to 59: 3725 gives "62:05".
        return value / 60 + (rest < 10 ? ":0" : ":") + rest;
    }

    public static int sqrt(int value) {
        int root = 0;
        // Counts up to the floor of the root, so 10 gives 3. Values below 1 give 0.
        while ((root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    /**
     * The point on the way from x0, y0 to x1, y1 with left of total steps still to go.
     */
    public static int[] interpolate(int x0, int y0, int x1, int y1, int total, int left) {
        if (total == 0) {
            return new int[]{x1, y1};
        }
        // left = total gives the start point and left = 0 the end. From 0 to 100 with total 4 and
        // left 1 gives 75. Division truncates toward zero.
        return new int[]{x1 - (x1 - x0) * left / total, y1 - (y1 - y0) * left / total};
    }

    /**
     * Frees the sheets of the screens before, so the farm's map has room.
     */
    public static void prepareFarm() {
        // Sheets load again from their files the next time they are drawn.
        sheets = new Image[32];
        System.gc();
    }

    /**
     * The window of w x h, moved by x, y from the screen's centre, that scrollTo keeps a point in.
     */
    public static void setViewport(int w, int h, int x, int y) {
        viewport = new int[]{w, h, x, y};
    }

    /**
     * Scrolls the least that brings the map point x, y into the viewport (mode 0).
     */
    public static void scrollTo(int x, int y, int mode) {
        // The viewport's left edge on screen. With screen 640, viewport 400 and offset 0 this is
        // 120.
        int left = (BaseCanvas.screenWidth - viewport[0] >> 1) + viewport[2];
        int top = (BaseCanvas.screenHeight - viewport[1] >> 1) + viewport[3];
        // Compares in screen coordinates, so scrollX moves only when the point leaves the window.
        if (x - scrollX < left) {
            scrollX = x - left;
        } else if (x - scrollX > left + viewport[0]) {
            scrollX = x - left - viewport[0];
        }
        if (y - scrollY < top) {
            scrollY = y - top;
        } else if (y - scrollY > top + viewport[1]) {
            scrollY = y - top - viewport[1];
        }
    }

    public static void clampScroll() {
        // min comes before max, so a map smaller than the screen keeps the scroll at 0.
        scrollX = Math.max(0, Math.min(scrollX, mapWidth - BaseCanvas.screenWidth));
        scrollY = Math.max(0, Math.min(scrollY, mapHeight - BaseCanvas.screenHeight));
    }
}
