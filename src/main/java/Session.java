import javax.microedition.lcdui.Graphics;

/**
 * One match on one plot, on the screen that a.l lays out. Sites hold buildings that make goods
 * for a cost; animals in the pen make goods on their own, and the pen's shop sells more of them;
 * every collected unit is sold at once. The goals (type, amount) come from the plot's config row;
 * the trader (Minigame) sells animals and regions.
 */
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
    // won or lost: the clock has stopped for good
    public boolean ended;
    // [0] seconds, [1] money, [4] plot level, [5] cash, [6] coins, [9] score; null when lost
    public int[] results;
    // match seconds
    public long playTime;
    public int plotIndex;
    // -1 playing, 0 end screen, 1 rewards paid
    public int stage = -1;
    public boolean menuOpen;
    public boolean dialogOpen = true;
    public boolean helpShown;
    public int messageId = -1;
    public int messageArg = -1;
    public String messageText;
    public Object[] items = new Object[1];

    // buildings: cost, seconds and price of the goods of kinds 0-5
    private static final int[] COSTS = {20, 25, 30, 40, 55, 70};
    private static final int[] TIMES = {8, 10, 12, 14, 16, 18};
    // prices of products 0-10
    private static final int[] PRICES = {40, 55, 70, 90, 120, 150, 10, 15, 20, 25, 30};
    // seconds an animal of kind 0-4 takes
    private static final int[] ANIMAL_TIMES = {6, 8, 10, 12, 14};
    // the pen's shop: prices of an animal of kind 0-2
    private static final int[] ANIMAL_PRICES = {50, 80, 100};
    private static final int[] TRADER_PRICES = {60, 90, 250};

    FarmCanvas canvas;
    private int[] config;
    // x, y of the six sites, then of the pen
    private int[] places;
    private int[] levels;
    // per site: kind (-1 empty), level, state (0 idle, 1 busy, 2 ready), ms left
    private int[][] sites;
    // per animal: kind, ms left (0 ready)
    private int[][] animals;
    int money;
    private int earned;
    // units of each product collected
    int[] made = new int[11];
    // match milliseconds
    private int clock;
    // ms until the trader comes, or leaves while he is here
    int traderTime = 20000;
    // goals met so far, one bit each
    private int goalsMet;

    public Session(FarmCanvas canvas, int plot, int[] config, int[] plotData, int[] upgradeLevels) {
        this.canvas = canvas;
        plotIndex = plot;
        this.config = config;
        places = plotData;
        levels = upgradeLevels;
        sites = new int[6][];
        for (int i = 0; i < 6; i++) {
            // config[i] packs level * 10 + kind: 23 is kind 3, level 2. For -1 the kind is -1 and
            // the level is 0, because integer division truncates.
            sites[i] = new int[]{config[i] == -1 ? -1 : config[i] % 10, config[i] / 10, 0, 0};
        }
        int count = 0;
        // config[6] to config[10] hold how many animals of kind 0-4 the pen starts with.
        for (int a = 0; a < 5; a++) {
            count += config[6 + a];
        }
        animals = new int[count][];
        count = 0;
        for (int a = 0; a < 5; a++) {
            for (int i = 0; i < config[6 + a]; i++) {
                // Animals start with their full time, not ready.
                animals[count++] = new int[]{a, animalTime(a)};
            }
        }
        // config[11] is the starting money; an active loan adds its amount.
        money = config[11];
        if (FarmCanvas.loanState[2] == 1) {
            money += FarmCanvas.loanState[1];
        }
    }

    /**
     * A match kept by saveState.
     */
    public Session(FarmCanvas canvas, byte[] saved) {
        this.canvas = canvas;
        ByteStream in = new ByteStream(saved);
        // The reads must follow the order that saveState writes.
        plotIndex = in.readInt();
        config = in.readInts();
        places = in.readInts();
        levels = in.readInts();
        sites = new int[6][];
        for (int i = 0; i < 6; i++) {
            sites[i] = in.readInts();
        }
        animals = new int[in.readInt()][];
        for (int i = 0; i < animals.length; i++) {
            animals[i] = in.readInts();
        }
        money = in.readInt();
        earned = in.readInt();
        made = in.readInts();
        clock = in.readInt();
        traderTime = in.readInt();
        goalsMet = in.readInt();
        int[] trader = in.readInts();
        if (trader != null) {
            items[0] = new Minigame(this, trader[0], trader[1], trader[2]);
        }
        // playTime is not saved; it comes from the clock.
        playTime = clock / 1000;
    }

    public byte[] saveState() {
        ByteStream out = new ByteStream(512);
        out.write(plotIndex);
        out.write(config);
        out.write(places);
        out.write(levels);
        for (int i = 0; i < 6; i++) {
            out.write(sites[i]);
        }
        out.write(animals.length);
        for (int i = 0; i < animals.length; i++) {
            out.write(animals[i]);
        }
        out.write(money);
        out.write(earned);
        out.write(made);
        out.write(clock);
        out.write(traderTime);
        out.write(goalsMet);
        Minigame trader = (Minigame) items[0];
        // Null when no trader is here; it reads back as null.
        out.write(trader == null ? null : new int[]{trader.kind, trader.region, trader.price});
        return out.toByteArray();
    }

    private static boolean on(int vipItem) {
        return FarmCanvas.itemState[vipItem] == 1;
    }

    /**
     * Milliseconds a building of kind k and level takes: less with its level, upgrade k and VIP
     * item 0 (a quarter) or 1 (a half).
     */
    int buildTime(int kind, int level) {
        // Kind 0, level 0, no upgrades: 8 * 10000 / 10 = 8000 ms; at level 2 with upgrade 2 it is
        // 80000 / 14 = 5714 ms.
        int ms = TIMES[kind] * 10000 / (10 + level + levels[kind]);
        // When both VIP items are on, item 1 wins.
        return on(1) ? ms / 2 : on(0) ? ms * 3 / 4 : ms;
    }

    // less with upgrade 9
    int buildCost(int kind) {
        // 10% less per upgrade level, truncated: cost 40 at level 3 is 40 * 7 / 10 = 28.
        return COSTS[kind] * (10 - levels[9]) / 10;
    }

    // less with upgrade 6
    int animalTime(int kind) {
        // Kind 2 at upgrade level 5: 100000 / 20 = 5000 ms.
        return ANIMAL_TIMES[kind] * 10000 / (10 + 2 * levels[6]);
    }

    // more with upgrade 7 and VIP item 2 (a quarter) or 3 (a half)
    int price(int product) {
        // Product 3 (90) at upgrade level 2: 90 * 12 / 10 = 108, and 162 with VIP item 3.
        int p = PRICES[product] * (10 + levels[7]) / 10;
        return on(3) ? p * 3 / 2 : on(2) ? p * 5 / 4 : p;
    }

    // the trader's price for offer kind 0-2, less with upgrade 8
    int traderPrice(int kind) {
        // 20% less per level: 250 at level 2 is 250 * 6 / 10 = 150.
        return TRADER_PRICES[kind] * (10 - 2 * levels[8]) / 10;
    }

    private boolean clockStopped() {
        // Any open box, the menu, or the trader's offer holds the clock.
        return ended || dialogOpen || menuOpen || helpShown || messageId != -1 || FarmCanvas.minigameIndex != -1;
    }

    /**
     * One 100 ms tick: the match clock, slower by Timing's percent, and all that runs on it.
     */
    public void update() {
        if (clockStopped()) {
            return;
        }
        // Match ms per tick: slowdown 0 gives 100, slowdown 25 gives 80. The slowdown must stay
        // above -100, or this divides by zero or goes negative.
        int step = 10000 / (100 + Timing.slowdown);
        clock += step;
        playTime = clock / 1000;
        for (int i = 0; i < 6; i++) {
            // Only busy sites count down; a site is ready once its time reaches 0 or less.
            if (sites[i][2] == 1 && (sites[i][3] -= step) <= 0) {
                sites[i][2] = 2;
            }
        }
        for (int i = 0; i < animals.length; i++) {
            // Clamped at 0, because 0 is what touch and paint take for ready.
            animals[i][1] = Math.max(0, animals[i][1] - step);
        }
        if ((traderTime -= step) <= 0) {
            if (items[0] == null) {
                // the first region neither shown nor bought in this match, else goods
                int region = -1;
                // Counting down leaves the lowest such region in region.
                for (int r = 17; r >= 0; r--) {
                    if (FarmCanvas.progress[r] == 0 && !canvas.hasPurchase(r)) {
                        region = r;
                    }
                }
                // With no region left the bound is 2, so only the two animal offers come up.
                int kind = FarmCanvas.randomInt(region == -1 ? 2 : 3);
                items[0] = new Minigame(this, kind, region, traderPrice(kind));
                // The trader stays 15 s; the else branch sends him away for 40 s.
                traderTime = 15000;
            } else {
                items[0] = null;
                traderTime = 40000;
            }
        }
        // Past twice config[21] the match is lost: with 300 that is after 600 s.
        if (playTime > 2 * config[21]) {
            finish(true);
        }
    }

    /**
     * Counts and sells a unit made, and checks the goals: a goal met tells of itself, all met win.
     */
    void add(int product) {
        made[product]++;
        // The price is taken at sale time, so upgrades and VIP items bought meanwhile count.
        money += price(product);
        earned += price(product);
        checkGoals();
    }

    /**
     * One animal of the kind into the pen; the goals count it.
     */
    void addAnimal(int kind) {
        // The pen array grows by one for each animal.
        int[][] more = new int[animals.length + 1][];
        System.arraycopy(animals, 0, more, 0, animals.length);
        more[animals.length] = new int[]{kind, animalTime(kind)};
        animals = more;
        checkGoals();
    }

    // goal type 13: money held; 10-12: animals of kind 0-2 in the pen; else units of the product
    private int count(int type) {
        if (type == 13) {
            return money;
        }
        int n = 0;
        if (type >= 10) {
            for (int i = 0; i < animals.length; i++) {
                if (animals[i][0] == type - 10) {
                    n++;
                }
            }
            return n;
        }
        return made[type];
    }

    private void checkGoals() {
        int all = 0;
        // Goal i is config[23 + 2i] (type) and config[24 + 2i] (amount). The list ends at the
        // first -1 or after four: three goals give all = 0b111.
        for (int i = 0; i < 4 && config[23 + 2 * i] != -1; i++) {
            all |= 1 << i;
        }
        // Stops once no goal bits remain at or above i.
        for (int i = 0; all >> i != 0; i++) {
            int type = config[23 + 2 * i];
            if ((goalsMet & 1 << i) == 0 && count(type) >= config[24 + 2 * i]) {
                goalsMet |= 1 << i;
                // The goal that completes the set shows no message; the end screen follows
                // instead.
                if (goalsMet != all) {
                    FarmCanvas.playSound(1, false);
                    messageId = 1;
                    messageArg = i;
                    // A set messageId stops the clock until the box is closed.
                    messageText = Settings.get("GOAL") + " " + goalText(i);
                }
            }
        }
        if (goalsMet == all) {
            // the end screen tells of the last goals
            messageId = -1;
            finish(false);
        }
    }

    private String goalText(int i) {
        int type = config[23 + 2 * i];
        return Settings.get("G" + type) + " " + count(type) + "/" + config[24 + 2 * i];
    }

    /**
     * The match is over: won fills results and shows the end screen, lost (or time out) shows it
     * without results. Later calls change nothing.
     */
    public void finish(boolean lost) {
        if (ended) {
            return;
        }
        ended = true;
        stage = 0;
        if (lost) {
            return;
        }
        int seconds = clock / 1000;
        // Level 3 within config[19] seconds, 2 within config[21], else 1: with 120 and 300, a 200
        // s match is level 2.
        int level = seconds <= config[19] ? 3 : seconds <= config[21] ? 2 : 1;
        results = new int[10];
        results[0] = seconds;
        results[1] = money;
        results[4] = level;
        results[5] = level == 3 ? config[18] : level == 2 ? config[20] : config[22];
        // Coins are a tenth of all earnings, truncated.
        results[6] = earned / 10;
        // 10 points per second under config[21]: money 500 at 250 s with 300 gives 500 + 500 =
        // 1000.
        results[9] = money + 10 * Math.max(0, config[21] - seconds);
    }

    /**
     * Opens the pause menu.
     */
    public void pause() {
        // The goals box and the end screen cannot be paused over.
        if (!ended && !dialogOpen) {
            menuOpen = true;
        }
    }

    /**
     * The clock goes on; the match music starts again unless silent or playing.
     */
    public void resume(boolean silent) {
        if (!silent && !FarmCanvas.musicLooping) {
            // Match tracks start at sound 4.
            FarmCanvas.playSound(4 + FarmCanvas.gameTrack, true);
        }
    }

    /**
     * Closes the goals box; the clock starts.
     */
    public void closeDialog() {
        dialogOpen = false;
        resume(false);
    }

    private int[] siteRect(int i) {
        return new int[]{places[2 * i], places[2 * i + 1], 90, 80};
    }

    private int[] animalRect(int i) {
        // Rows of five, 46 px apart, rows 52 px apart: animal 7 is at +102, +62 from the pen's
        // corner.
        return new int[]{places[12] + 10 + i % 5 * 46, places[13] + 10 + i / 5 * 52, 36, 40};
    }

    private int[] traderRect() {
        return new int[]{places[12] + 160, places[13] + 170, 70, 60};
    }

    /**
     * A tap on the field: the HUD's pause and help buttons, the pen's shop, a building, an animal,
     * the trader.
     */
    public void touch(int x, int y) {
        // The first hit wins, in this order: HUD, shop, trader, sites, animals.
        int hud = Sprites.hitFrame(8, 0, x, y);
        if (hud == 0) {
            menuOpen = true;
            return;
        }
        if (hud == 1) {
            helpShown = true;
            return;
        }
        int shop = Sprites.hitFrame(8, 3, x, y);
        if (shop != -1) {
            // The shop's frame index is the animal kind bought.
            if (money >= ANIMAL_PRICES[shop]) {
                money -= ANIMAL_PRICES[shop];
                FarmCanvas.playSound(3, false);
                addAnimal(shop);
            }
            return;
        }
        if (items[0] != null && Sprites.contains(x, y, traderRect())) {
            FarmCanvas.minigameIndex = 0;
            return;
        }
        for (int i = 0; i < 6; i++) {
            int[] s = sites[i];
            if (s[0] != -1 && Sprites.contains(x, y, siteRect(i))) {
                // A tap on a busy site does nothing; a ready site is collected and goes idle.
                if (s[2] == 0 && money >= buildCost(s[0])) {
                    money -= buildCost(s[0]);
                    s[2] = 1;
                    s[3] = buildTime(s[0], s[1]);
                } else if (s[2] == 2) {
                    s[2] = 0;
                    add(s[0]);
                }
                return;
            }
        }
        for (int i = 0; i < animals.length; i++) {
            if (animals[i][1] == 0 && Sprites.contains(x, y, animalRect(i))) {
                // The timer restarts before the sale, so the animal is busy again at once.
                animals[i][1] = animalTime(animals[i][0]);
                add(6 + animals[i][0]);
                return;
            }
        }
    }

    /**
     * The boxes' buttons. kind 0: the pause menu's rows 0-3; 5 and 6: 201 (yes) for the left
     * button, 200 (no) for the right one, as on the farm; the others have one OK button: 201. -1 for none.
     */
    public int hitButton(int x, int y, int kind) {
        if (kind == 0) {
            return Sprites.hitFrame(8, 2, x, y);
        }
        int hit = Sprites.hitFrame(8, 1, x, y);
        if (kind == 5 || kind == 6) {
            return hit == 0 ? 201 : hit == 1 ? 200 : -1;
        }
        return hit == 2 ? 201 : -1;
    }

    public void paint(Graphics g) {
        Sprites.drawBackground(g, 0, 0);
        Sprites.draw(g, 4, 0, places[12], places[13]);
        for (int i = 0; i < 6; i++) {
            int[] s = sites[i];
            if (s[0] != -1) {
                int[] r = siteRect(i);
                Sprites.draw(g, 2, s[0], r[0], r[1]);
                FarmCanvas.fonts[2].drawString(g, Settings.get("T" + (34 + s[0])) + " " + (s[1] + 1), r[0] + 45, r[1] + 4, 17);
                if (s[2] == 0) {
                    FarmCanvas.fonts[2].drawString(g, "-" + buildCost(s[0]), r[0] + 45, r[1] + 40, 17);
                } else if (s[2] == 1) {
                    int total = buildTime(s[0], s[1]);
                    // Bar width 1 to 81: halfway through gives 41.
                    Sprites.drawPanel(g, 80 * (total - s[3]) / total + 1, 8, null, 2, 6, new int[]{r[0] + 5, r[1] + 66});
                } else {
                    Sprites.draw(g, 2, 7, r[0], r[1]);
                }
            }
        }
        for (int i = 0; i < animals.length; i++) {
            int[] r = animalRect(i);
            Sprites.draw(g, 3, animals[i][0], r[0], r[1]);
            if (animals[i][1] == 0) {
                Sprites.draw(g, 3, 5, r[0], r[1]);
            }
        }
        if (items[0] != null) {
            int[] r = traderRect();
            Sprites.draw(g, 5, 0, r[0], r[1]);
        }
        int[][] shop = Sprites.positions(8, 3, 0, 0);
        for (int i = 0; i < 3; i++) {
            Sprites.draw(g, 7, 0, shop[i][0], shop[i][1]);
            Sprites.draw(g, 3, i, shop[i][0] + 4, shop[i][1] - 3);
            FarmCanvas.fonts[1].drawString(g, "" + ANIMAL_PRICES[i], shop[i][0] + 70, shop[i][1] + 17, 3);
        }
        Sprites.draw(g, 0, 0, 0, 0);
        Sprites.draw(g, 1, 0, 0, 0);
        ImageBank font = FarmCanvas.fonts[1];
        font.drawString(g, Settings.get("G13") + " " + money, 10, 20, 6);
        font.drawString(g, Sprites.formatTime(playTime), 170, 20, 6);
        for (int i = 0; i < 4 && config[23 + 2 * i] != -1; i++) {
            FarmCanvas.fonts[2].drawString(g, goalText(i), 230 + i * 80, 20, 6);
        }
        // Only one box shows at a time, in this order of priority.
        if (dialogOpen) {
            String text = "";
            for (int i = 0; i < 4 && config[23 + 2 * i] != -1; i++) {
                text += goalText(i) + "  ";
            }
            box(g, Settings.get("GOALS"), text, 1);
        } else if (menuOpen) {
            box(g, Settings.get("P"), "", 0);
            int[][] rows = Sprites.positions(8, 2, 0, 0);
            for (int i = 0; i < 4; i++) {
                Sprites.draw(g, 7, FarmCanvas.pressedId == i ? 3 : 2, rows[i][0], rows[i][1]);
                font.drawString(g, Settings.get("P" + i), rows[i][0] + 100, rows[i][1] + 16, 3);
            }
        } else if (messageId != -1) {
            box(g, messageText, "", 1);
        } else if (helpShown) {
            box(g, Settings.get("T4"), Settings.get("HELP"), 1);
        } else if (FarmCanvas.minigameIndex != -1) {
            // Only items[0] is ever set, so minigameIndex must be 0 here.
            Minigame trader = (Minigame) items[FarmCanvas.minigameIndex];
            String goods = trader.kind == 2 ? Settings.get("T" + (6 + trader.region)) : Settings.get("G" + (11 + trader.kind));
            box(g, Settings.get("TR"), goods + ": " + trader.price, 2);
        } else if (FarmCanvas.sharePrompt) {
            // step 1 asks; step 2 asks until its own registration starts, then tells how it goes;
            // step 3 tells how the sending goes
            String text = Settings.get("SH" + FarmCanvas.sharePromptStep);
            if (FarmCanvas.sharePromptStep == 3 || FarmCanvas.sharePromptStep == 2 && (Subscriptions.status != 0
                    || FarmCanvas.plots[FarmCanvas.currentPlot].registered)) {
                text = Sprites.statusText();
            }
            box(g, Settings.get("SH"), text, FarmCanvas.sharePromptStep < 3 ? 2 : 1);
        } else if (stage >= 0) {
            String text = Settings.get("LOST");
            if (results != null) {
                text = Settings.get("LEVEL") + " " + results[4] + "  " + Settings.get("TIME") + " "
                        + Sprites.formatTime(results[0]) + "  " + Settings.get("CASH") + " " + results[5] + "  "
                        + Settings.get("COINS") + " " + results[6] + "  " + Settings.get("SCORE") + " " + results[9];
            }
            box(g, Settings.get(results != null ? "WON" : "END"), text, 1);
        }
    }

    /**
     * A box with a title, a text, and no button, OK (1) or No and Yes (2).
     */
    private void box(Graphics g, String title, String text, int buttons) {
        Sprites.drawPanel(g, 400, 240, null, 6, 0);
        FarmCanvas.fonts[0].drawString(g, title, 320, 84, 3);
        Sprites.drawText(g, text, 1, 320, 110, 17, 360, 2);
        int[][] b = Sprites.positions(8, 1, 0, 0);
        int pressed = FarmCanvas.pressedId;
        String[] labels = {"T115", "T114", "T5"};
        int[] ids = {201, 200, 201};
        for (int i = 0; i < 3; i++) {
            // Two buttons draw slots 0 and 1 (Yes, No); one button draws slot 2 (OK).
            if (buttons == 2 ? i < 2 : buttons == 1 && i == 2) {
                Sprites.draw(g, 7, pressed == ids[i] ? 1 : 0, b[i][0], b[i][1]);
                FarmCanvas.fonts[1].drawString(g, Settings.get(labels[i]), b[i][0] + 50, b[i][1] + 17, 3);
            }
        }
    }
}
