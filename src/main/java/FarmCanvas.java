/*
 * Runs the game's front end on one background thread: run() first reads the settings table to set
 * up soft keys, sounds, fonts, feature flags and the splash, then loops about every 100 ms,
 * repainting, applying queued screen-size changes, and turning the touch points stored by
 * pointerPressed and pointerReleased into handlePointer and handleTapRelease calls. A press only
 * records pressedId (or pressedNode, or hoveredKey), and the action runs on release, so both
 * handlers must agree on those ids. paintGame and the two touch handlers branch first on viewMode
 * (1 a running Session, 3 the farm map, 4 the upgrade screen, 0, 5, 6 and 7 the menu screens) and
 * then on screenMode. Each profile's progress lives in static arrays that saveProgress and
 * loadProgress write and read in one fixed order to that profile's record store, while saveFarm
 * keeps the profile list in its own store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class FarmCanvas extends BaseCanvas implements Runnable, CommandListener {
    public boolean resumePending = false;
    private static boolean hidden = false;
    private static int resumeDelay = 0;
    public static boolean musicLooping = false;
    private static boolean commandsSwapped = false;
    private static Command leftCommand = null;
    private static Command rightCommand = null;
    public TextBox numberInput = null;
    private Command okCommand = null;
    private Command cancelCommand = null;
    /**
     * Written by commandAction on the UI event thread and polled by askFriendNumber on the game
     * thread, hence volatile: 0 while waiting, 1 after OK with non-empty text, 2 after cancel.
     */
    private volatile int inputResult = 0;
    private String enteredText = null;
    private static String[] menuLabels;
    private static int[] menuIds;
    private static boolean firstInit = true;
    public static boolean overlayActive = false;
    /**
     * Chooses which panel screen 3 shows while overlayActive is set; handleTapRelease switches on
     * it to decide where back (101) and next (9101) lead, and -1 means none.
     */
    public static int overlayId = -1;
    public static boolean sharePrompt = false;
    /**
     * Step of the post-match share prompt: 1 asks whether to share, 2 and 3 follow Subscriptions
     * calls; -1 when no prompt is open.
     */
    public static int sharePromptStep = -1;
    public static Image knobImage = null;
    private static Image noFlipImage = null;
    public static int orientation = 0;
    public static boolean flipped = false;
    /**
     * A new screen size waiting to be applied; the run loop acts only when both this and
     * pendingHeight are not -1, then resets both and calls initialize.
     */
    public static int pendingWidth = -1;
    public static int pendingHeight = -1;
    private gameMIDlet midlet;
    /**
     * The run loop keeps going only while the running thread is this one, so setting it to null on
     * exit ends the loop and leads to destroyApp.
     */
    private volatile Thread gameThread = null;
    public Session session;
    private static Random random = new Random(System.currentTimeMillis());
    public static boolean standardFont = true;
    public static ImageBank[] fonts = new ImageBank[5];
    public static SoundPlayer sound;
    public static int[] spriteIds;
    /**
     * One flag per world-map region (18): 1 once the region's unlock animation has finished and
     * been saved.
     */
    public static byte[] progress;
    private long hintTimer;
    public static int languageCount;
    /**
     * Cached {required level, upgrade index} pairs for the selected farm node, built from its
     * plotConfig row on first draw and cleared whenever the selection changes.
     */
    private int[][] requirements;
    /**
     * -1 right after a node is selected (so drawRequirements restarts the hint timer), then 1 if
     * every requirement is met and 0 if any is not.
     */
    private int requirementsMet;
    private int popupLines = -1;
    private static boolean gameStarted;
    /**
     * Set only while the critter shows its tappable frame; it uses the same encoding as
     * critterSlot, side * 2 + lane plus 100 for the bonus critter.
     */
    private int critterHit = -1;
    /**
     * -1 when no critter is out; otherwise side * 2 + lane (0 to 5), plus 100 for the bonus
     * critter that pays 100 coins instead of 10.
     */
    private int critterSlot = -1;
    public static int keyboardSprite = 0;
    public static int profileSprite = 0;
    private int panelLeft;
    private int panelTop;
    public static boolean hasVibra = false;
    public static int[] counters;
    public static int gameTrack;
    public static int minigameIndex;
    private int[] scrollArrows;
    public static boolean optionEnabled = false;
    private static int splashCount = 0;
    private static int frameDelay = 10;
    private static Image[] splash = new Image[4];
    private static int[] splashColors = new int[4];
    private static Image splashLockImage = null;
    private static boolean exitRequested = false;
    /**
     * Loan amounts for shop slots 4, 5 and 6, indexed by slot - 4.
     */
    private static int[] loanAmounts = {500, 700, 1000};
    /**
     * One bounce cycle over 8 ticks, doubled in wobbleOffset to give offsets of 0 to 8 pixels.
     */
    private static int[] wobbleTable = {0, 1, 2, 3, 4, 3, 2, 1};
    /**
     * Map node played last; drawFarm blinks it by alternating frames on odd and even ticks until
     * another action clears it to -1.
     */
    private static int lastPlayedPlot = -1;
    private static boolean running;
    private static boolean startRequested = false;
    /**
     * Id of the element currently pressed, -1 for none. Ranges used here include 0 to 99 for
     * sprite hits, 100 + node for farm nodes, 101 back, 150 + index for languages, 200 cancel, 201
     * confirm, 300 popup close, 1150 + index for profile menu entries, 7101 and 8101 for paging
     * and 9101 next.
     */
    public static int pressedId = -1;
    public static int releasedId = -1;
    public static boolean languageListOpen = false;
    private static boolean profileMenuOpen = false;
    private static int splashEnd = -1;
    private static int popupId = -1;
    /**
     * Left edge of the scrolling banner on the main menu; it moves bannerSpeed pixels per frame
     * and wraps back to -150 once past the right edge.
     */
    private static int bannerX = -150;
    private static int bannerSpeed = 2;
    private int[] blockedRequirement;
    private int selectedPlot;
    /**
     * Per-profile settings: [0] music on, [1] vibration on, [2] language index (-1 until chosen),
     * [3] an option toggled on the options screen unless it is -1.
     */
    public static byte[] saveBytes;
    private static int[][] plotPositions;
    private static int[][] fieldPositions;
    private static int[][] arrowPositions;
    public static byte[] shopStates;
    /**
     * Shop slot shown in screen 6, cycled 0 to 6 with wrap-around by the arrow buttons.
     */
    public static int currentSlot;
    public static boolean vipEnabled;
    public static byte[] itemState;
    public static int viewOffsetX;
    private static int viewOffsetY;
    public static int layoutState;
    /**
     * {chosen loan slot - 4 or -1, loan amount, active flag}, set by buyItem and toggled by
     * toggleItem.
     */
    public static int[] loanState;
    private int[][] languageRects;
    private int[][] profileMenuRects;
    /**
     * Player profiles; each has a name, avatar, score, play time, registration flag and the record
     * store name that saveProgress writes to. currentPlot indexes this array.
     */
    public static Plot[] plots;
    public static int currentPlot;
    public static int screenMode;
    public static boolean mapMode;
    public static int[][] hintAnchors;
    private int[] upgradeStates;
    /**
     * FIFO of map animations, each an int[10]: [0] type (0 blink, 1 fly to region, 2 floating
     * reward text), [1] started flag, the rest used per type as set in queueEvent.
     */
    private int[][] popupQueue;
    private int popupQueueSize;
    /**
     * Per map node (48): 0 still closed, otherwise the best result value a session returned for
     * it, with 3 set by unlockAll.
     */
    public static byte[] plotStates;
    private static int[] scores;
    private int[] confirmRect;
    private int[] cancelRect;
    public static int[] bannerRect;
    public static int[] backRect;
    private static int[] nextRect;
    private int toolbarHomeY;
    private int toolbarY;
    private int timerHomeY;
    private int timerY;
    private int panelTargetY;
    private int panelY;
    private int slideSpeed;
    /**
     * Copy of the plotConfig row used for the current match, with its first six entries shuffled;
     * kept across matches so a restart replays the same order.
     */
    private static int[] plotOrder;
    private static int selectedRegion;
    private static int[] pressPoint;
    private static int[] releasePoint;
    public static Image[] icons;
    private int[] closeRect;
    private long pressTime;
    private int[] tapPattern;
    private int currentTapIdx;
    private static boolean cheatEnabled;
    public static byte[][] upgrades;
    /**
     * Map node that reveals each of the first six upgrades: once computeStates sees that node
     * visible it copies the upgrade's maximum level into its visibility column.
     */
    private static final int[] upgradePositions;
    private static int[][] mapTiles;
    private static int[][] shopPositions;
    private int scrollStep;
    private int[] nodeStates;
    public Image mapCache;
    public static int viewTick;
    private int toolbarTimer;
    private int scrollDirection;
    private static byte[] gameSave;
    /**
     * First map-sprite frame for each of the 12 fields; drawMap adds the field's level (0 to 2) to
     * it.
     */
    private static final int[] slotOffsets;
    private static int[] tierFrames;
    public static byte[] hintsShown;
    public static int[] screenCounters;
    private static int savedX;
    private static int savedY;
    public static String[] menuTexts;
    private static int[] menuActions;
    public static boolean layoutDone;
    /**
     * The four map nodes belonging to each of the 12 fields that drawMap draws as terrain.
     */
    private static int[][] fieldNodes;
    /**
     * Neighbour lists for the 48 map nodes; a closed neighbour of an open node becomes openable in
     * computeStates.
     */
    private static int[][] neighborIds;
    public static int coins;
    private static int cash;
    /**
     * One row of 31 ints per map node. Entries 12 to 17 are the levels of upgrades 0 to 5 a node
     * needs before it can be played, and enterPlot copies the row into plotOrder, shuffling
     * entries 0 to 5.
     */
    private static int[][] plotConfig;
    /**
     * Cost of the next level of each upgrade, indexed by its current level; each row has as many
     * entries as the upgrade's maximum level in resetProgress (5, 4 or 3).
     */
    private static int[][] upgradeCosts;
    /**
     * Frame sequence of one critter appearance; only frame 5 can be tapped, so the six repeated 5s
     * set how long it stays fully out.
     */
    private int[] critterFrames;
    private int[] critterSideY;
    private int[] critterBottomX;
    private int critterFrame;
    private int critterReward;
    private static int[] moveOffsets;
    /**
     * Rows of {x, y, width, height, type, profile index or -1} for the profile screen, so the same
     * rows serve as hit rectangles and draw positions.
     */
    private int[][] menuNodes;
    private int menuNodeCount;
    public static int pressedNode;
    public static boolean editingName;
    private int deletePending;
    private int avatarId;
    private static int[][] keyPositions;
    private String editedName;
    private int editedProfile;
    private int hoveredKey;
    private static String[] soundPaths;
    private static int[] soundModes;
    private int[] purchaseLog;
    private int purchaseCount;
    private int[] lastPath;
    public static int currentMusic;
    /**
     * Bytes of a system property name that parseServerInfo passes to System.getProperty.
     */
    private static byte[] smscPropertyKey;

    static {
        // Defaults before any profile is loaded: music and vibration off, language -1 so
        // initialize detects it from the locale, and the last option disabled.
        saveBytes = new byte[]{0, 0, -1, -1};
        selectedRegion = -1;
        pressPoint = null;
        releasePoint = null;
        icons = new Image[10];
        cheatEnabled = false;
        // Each row is {current level, maximum level, visibility}; a visibility of 0 hides the
        // upgrade from the shop. resetProgress and loadProgress replace these rows.
        upgrades = new byte[10][3];
        upgradePositions = new int[]{2, 3, 7, 24, 34, 37};
        mapTiles = null;
        shopPositions = null;
        viewTick = 0;
        slotOffsets = new int[]{0, 3, 6, 0, 3, 6, 3, 0, 6, 0, 0, 9};
        tierFrames = new int[]{0, 1, 2, 3, 4, 4};
        // Each field is drawn once at least two of its four nodes are open, so fields fill in as
        // neighbouring nodes are won.
        fieldNodes = new int[][]{{1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10, 11, 12}, {6, 14, 15, 16}, {16, 17, 36, 37},
                {19, 25, 29, 30}, {25, 29, 24, 23}, {23, 22, 21, 20}, {32, 33, 34, 35}, {35, 38, 39, 40},
                {26, 45, 40, 44}, {42, 43, 46, 47}};
        // Adjacency lists for the 48 map nodes, indexed by node; a node listed here must also list
        // this node back for unlocking to spread both ways.
        neighborIds = new int[][]{{1}, {0, 2}, {1, 3}, {2, 4}, {3, 5}, {4, 6}, {5, 7, 13}, {6, 8}, {7}, {3, 10}, {9, 11},
                {10, 12}, {11}, {6, 14, 9}, {13, 15}, {14, 16}, {15, 17}, {16, 18}, {17, 19}, {18, 25}, {21}, {20, 22},
                {21, 23, 26}, {22, 24}, {23, 25}, {19, 24, 29}, {22, 27}, {26, 28}, {27, 31}, {25, 30}, {29}, {28, 32},
                {31, 33}, {32, 34, 36}, {33, 35}, {34}, {31, 37, 38}, {36}, {35, 39}, {38, 40}, {39, 41, 44}, {40, 42},
                {41, 43}, {42, 46}, {40, 45}, {44}, {43, 47}, {46}};
        coins = 0;
        cash = 0;
        // Rows are indexed by map node; computeStates and drawRequirements read only entries 12 to
        // 17, and the whole row goes to Session through plotOrder.
        plotConfig = new int[][]{{-1, -1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 170, 0, 0, 0, 0, 0, 0, 30, 60, 20, 120, 10, 6, 4, -1,
                0, -1, 0, -1, 0},
                {-1, -1, -1, -1, -1, -1, 2, 0, 0, 0, 0, 190, 0, 0, 0, 0, 0, 0, 70, 180, 30, 240, 10, 6, 10, 10, 5, -1,
                0, -1, 0},
                {-1, 0, -1, -1, -1, -1, 3, 0, 0, 0, 0, 190, 1, 0, 0, 0, 0, 0, 100, 180, 50, 240, 30, 0, 4, 13, 300, -1,
                0, -1, 0},
                {-1, -1, -1, 10, -1, -1, 1, 0, 0, 0, 0, 290, 2, 0, 0, 0, 0, 0, 150, 210, 50, 300, 20, 0, 10, 10, 2, 13,
                500, -1, 0},
                {-1, 20, -1, 1, -1, -1, 2, 0, 0, 0, 0, 190, 0, 1, 0, 0, 0, 0, 170, 150, 130, 240, 30, 1, 3, 10, 6, -1,
                0, -1, 0},
                {-1, 10, -1, 0, -1, 11, 1, 0, 0, 0, 0, 240, 0, 2, 0, 0, 0, 0, 250, 270, 150, 330, 50, 0, 15, 1, 12, 10,
                5, -1, 0},
                {-1, 20, -1, -1, 21, -1, 3, 0, 0, 0, 0, 290, 3, 3, 0, 0, 0, 0, 350, 240, 150, 340, 50, 6, 30, 0, 10, 11,
                1, -1, 0},
                {-1, 0, -1, 1, -1, -1, 0, 1, 0, 0, 1, 20, 3, 3, 0, 0, 0, 0, 175, 170, 75, 240, 25, 1, 2, 10, 7, -1, 0,
                -1, 0},
                {21, 0, -1, 1, 20, -1, 0, 0, 0, 0, 1, 220, 3, 3, 0, 0, 0, 0, 175, 150, 75, 240, 25, 11, 1, -1, 0, -1, 0,
                -1, 0},
                {-1, 0, -1, 0, -1, -1, 6, 0, 0, 0, 0, 40, 2, 0, 0, 0, 0, 0, 50, 180, 50, 270, 25, 6, 20, 0, 5, 10, 8,
                -1, 0},
                {0, -1, -1, -1, 0, -1, 0, 0, 0, 0, 0, 320, 2, 0, 0, 0, 0, 0, 50, 180, 50, 300, 25, 10, 5, 0, 10, -1, 0,
                -1, 0},
                {-1, 0, 1, -1, -1, 22, 15, 0, 0, 0, 0, 20, 1, 1, 2, 0, 0, 0, 425, 120, 75, 180, 25, 11, 1, 2, 1, -1, 0,
                -1, 0},
                {-1, 40, 31, -1, -1, 12, 0, 0, 0, 0, 1, 1000, 4, 3, 2, 0, 0, 0, 425, 225, 75, 300, 25, 10, 10, 1, 10, 2,
                10, 7, 10},
                {30, 31, 2, -1, -1, -1, 2, 1, 0, 0, 0, 190, 0, 0, 1, 0, 0, 0, 450, 290, 150, 420, 50, 1, 10, 2, 4, 13,
                2100, -1, 0},
                {30, 31, 12, -1, -1, -1, 0, 1, 0, 0, 0, 190, 0, 4, 0, 0, 0, 0, 500, 255, 200, 420, 100, 10, 3, 1, 15,
                13, 2000, -1, 0},
                {30, 41, -1, -1, -1, -1, 1, 0, 0, 0, 0, 190, 4, 0, 0, 0, 0, 0, 600, 190, 200, 300, 50, 0, 20, 1, 20, 10,
                5, -1, 0},
                {40, 41, 12, -1, -1, -1, 0, 1, 0, 0, 0, 190, 0, 0, 2, 0, 0, 0, 750, 380, 150, 450, 50, 7, 10, 2, 20, 13,
                3100, -1, 0},
                {40, 41, 12, -1, -1, -1, 4, 0, 0, 0, 0, 190, 5, 5, 0, 0, 0, 0, 850, 310, 150, 420, 50, 0, 30, 1, 40, 11,
                3, -1, 0},
                {10, 10, 21, 12, 12, -1, 0, 1, 0, 0, 0, 190, 0, 0, 0, 0, 0, 0, 950, 210, 150, 300, 50, 1, 10, 2, 8, 11,
                2, -1, 0},
                {40, 0, 51, 1, 22, -1, 0, 1, 0, 0, 0, 190, 0, 0, 3, 0, 0, 0, 1050, 420, 150, 540, 50, 1, 30, 2, 30, 10,
                5, -1, 0},
                {22, 13, -1, -1, -1, -1, 0, 0, 0, 1, 1, 30000, 0, 0, 4, 0, 0, 0, 6500, 190, 1000, 240, 500, 3, 20, 11,
                4, 12, 3, -1, 0},
                {2, 3, -1, -1, -1, -1, 7, 7, 0, 0, 0, 4250, 0, 0, 4, 0, 0, 0, 6500, 170, 1000, 230, 500, 8, 1, -1, 0,
                -1, 0, -1, 0},
                {32, 3, 13, -1, -1, -1, 0, 0, 0, 1, 1, 1050, 0, 0, 4, 0, 0, 0, 1200, 390, 500, 480, 100, 2, 30, 11, 4,
                13, 10000, -1, 0},
                {2, 3, 3, -1, -1, -1, 0, 0, 1, 0, 0, 100, 0, 0, 0, 0, 0, 0, 1100, 290, 500, 480, 100, 2, 12, 3, 6, 11,
                3, -1, 0},
                {40, 41, 42, 3, -1, -1, 0, 2, 0, 0, 0, 190, 0, 0, 0, 1, 0, 0, 1250, 310, 250, 480, 50, 1, 10, 3, 3, 11,
                3, -1, 0},
                {22, 32, 21, 31, 20, 30, 0, 0, 1, 0, 0, 210, 0, 0, 0, 0, 0, 0, 1150, 240, 150, 360, 50, 7, 30, 8, 5, -1,
                0, -1, 0},
                {50, 50, 51, 51, 42, 3, 10, 0, 0, 0, 0, 100, 0, 0, 5, 0, 0, 0, 1300, 310, 500, 440, 100, 1, 20, 3, 2,
                11, 1, -1, 0},
                {42, 42, 3, -1, -1, -1, 0, 0, 1, 0, 0, 190, 0, 0, 0, 2, 0, 0, 1350, 340, 550, 480, 50, 3, 15, 8, 2, 13,
                8000, -1, 0},
                {52, 13, 3, 52, -1, -1, 0, 1, 0, 0, 0, 190, 0, 0, 0, 0, 0, 0, 1400, 300, 600, 540, 100, 2, 15, 3, 10,
                11, 2, 13, 10000},
                {20, 21, 32, 13, -1, -1, 0, 0, 0, 3, 0, 350, 0, 0, 0, 1, 0, 0, 550, 230, 250, 320, 50, 1, 8, 2, 2, 3, 1,
                -1, 0},
                {2, 2, 13, -1, -1, -1, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0, 0, 550, 250, 250, 380, 50, 2, 15, 3, 5, -1, 0,
                -1, 0},
                {20, 21, 52, 2, 23, -1, 0, 5, 0, 1, 0, 50, 0, 0, 0, 0, 0, 0, 1500, 310, 600, 460, 100, 3, 30, 12, 2, -1,
                0, -1, 0},
                {50, 51, 52, 52, 33, -1, 7, 3, 0, 0, 1, 0, 0, 0, 0, 4, 0, 0, 13000, 300, 2000, 420, 1000, 11, 5, 3, 40,
                13, 20000, -1, 0},
                {52, 2, 3, -1, -1, -1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 5, 0, 0, 14000, 580, 2000, 640, 1000, 3, 35, 8, 3, 13,
                20000, -1, 0},
                {52, 53, 4, -1, -1, -1, 0, 2, 0, 0, 1, 5000, 0, 0, 0, 0, 1, 0, 15000, 260, 2000, 360, 1000, 3, 50, 11,
                5, 4, 1, -1, 0},
                {52, 42, 53, 43, 14, -1, 7, 0, 1, 1, 1, 200, 0, 0, 0, 0, 2, 0, 15000, 340, 3000, 660, 1000, 8, 20, 4,
                12, 11, 5, -1, 0},
                {4, -1, -1, -1, -1, -1, 0, 5, 3, 0, 0, 10000, 0, 0, 0, 0, 1, 0, 8000, 45, 1500, 60, 500, 4, 1, -1, 0,
                -1, 0, -1, 0},
                {30, 31, 32, 33, 14, 5, 5, 4, 2, 2, 2, 50, 0, 0, 0, 0, 0, 1, 8000, 240, 1500, 360, 500, 5, 1, -1, 0, -1,
                0, -1, 0},
                {42, 53, 24, 4, 5, -1, 0, 3, 0, 0, 0, 450, 0, 0, 0, 0, 0, 1, 16000, 390, 3000, 540, 1000, 4, 8, 5, 1,
                -1, 0, -1, 0},
                {24, 15, -1, -1, -1, -1, 0, 0, 4, 0, 1, 0, 0, 0, 0, 0, 3, 2, 17000, 300, 3000, 420, 1000, 4, 30, 5, 15,
                -1, 0, -1, 0},
                {52, 53, 34, 25, -1, -1, 0, 10, 0, 0, 0, 2000, 0, 0, 0, 0, 4, 0, 17000, 360, 4000, 420, 1000, 12, 1, 4,
                15, 5, 10, -1, 0},
                {52, 53, 44, 25, -1, -1, 6, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 3, 17000, 360, 5000, 480, 1000, 4, 20, 5, 30,
                11, 4, 12, 3},
                {50, 51, 52, 53, 44, 35, 0, 0, 1, 1, 1, 11000, 0, 0, 0, 0, 5, 4, 18000, 340, 5000, 420, 0, 1, 30, 3, 20,
                5, 32, -1, 0},
                {50, 51, 52, 53, 54, 45, 1, 1, 1, 1, 1, 100, 0, 0, 0, 0, 0, 5, 18000, 400, 6000, 540, 1000, 4, 20, 5,
                40, 11, 5, 12, 5},
                {0, 1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 100000, 0, 0, 0, 0, 0, 1, 9000, 490, 3000, 640, 500, 1, 20, 3, 20, 5,
                10, 13, 120000},
                {30, 31, 32, 33, 14, 5, 5, 4, 2, 2, 2, 0, 0, 0, 0, 0, 0, 1, 9000, 220, 3000, 420, 500, 5, 1, -1, 0, -1,
                0, -1, 0},
                {0, 1, 12, 33, 34, 45, 0, 0, 0, 0, 3, 20000, 0, 0, 0, 0, 0, 5, 20000, 570, 10000, 740, 5000, 1, 50, 3,
                50, 5, 15, 13, 100000},
                {0, 1, 2, 3, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 25000, 2400, 15000, 2700, 5000, 10, 5, 11, 5, 12,
                2, 5, 40}};
        // Rows 0 to 5 have five levels, rows 6 to 9 three or four, matching the maximums set in
        // resetProgress; paintGame reads the entry at the current level to price the next one.
        upgradeCosts = new int[][]{{100, 120, 130, 140, 150}, {120, 130, 140, 150, 160}, {1000, 1200, 1300, 1400, 1500},
                {1200, 1300, 1400, 1500, 1600}, {10000, 12000, 13000, 14000, 15000},
                {12000, 13000, 14000, 15000, 16000}, {200, 400, 800, 8000}, {150, 300, 2000, 1000}, {100, 500, 5000},
                {100, 500, 2000, 15000}};
        // Vertical bob over 8 ticks for the selected profile icon, from -4 to +4 pixels.
        moveOffsets = new int[]{0, 2, 4, 2, 0, -2, -4, -2};
        pressedNode = -1;
        editingName = false;
        currentMusic = -1;
        smscPropertyKey = new byte[]{119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115, 115, 97, 103, 105, 110,
                103, 46, 115, 109, 115, 46, 115, 109, 115, 99};
    }

    /**
     * Handles commands both for the phone-number box and for the canvas. On the box, OK with blank
     * text leaves inputResult at 0, so askFriendNumber keeps waiting; on the canvas, the two
     * soft-key commands are turned into keyPressed calls with the configured key codes.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == numberInput) {
            if (command == okCommand) {
                enteredText = numberInput.getString().trim();
                if (enteredText.length() > 0) {
                    inputResult = 1;
                    return;
                }
            } else if (command == cancelCommand) {
                enteredText = null;
                inputResult = 2;
                return;
            }
        } else {
            if (command == leftCommand) {
                keyPressed(leftSoftKey);
                return;
            }
            if (command == rightCommand) {
                keyPressed(rightSoftKey);
            }
        }
    }

    /**
     * Starts the game thread at once; run() does its one-time setup only when viewMode is 2, and
     * the measured size is replaced again once initialize runs.
     */
    public FarmCanvas(gameMIDlet midlet) {
        scrollArrows = new int[4];
        selectedPlot = -1;
        upgradeStates = null;
        pressTime = -1L;
        // short (0) and long (1) taps on the toolbar that unlock the cheat
        tapPattern = new int[]{0, 0, 0, 1, 1, 1, 0, 0, 0};
        currentTapIdx = 0;
        nodeStates = null;
        toolbarTimer = 0;
        scrollDirection = -1;
        critterFrames = new int[]{1, 2, 3, 4, 5, 5, 5, 5, 5, 5, 6, 7, 8};
        critterSideY = new int[]{70, 210};
        critterBottomX = new int[]{190, 410};
        critterFrame = 0;
        critterReward = -1;
        deletePending = -1;
        editedName = "";
        hoveredKey = -1;
        purchaseLog = new int[10];
        lastPath = new int[2];
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Runs only once, guarded by firstInit, and fills the language tables, menu layouts and
     * profile data in order; later calls from a resize return immediately.
     */
    private void initialize() {
        if (!firstInit) {
            return;
        }
        firstInit = false;
        try {
            knobImage = Image.createImage(Resources.basePath + "/knopi.png");
            Thread.sleep(50L);
        } catch (Throwable e) {
        }
        try {
            screenWidth = getWidth();
            screenHeight = getHeight();
            layoutState = 0;
            layoutDone = false;
            // Graphics are laid out for a 640 by 360 area; for a 480 by 400 screen this gives
            // viewOffsetX (640 - 480) / 2 = 80 and viewOffsetY (400 - 360) / 2 = 20, used to map
            // touches and anchors between screen and design coordinates.
            viewOffsetX = 640 - screenWidth >> 1;
            viewOffsetY = screenHeight - 360 >> 1;
            System.gc();
            sleep(10L);
            Sprites.init();
            Plot.loadAll();
            // Loads the current profile's record, which sets saveBytes, so the language and sound
            // choices below come from that profile.
            loadProgress();
            String suffix;
            String mpSuffix = midlet.getAppProperty("HC-MP-suffix");
            if (mpSuffix != null) {
                suffix = " " + mpSuffix;
            } else {
                suffix = "";
            }
            // Picks the VIP SMS number, message and price for the device's message centre; an
            // empty number afterwards turns vipEnabled off.
            updateSmsFields("VIP_SMS_NUM", "VIP_SMS_MSG", "VIP_SMS_PR", suffix);
            if (Settings.smsEnabled && Settings.get("VIP_SMS_NUM", "").length() > 0) {
                vipEnabled = true;
            } else {
                vipEnabled = false;
            }

            String list = Settings.get("LANGUAGES");
            // A value equal to its own key is treated here as an absent entry, so without a
            // language list there is one language and the default table loads.
            if (list.equals("LANGUAGES")) {
                languageCount = 1;
                if (saveBytes[2] == -1) {
                    saveBytes[2] = 0;
                }
                applyLanguage(-1);
            } else {
                Settings.langCodes = Settings.split(list, ',');
                languageCount = Settings.langCodes.length;
                Settings.langNames = new String[languageCount];
                Settings.langIds = new int[languageCount];
                for (int i = 0; i < languageCount; i++) {
                    Settings.langNames[i] = Settings.get("LANG_" + Settings.langCodes[i]);
                    Settings.langIds[i] = Settings.getInt("ILANG_" + Settings.langCodes[i], 0);
                }

                // No language saved yet: match the first two letters of the locale (default en)
                // against the language codes, falling back to index 0 when none match.
                if (saveBytes[2] == -1) {
                    String locale = midlet.getAppProperty("MobiLeap-Locale");
                    if (locale == null) {
                        try {
                            locale = System.getProperty("microedition.locale");
                        } catch (Exception e) {
                        }
                    }

                    String lang = "en";
                    if (locale != null) {
                        lang = locale.substring(0, 2).toLowerCase();
                    }

                    for (int i = 0; i < languageCount; i++) {
                        if (Settings.langCodes[i].equals(lang)) {
                            saveBytes[2] = (byte) i;
                            break;
                        }
                    }

                    if (saveBytes[2] == -1) {
                        saveBytes[2] = 0;
                    }
                }

                applyLanguage(saveBytes[2]);
            }
            SoundPlayer.musicOn = saveBytes[0] == 1;
            SoundPlayer.vibraOn = saveBytes[1] == 1;
            gameStarted = true;
        } catch (Exception e) {
        }
        // Language id 9 uses a nonstandard font, so text areas are made 10 pixels narrower.
        if (Settings.getInt("ILANG", 0) == 9) {
            Resources.textWidth -= 10;
        }
        popupQueue = new int[10][];
        popupQueueSize = 0;
        currentSlot = 0;
        minigameIndex = -1;
        screenCounters = new int[5];
        bannerRect = new int[]{bannerX, 10, 142, 30};
        backRect = new int[]{screenWidth - 50, screenHeight - 50, 50, 50};
        nextRect = new int[]{0, screenHeight - 50, 50, 50};
        panelLeft = screenWidth - 540 >> 1;
        panelTop = screenHeight - 235;
        // Seven main menu entries, less one each when friends or online features are off; above
        // five the menu scrolls three entries at a time.
        int menuCount = 7;
        if (!Settings.friendsEnabled) {
            menuCount--;
        }
        if (!Settings.onlineEnabled) {
            menuCount--;
        }
        if (menuCount > 5) {
            // too many entries for one screen: the main menu scrolls
            Settings.scrollMenu = true;
            menuTexts = new String[menuCount];
            // Each entry's action id is what handleTapRelease switches on for the scrolling menu:
            // 0 play, 2 world map, 3 options, 4 screen 3, 5 friends, 6 exit, 7 online top list.
            menuActions = new int[menuCount];
            int idx = 0;
            menuTexts[idx] = "T0";
            menuActions[idx++] = 0;
            menuTexts[idx] = "T3";
            menuActions[idx++] = 2;
            if (Settings.onlineEnabled) {
                menuTexts[idx] = "M8";
                menuActions[idx++] = 7;
            }
            menuTexts[idx] = "T2";
            menuActions[idx++] = 3;
            menuTexts[idx] = "T4";
            menuActions[idx++] = 4;
            if (Settings.friendsEnabled) {
                menuTexts[idx] = "M7";
                menuActions[idx++] = 5;
            }
            menuTexts[idx] = "T1";
            menuActions[idx] = 6;
            Settings.menuScroll = 0;
        }
        // Profile menu entries for online mode: registration always, online profile only in mode
        // 2, score sending only when online is enabled, and a closing entry; the ids drive the
        // switch in handleTapRelease.
        if (Settings.onlineMode > 0) {
            int count = 4;
            if (Settings.onlineMode == 1) {
                count--;
            }
            if (!Settings.onlineEnabled) {
                count--;
            }
            menuLabels = new String[count];
            menuIds = new int[count];
            int idx = 0;
            menuLabels[idx] = "REGI";
            menuIds[idx++] = 0;
            if (Settings.onlineMode == 2) {
                menuLabels[idx] = "ONPROF";
                menuIds[idx++] = 1;
            }
            if (Settings.onlineEnabled) {
                menuLabels[idx] = "SENDSCR";
                menuIds[idx++] = 2;
            }
            menuLabels[idx] = "T1";
            menuIds[idx] = 3;
        }
    }

    /**
     * Advances the five counters one after another until each reaches 4: the first zero counter
     * becomes 1 and stops the pass, while every earlier counter below 4 gains one. From {4, 2, 0,
     * 0, 0} one call gives {4, 3, 1, 0, 0}.
     */
    private static void tickCounters() {
        for (int i = 0; i < screenCounters.length; i++) {
            if (screenCounters[i] == 0) {
                screenCounters[i]++;
                return;
            }
            if (screenCounters[i] < 4) {
                screenCounters[i]++;
            }
        }
    }

    /**
     * Stores the running session's state in gameSave and writes it with the profile, so the farm
     * can offer to resume it later.
     */
    public final void saveSession() {
        if (session != null) {
            gameSave = session.saveState();
            saveProgress();
        }
    }

    /**
     * Loads text table t0 for the given language (-1 loads the default) and patches the texts
     * built at runtime: the version string, the VIP text with its price in place of %pp%, the font
     * choice for language 9, and the lock time.
     */
    private static void applyLanguage(int idx) {
        try {
            String table = "t0";
            if (idx == -1) {
                Settings.loadTable(table, true);
            } else {
                Settings.loadTable(table, idx, true);
            }
            Settings.put("T152", Settings.get("T152") + " " + gameMIDlet.version + " (" + Settings.get("provID") + ")");

            if (vipEnabled) {
                String vipText = Settings.get("VIP");
                int priceIdx = vipText.indexOf("%pp%");
                if (priceIdx != -1) {
                    vipText = vipText.substring(0, priceIdx) + Settings.get("VIP_SMS_PR")
                            + vipText.substring(priceIdx + "%pp%".length());
                }
                Settings.put("T119", vipText);
            }
            standardFont = Settings.getInt("ILANG", 0) != 9;
            // When LEN_TEXT is present, Session.lockTime becomes the current time; a positive lock
            // time makes back and next on screen 3 erase all record stores, open the DDMGU link
            // and exit.
            if (!Settings.get("LEN_TEXT").equals("LEN_TEXT")) {
                Session.lockTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
        }
    }

    // Cheat: opens every plot and region and grants money
    private void unlockAll() {
        // State 3 opens all 48 map nodes and every region is flagged as shown; clearing hintsShown
        // lets every hint appear again.
        for (int i = 0; i < 48; i++) {
            plotStates[i] = 3;
        }
        for (int i = 0; i < 18; i++) {
            progress[i] = 1;
        }
        for (int i = 0; i < hintsShown.length; i++) {
            hintsShown[i] = 0;
        }
        cash = 200002;
        // The cached map image and upgrade states depend on plotStates, so both are dropped before
        // the view is rebuilt.
        mapCache = null;
        resetView(false);
        upgradeStates = null;
    }

    /**
     * Defaults for a new profile. Shop slots 0, 2 and 4 start buyable (1), the others are offered
     * only after their pair is bought; upgrades start at level 0, the first six hidden until their
     * map node is visible.
     */
    public static void resetProgress() {
        plotStates = new byte[48];
        scores = new int[48];
        shopStates = new byte[]{1, 0, 1, 0, 1, 0, 0};
        itemState = new byte[7];
        loanState = new int[]{-1, 0, 0};
        upgrades = new byte[][]{{0, 5, 0}, {0, 5, 0}, {0, 5, 0}, {0, 5, 0}, {0, 5, 0}, {0, 5, 0}, {0, 4, 4}, {0, 4, 4},
                {0, 3, 3}, {0, 4, 4}};
        progress = new byte[18];
        hintsShown = new byte[32];
        coins = 0;
        cash = 0;
        cheatEnabled = false;
        gameSave = null;
        counters = new int[10];
    }

    /**
     * Loads the graphics for a menu screen and sets screenMode. Mode 7 starts the splash, lasting
     * splashCount * frameDelay ticks (3 images give 30 ticks, about 3 s at the 100 ms frame rate),
     * 10 rebuilds the profile list, and 99 loads the main menu graphics but shows screen 3,
     * stopping sound.
     */
    public final void setScreen(int mode) {
        if (mode == 4) {
            Sprites.loadScreen(Resources.basePath + "/m.n", 5);
        } else if (mode == 6) {
            Sprites.loadScreen(Resources.basePath + "/m.n", 6);
        } else if (mode == 1) {
            Sprites.loadScreen(Resources.basePath + "/m.n", 7);
        } else if (mode == 7) {
            viewMode = 0;
            loadSplash();
            splashEnd = splashCount * frameDelay;
        } else if (mode == 0) {
            Sprites.loadScreen(Resources.basePath + "/m.n", 0);
            playSound(0, true);
        }
        screenMode = mode;
        if (mode == 0) {
            screenCounters = new int[5];
        }
        if (screenMode == 10) {
            viewMode = 0;
            rebuildMenu();
        }
        if (mode == 99) {
            Sprites.loadScreen(Resources.basePath + "/m.n", 0);
            sound.stop();
            screenMode = 3;
            if (Settings.getInt("ILANG", 0) == 9) {
                overlayActive = true;
                overlayId = 13;
            }
        }
        System.gc();
    }

    /**
     * Moves current toward animTarget by at most speed and snaps when within one step. With
     * current 10, target 30 and speed 8 it returns 18; from 26 it returns 30.
     */
    public static int approach(int current, int animTarget, int speed) {
        if (animTarget == current) {
            return animTarget;
        }
        if (animTarget > current) {
            if (animTarget > current + speed) {
                current += speed;
            } else {
                return animTarget;
            }
        } else if (animTarget < current) {
            if (animTarget < current - speed) {
                current -= speed;
            } else {
                return animTarget;
            }
        }
        return current;
    }

    /**
     * Builds each map node's display state: 0 hidden, the saved plotStates value for open nodes,
     * and 4 for closed nodes next to an open one. Node 0 is always 4 while closed so a new profile
     * has a place to start.
     */
    private static int[] computeStates() {
        int[] out = new int[48];
        for (int i = 0; i < 48; i++) {
            if (plotStates[i] != 0) {
                out[i] = plotStates[i];
                for (int j = 0; j < neighborIds[i].length; j++) {
                    if (plotStates[neighborIds[i][j]] != 0) {
                        continue;
                    }
                    out[neighborIds[i][j]] = 4;
                }
            }
        }

        // Side effect: any of the first six upgrades whose node is now visible becomes visible in
        // the shop, its visibility set to its maximum level.
        for (int i = 0; i < out.length; i++) {
            if (out[i] == 0) continue;
            for (int j = 0; j < upgradePositions.length; ++j) {
                if (upgradePositions[j] != i) continue;
                if (upgrades[j][2] != 0) continue;
                upgrades[j][2] = upgrades[j][1];
            }
        }

        if (plotStates[0] == 0) {
            out[0] = 4;
        }
        return out;
    }

    /**
     * Draws the farm background and the 12 fields at scroll offset x, y. A field's level is its
     * open node count minus 2, so with three of four nodes open it shows frame slotOffsets[i] + 1,
     * and with fewer than two it is not drawn.
     */
    private void drawMap(Graphics g, int x, int y) {
        Sprites.drawBackground(g, -x, -y);
        int[] fieldLevels = new int[12];
        for (int i = 0; i < 12; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++) {
                v += plotStates[fieldNodes[i][j]] == 0 ? 0 : 1;
            }
            fieldLevels[i] = v - 2;
        }
        for (int i = 0; i < 12; i++) {
            if (fieldLevels[i] >= 0) {
                Sprites.draw(g, 11, i + 1, x, y);
            }
        }
        Sprites.draw(g, 11, 0, x, y);

        for (int i = 0; i < 12; i++) {
            if (fieldLevels[i] >= 0) {
                Sprites.draw(g, 4, slotOffsets[i] + fieldLevels[i], fieldPositions[i][0] + x, fieldPositions[i][1] + y);
            }
        }
        Sprites.draw(g, 10, 0, x, y);
        Sprites.draw(g, 11, 13, x, y);
    }

    /**
     * Draws the farm view: map, node markers with scores, the sliding toolbar and VIP button, a
     * critter, scroll arrows, and either the resume dialog or the requirements dialog for the
     * selected node.
     */
    private void drawFarm(Graphics g) {
        if (mapMode) {
            // With mapMode on, the map is drawn once into an offscreen image; every change to
            // plotStates must clear mapCache or the old map stays on screen.
            if (mapCache == null) {
                mapCache = Image.createImage(Sprites.mapWidth, Sprites.mapHeight);
                drawMap(mapCache.getGraphics(), 0, 0);
            }
            g.drawImage(mapCache, -Sprites.scrollX, -Sprites.scrollY, 0);
        } else {
            drawMap(g, -Sprites.scrollX, -Sprites.scrollY);
        }
        for (int i = 0; i < 48; i++) {
            if (nodeStates[i] != 0) {
                int blink;
                if (i == lastPlayedPlot) {
                    blink = viewTick % 2;
                } else {
                    blink = 0;
                }
                // Two frames per node state; state 2 uses frame 3, or frame 2 on odd ticks when it
                // is the node played last. A pressed node uses frame 8.
                int frame = (nodeStates[i] << 1) - 1 - blink;
                if (pressedId - 100 == i) {
                    frame = 8;
                }
                Sprites.draw(g, 2, frame, plotPositions[i][0] - Sprites.scrollX, plotPositions[i][1] - Sprites.scrollY);
            }
        }

        for (int i = 0; i < 48; i++) {
            if (nodeStates[i] != 0 && scores[i] > 0) {
                fonts[2].drawString(g, "" + scores[i], plotPositions[i][0] - Sprites.scrollX - 4,
                        plotPositions[i][1] - Sprites.scrollY + 30 + 4, 0);
            }
        }

        // The toolbar slides up from 40 pixels below its home position; slideSpeed is reset to 4
        // in resetView and grows each frame the VIP button is drawn.
        toolbarY = approach(toolbarY, toolbarHomeY, slideSpeed);
        Sprites.draw(g, 7, pressedId == 1 ? 1 : 0, 20, toolbarY);
        fonts[1].drawString(g, Settings.get("T117"), 85, toolbarY + 12, 3);

        if (vipEnabled && plotStates[2] != 0) {
            timerY = approach(timerY, timerHomeY, slideSpeed);
            Sprites.draw(g, 15, pressedId == 7 ? 1 : 0, screenWidth - 130, timerY);
            Sprites.draw(g, 15, 2 + viewTick % 9, screenWidth - 130, timerY);
            slideSpeed += 2;
        }
        // a critter peeking from a screen edge that can be tapped for coins
        if (gameStarted && critterSlot != -1) {
            int slot = critterSlot;
            int bonus = 0;
            if (critterSlot >= 100) {
                slot -= 100;
                bonus = 1;
            }
            // slot 0 to 5 splits into side (0 right edge, 1 left edge, 2 bottom) and lane; for
            // critterSlot 103, slot 3 is side 1 lane 1, a bonus critter on the left edge at y 210.
            int side = slot / 2;
            int lane = slot - (side << 1);
            int frame;
            // The critter can be tapped only on frame 5, until it is caught. critterHit is cleared
            // otherwise, so a tap counts only while it is fully out, and only once.
            if ((frame = critterFrames[critterFrame++]) == 5 && critterReward == -1) {
                critterHit = (side << 1) + lane + (bonus != 0 ? 100 : 0);
            } else {
                critterHit = -1;
            }
            if (critterReward != -1) {
                frame = 0;
            }
            if (side == 0) {
                Sprites.draw(g, side + 19, frame, screenWidth - 87, critterSideY[lane]);
                if (bonus != 0) {
                    Sprites.draw(g, side + 19, frame + 10, screenWidth - 87, critterSideY[lane]);
                }
            } else if (side == 1) {
                Sprites.draw(g, side + 19, frame, -77, critterSideY[lane]);
                if (bonus != 0) {
                    Sprites.draw(g, side + 19, frame + 10, -77, critterSideY[lane]);
                }
            } else if (side == 2) {
                Sprites.draw(g, side + 19, frame, critterBottomX[lane], screenHeight - 100);
                if (bonus != 0) {
                    Sprites.draw(g, side + 19, frame + 10, critterBottomX[lane], screenHeight - 100);
                }
            }
            // Once the frame counter reaches the last index, the critter is cleared and another
            // may spawn.
            if (critterFrame >= critterFrames.length - 1) {
                critterFrame = 0;
                critterSlot = -1;
                critterReward = -1;
            }
        }
        Sprites.draw(g, 0, 0, 0, 0);
        Sprites.draw(g, 18, 0, 0, screenHeight);

        // Arrow flags in the order left, up, right, down, each set only when the map can scroll
        // that way; handlePointer uses them to ignore taps on arrows that are hidden.
        scrollArrows = new int[4];
        if (Sprites.scrollX != 0) {
            scrollArrows[0] = 1;
        }
        if (Sprites.scrollY != 0) {
            scrollArrows[1] = 1;
        }
        if (Sprites.scrollX < Sprites.mapWidth - screenWidth) {
            scrollArrows[2] = 1;
        }
        if (Sprites.scrollY < Sprites.mapHeight - screenHeight) {
            scrollArrows[3] = 1;
        }
        for (int i = 0; i < 4; i++) {
            if (scrollArrows[i] == 1) {
                int frame = viewTick % 4 >> 1;
                if (scrollDirection == i) {
                    frame = 0;
                }
                Sprites.draw(g, 9, (i << 1) + frame, arrowPositions[i + 3][0], arrowPositions[i + 3][1]);
            }
        }
        // Toolbar intro animation over 12 frames after toolbarTimer is reset (it is when scrolling
        // starts); the pressed look uses frames from 12 on.
        int frame = pressedId == 0 ? 12 : 0;
        if (toolbarTimer < 12) {
            frame += toolbarTimer;
            toolbarTimer++;
        }
        Sprites.draw(g, 5, frame, 0, 0);
        Sprites.draw(g, 6, pressedId == 2 ? 1 : 0, screenWidth - 36, screenHeight - 30);
        // A saved session exists: show the resume dialog and skip the requirements dialog, whose
        // buttons share confirmRect and cancelRect.
        if (gameSave != null) {
            int x = screenWidth - 250 >> 1;
            int y = screenHeight - 140 >> 1;
            Sprites.drawPanel(g, 250, 140, null, 13, 0);
            if (confirmRect == null) {
                confirmRect = new int[]{x + 15, y + 140 - 40, 55, 30};
            }
            if (cancelRect == null) {
                cancelRect = new int[]{x + 180, y + 140 - 40, 55, 30};
            }
            Sprites.draw(g, 14, 1 + (pressedId == 200 ? 1 : 0), cancelRect[0], cancelRect[1]);
            Sprites.draw(g, 14, 1 + (pressedId == 201 ? 1 : 0), confirmRect[0], confirmRect[1]);
            Sprites.drawText(g, Settings.get("T60"), 0, x + 125, y + 30, 17, 230, 0);
            fonts[1].drawString(g, Settings.get("T114"), cancelRect[0] + 27, cancelRect[1] + 5, 17);
            fonts[1].drawString(g, Settings.get("T115"), confirmRect[0] + 27, confirmRect[1] + 5, 17);
            return;
        }
        if (selectedPlot != -1) {
            drawRequirements(g, selectedPlot);
        }
    }

    /**
     * Draws a hint bubble near anchor hintId with a close button and a wobbling pointer. With
     * upgradeHint, hintId is 34 + the blocking upgrade index and the title names that upgrade and
     * the level needed.
     */
    private void drawInfoPopup(Graphics g, int hintId, boolean upgradeHint) {
        int panelSprite = 13;
        int buttonSprite = 14;
        String title = Settings.get("T" + (hintId + 82));
        if (upgradeHint) {
            panelSprite = 15;
            buttonSprite = 18;
            title = Settings.get("T137") + " " + Settings.get("T" + (138 + (hintId - 34))) + " "
                    + blockedRequirement[0] + " " + Settings.get("T144");
        }
        if (hintAnchors == null) {
            hintAnchors = Sprites.positions(17, 0, 0, 0);
        }
        // Line count is measured once per popup by drawing the text off screen at x 10000;
        // startPopup and the upgrade path reset popupLines to -1.
        if (popupLines == -1) {
            popupLines = Sprites.drawText(g, title, 1, 10000, 1000, 17, Resources.textWidth, 0);
        }
        int lineHeight = 20;
        if (Settings.getInt("ILANG", 0) == 9 && 20 < fonts[0].height() + 2) {
            lineHeight = fonts[0].height() + 2;
        }
        int height;
        // Three lines at 20 pixels give 3 * 20 + 60 = 120; the box is never shorter than 100.
        if ((height = popupLines * lineHeight + 60) < 100) {
            height = 100;
        }
        int[] pos = fitPopup(hintAnchors[hintId][0], hintAnchors[hintId][1], 250, height);
        int originX = pos[3];
        int originY = pos[4];
        if (pos[0] < 0) {
            pos[0] = 0;
        }
        if (pos[1] < 0) {
            pos[1] = 0;
        }
        // After fitPopup, the box is pushed back inside the screen, leaving 5 pixels at the right
        // and bottom.
        if (pos[0] + 250 > screenWidth) {
            pos[0] = screenWidth - 5 - 250;
        }
        if (pos[1] + height > screenHeight) {
            pos[1] = screenHeight - 5 - height;
        }
        if (upgradeHint) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(18848);
            g.fillRect(pos[0] + 5, pos[1] + 5, 240, height - 10);
        }
        Sprites.drawPanel(g, 250, height, null, panelSprite, 1, pos);
        Sprites.drawText(g, title, 1, pos[0] + 125, pos[1] + 10, 17, Resources.textWidth, 0);
        int bx = pos[0] + 97;
        int by = pos[1] + height - 45;
        closeRect = new int[]{bx, by, 55, 30};
        Sprites.draw(g, buttonSprite, 1 + (pressedId == -1 ? 0 : 1), bx, by);
        fonts[1].drawString(g, Settings.get("T5"), pos[0] + 125, by + 5, 17);
        int[] offs = wobbleOffset(viewTick, pos[2]);
        Sprites.draw(g, 16, pos[2], originX + offs[0], originY + offs[1]);
    }

    /**
     * Places a popup beside anchor bx, by: bit 1 of flags puts it left of the anchor (anchor in
     * the right half or too close to the edge), bit 2 above (lower half or too tall). Returns {x,
     * y, corner 0 to 3, anchor x, anchor y}. On a 480 by 360 screen, anchor (300, 100) with height
     * 120 gives flags 1: x 274 - textWidth, y 130, corner 1.
     */
    public static int[] fitPopup(int bx, int by, int w, int h) {
        int flags = 0;
        if (bx > screenWidth >> 1 || bx + 250 > screenWidth) {
            flags++;
        }
        if (by > screenHeight >> 1 || by + h > screenHeight) {
            flags += 2;
        }
        int[] out;
        if (flags == 0) {
            out = new int[]{bx + 30, by + 30, 0, bx, by};
        } else if (flags == 1) {
            bx -= 26;
            out = new int[]{bx - Resources.textWidth, by + 30, 1, bx, by};
        } else if (flags == 2) {
            by -= 26;
            out = new int[]{bx + 30, by - h, 2, bx, by};
        } else {
            bx -= 26;
            by -= 26;
            out = new int[]{bx - Resources.textWidth, by - h, 3, bx, by};
        }
        return out;
    }

    /**
     * Draws the dialog for a farm node: one row per upgrade the node needs, each ticked when the
     * current level is high enough, with play enabled only when all are met.
     */
    private void drawRequirements(Graphics g, int plot) {
        int count = 0;
        int[] states = null;
        if (requirements == null) {
            int[][] tmp = new int[5][2];
            int found = 0;
            for (int i = 0; i < 6; i++) {
                // plotConfig entries 12 to 17 hold the required levels of upgrades 0 to 5; zero
                // means no requirement.
                if (plotConfig[plot][i + 12] != 0) {
                    tmp[found][0] = plotConfig[plot][i + 12];
                    tmp[found][1] = i;
                    found++;
                }
            }
            int[][] list;
            if (found == 0) {
                list = null;
            } else {
                list = new int[found][2];
                for (int i = 0; i < found; i++) {
                    list[i][0] = tmp[i][0];
                    list[i][1] = tmp[i][1];
                }
            }
            requirements = list;
        }
        // First draw after selection starts the hint timer, so hint 16 waits a second after the
        // dialog opens.
        if (requirementsMet == -1) {
            hintTimer = System.currentTimeMillis();
        }
        requirementsMet = 1;
        if (requirements != null) {
            count = requirements.length;
            states = new int[count];
            for (int i = 0; i < count; i++) {
                states[i] = upgrades[requirements[i][1]][0] >= requirements[i][0] ? 1 : 0;
                if (states[i] == 0) {
                    requirementsMet = 0;
                    // When several requirements are unmet, the last one in the list is the one the
                    // upgrade hint points to.
                    blockedRequirement = requirements[i];
                }
            }
        }
        // Each requirement row adds 36 pixels to the 140-pixel dialog, so two rows give 212.
        int height = 140 + count * 36;
        int x = screenWidth - 300 >> 1;
        int y = screenHeight - height >> 1;
        Sprites.drawPanel(g, 300, height, null, 13, 0);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                int slot = i * 36;
                Sprites.draw(g, 14, 0, x + 25, y + 75 + slot);
                Sprites.draw(g, 12, states[i], x + 240, y + 83 + slot);
                fonts[1].drawString(g, "" + requirements[i][0], x + 44, y + 80 + slot, 17);
                fonts[1].drawString(g, Settings.get("T" + (34 + requirements[i][1])), x + 64, y + 80 + slot, 20);
            }
        }
        fonts[0].drawString(g, Settings.get("T44"), x + 150, y + 30, 17);
        if (confirmRect == null) {
            confirmRect = new int[]{x + 15, y + height - 40, 55, 30};
        }
        if (cancelRect == null) {
            cancelRect = new int[]{x + 230, y + height - 40, 55, 30};
        }
        Sprites.draw(g, 14, 1 + (pressedId == 200 ? 1 : 0), cancelRect[0], cancelRect[1]);
        if (requirementsMet == 1) {
            Sprites.draw(g, 14, 1 + (pressedId == 201 ? 1 : 0), confirmRect[0], confirmRect[1]);
        } else if (requirementsMet == 0) {
            Sprites.draw(g, 14, 3, confirmRect[0], confirmRect[1]);
        }
        fonts[1].drawString(g, Settings.get("T114"), cancelRect[0] + 27, cancelRect[1] + 5, 17);
        fonts[1].drawString(g, Settings.get("T115"), confirmRect[0] + 27, confirmRect[1] + 5, 17);
    }

    /**
     * Paints the frame for the current viewMode and screenMode; nothing is drawn until resumeGame
     * sets running, and only a notice image while the device is in the wrong orientation.
     */
    public final void paintGame(Graphics g) {
        if (!running) {
            return;
        }
        if (flipped && screenMode != 7) {
            if (noFlipImage == null) {
                try {
                    noFlipImage = Image.createImage("/noflip.png");
                    Thread.sleep(50L);
                } catch (Throwable ex) {
                }
            }
            int w = getWidth();
            int h = getHeight();
            g.setClip(0, 0, w, h);
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            try {
                g.drawImage(noFlipImage, w >> 1, h >> 1, 3);
                return;
            } catch (Throwable ex) {
                return;
            }
        }
        try {
            if (viewMode == 4) {
                g.setColor(9295351);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                Sprites.drawBackground(g, viewOffsetX, -viewOffsetY);
                if (shopPositions == null) {
                    shopPositions = Sprites.positions(3, 0, -viewOffsetX, viewOffsetY);
                }
                // upgradeStates is rebuilt from cash and levels whenever it is null: -1 hidden, 0
                // at maximum, 1 too expensive, 2 affordable. Every change to cash or upgrades must
                // set it to null.
                if (upgradeStates == null) {
                    upgradeStates = new int[10];
                    for (int i = 0; i < 10; i++) {
                        if (upgrades[i][2] == 0) {
                            upgradeStates[i] = -1;
                        } else if (upgrades[i][0] == upgrades[i][1]) {
                            upgradeStates[i] = 0;
                        } else if (upgradeCosts[i][upgrades[i][0]] <= cash) {
                            upgradeStates[i] = 2;
                        } else {
                            upgradeStates[i] = 1;
                        }
                    }
                }
                for (int i = 0; i < 10; i++) {
                    if (upgradeStates[i] >= 0) {
                        int state = upgradeStates[i];
                        int highlight = i == pressedId ? 1 : 0;
                        int sprite = i;
                        if (i < 6) {
                            sprite = 4;
                        }
                        // A maxed upgrade shows the frame of its last level rather than one past
                        // it.
                        int level = upgrades[i][0];
                        if (upgrades[i][0] != 0 && upgrades[i][0] == upgrades[i][1]) {
                            level = upgrades[i][0] - 1;
                        }
                        int icon = 0;
                        if (i < 6) {
                            icon = i * 5 + tierFrames[upgrades[i][0]];
                        }
                        // Upgrades 0 to 5 use 21 frames each, 4 per level; upgrade 2 at level 3
                        // uses frame 2 * 21 + 12 + 1 = 55. The others use level + 1, the row
                        // length when maxed, times 4 for upgrade 6.
                        int frame = level + 1;
                        if (i < 6) {
                            frame = i * 21 + (level << 2) + 1;
                        } else {
                            if (state == 0) {
                                frame = upgradeCosts[i].length;
                            }
                            if (i == 6) {
                                frame <<= 2;
                            }
                        }
                        // Five anchors per upgrade: base, level badge, price button, name and
                        // icon; anchors 50 and 51 hold the cash and title positions.
                        int slot = i * 5;
                        Sprites.draw(g, sprite, frame, shopPositions[slot][0], shopPositions[slot][1]);
                        Sprites.draw(g, 12, 0, shopPositions[slot + 1][0], shopPositions[slot + 1][1]);
                        fonts[1].drawString(g, "" + upgrades[i][0], shopPositions[slot + 1][0] + 9,
                                shopPositions[slot + 1][1] + 2, 6);
                        if (i < 6) {
                            Sprites.draw(g, 13, icon, shopPositions[slot + 4][0], shopPositions[slot + 4][1]);
                        }
                        fonts[1].drawString(g, Settings.get("T" + (i + 34)), shopPositions[slot + 3][0],
                                shopPositions[slot + 3][1], 3);
                        if (state >= 1) {
                            if (state == 1) {
                                Sprites.draw(g, 10, 2, shopPositions[slot + 2][0], shopPositions[slot + 2][1]);
                            } else if (state == 2) {
                                Sprites.draw(g, 10, highlight, shopPositions[slot + 2][0], shopPositions[slot + 2][1]);
                            }
                            fonts[1].drawString(g, "" + upgradeCosts[i][upgrades[i][0]],
                                    shopPositions[slot + 2][0] + 30, shopPositions[slot + 2][1] + 5, 6);
                        } else if (state != 0) {
                            Sprites.draw(g, 10, 2, shopPositions[slot + 2][0], shopPositions[slot + 2][1]);
                        }
                    }
                }
                Sprites.draw(g, 0, 0, 0, 0);
                Sprites.draw(g, 5, 0, 0, screenHeight);
                Sprites.draw(g, 1, 0, screenWidth - 161 >> 1, 0);
                fonts[0].drawString(g, Settings.get("T117"), screenWidth >> 1, shopPositions[51][1], 3);
                fonts[1].drawString(g, "" + cash, shopPositions[50][0], shopPositions[50][1], 3);
                Sprites.draw(g, 19, pressedId == 101 ? 1 : 0, screenWidth - 36, screenHeight - 30);
                if (popupId != -1) {
                    drawInfoPopup(g, popupId, true);
                }
            } else if (viewMode == 3) {
                drawFarm(g);
                drawEvents(g);
                // Held arrow scrolling speeds up by 4 pixels per frame, starting from the 8 set on
                // press, until release clears scrollDirection.
                if (scrollDirection != -1) {
                    if (scrollDirection == 0) {
                        Sprites.scrollX -= scrollStep;
                    } else if (scrollDirection == 1) {
                        Sprites.scrollY -= scrollStep;
                    } else if (scrollDirection == 2) {
                        Sprites.scrollX += scrollStep;
                    } else if (scrollDirection == 3) {
                        Sprites.scrollY += scrollStep;
                    }
                    scrollStep += 4;
                    Sprites.scrollTo(Sprites.scrollX, Sprites.scrollY, 0);
                    Sprites.clampScroll();
                }
                // About every 20 ticks, with chance 1 in 3, a critter appears in one of six slots;
                // 1 in 5 of those is a bonus critter.
                if (popupId == -1 && gameStarted && critterSlot == -1 && viewTick % 20 == 0 && randomInt(3) == 2) {
                    critterSlot = randomInt(6);
                    if (randomInt(5) == 2) {
                        critterSlot += 100;
                    }
                }
                // Hints are shown once per profile, in order: 6 after a second on a farm with node
                // 0 open, 15 five seconds after hint 16 was seen, and 16 a second after a selected
                // node has an unmet requirement.
                if (popupId == -1 && !sharePrompt && gameSave == null) {
                    int elapsed = (int) (System.currentTimeMillis() - hintTimer);
                    if (hintsShown[6] == 0 && elapsed > 1000 && plotStates[0] > 0 && selectedPlot == -1) {
                        startPopup(6);
                    } else if (hintsShown[15] == 0 && hintsShown[16] == 1 && elapsed > 5000 && selectedPlot == -1) {
                        startPopup(15);
                    } else if (hintsShown[16] == 0 && elapsed > 1000 && selectedPlot > -1 && requirementsMet == 0) {
                        startPopup(16);
                    }
                }
                // An open hint takes over the farm, removing any critter so it cannot be tapped
                // behind the popup.
                if (popupId != -1) {
                    critterSlot = -1;
                    critterFrame = 0;
                    critterReward = -1;
                    critterHit = -1;
                    drawInfoPopup(g, popupId, false);
                }
                return;
            }
            if (viewMode != 0 && viewMode != 5 && viewMode != 6 && viewMode != 7) {
                if (viewMode == 1) {
                    session.paint(g);
                }
            } else {
                if (screenMode == 7) {
                    int w = getWidth();
                    int h = getHeight();
                    g.setClip(0, 0, w, h);
                    if (splash != null) {
                        // Each splash image shows for frameDelay ticks: tick 25 with delay 10
                        // shows image 2.
                        int imageIndex = viewTick / frameDelay;
                        g.setColor(splashColors[imageIndex]);
                        g.fillRect(0, 0, w, h);
                        try {
                            g.drawImage(splash[imageIndex], w >> 1, h >> 1, 3);
                            if (splashLockImage != null) {
                                g.drawImage(splashLockImage, w, 0, 24);
                            }
                            return;
                        } catch (Throwable ex) {
                            return;
                        }
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, w, h);
                    return;
                }
                g.setColor(9295351);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (screenMode == 0) {
                    // After 20 ticks the main menu counters begin rising toward 4, one per frame.
                    if (viewTick > 20 && screenCounters[4] != 4) {
                        tickCounters();
                    }
                    if ((bannerX += bannerSpeed) > screenWidth) {
                        bannerX = -150;
                    }
                    bannerRect[0] = bannerX;
                }
                if (screenMode == 6) {
                    drawShop(g, false);
                }
                if (screenMode == 10 && profileMenuOpen) {
                    Sprites.drawMenuBackground(g);
                } else if (overlayActive) {
                    Sprites.drawOverlay(g);
                } else {
                    Sprites.drawScreen(g, screenMode);
                }
                if (screenMode == 6) {
                    drawShop(g, true);
                }
                if (screenMode == 1) {
                    drawWorldMap(g);
                    drawEvents(g);
                    return;
                }
                if (screenMode == 2) {
                    if (languageListOpen) {
                        drawLanguageList(g);
                        return;
                    }
                } else if (screenMode == 10) {
                    if (profileMenuOpen) {
                        drawProfileMenu(g);
                        return;
                    }
                    drawProfiles(g);
                    return;
                }
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Rebuilds the profile screen: four fixed buttons (nodes 0 to 3) and then one node per profile
     * in a two-row grid, profile i at x 50 + 120 * (i / 2), y 50 + 120 * (i % 2), so profile 3
     * sits at 170, 170.
     */
    private void rebuildMenu() {
        pressedNode = -1;
        menuNodes = null;
        editingName = false;
        confirmRect = null;
        cancelRect = null;
        addMenuNode(0);
        addMenuNode(1);
        addMenuNode(2);
        addMenuNode(3);
        for (int i = 0; i < plots.length; i++) {
            addNode(4, 50 + 120 * (i / 2), 50 + i % 2 * 120, i);
        }
    }

    /**
     * Node 0 is skipped here; the other button types use fixed icons, profiles show their avatar,
     * name, play time in minutes and score, and the current profile bobs.
     */
    private void drawProfiles(Graphics g) {
        for (int i = 1; i < menuNodeCount; i++) {
            String title = "";
            int icon = -1;
            if (menuNodes[i][4] == 1) {
                icon = 4;
            } else if (menuNodes[i][4] == 2) {
                icon = 5;
            } else if (menuNodes[i][4] == 3) {
                icon = 3;
            } else if (menuNodes[i][4] == 4) {
                icon = plots[menuNodes[i][5]].avatar;
                title = plots[menuNodes[i][5]].name;
            }
            int offset = 0;
            if (currentPlot == menuNodes[i][5]) {
                offset = moveOffsets[viewTick % 8];
            }
            if (icon != -1) {
                Sprites.draw(g, profileSprite, icon, menuNodes[i][0], menuNodes[i][1] + offset);
            }
            if (title.length() > 0) {
                if (currentPlot == menuNodes[i][5]) {
                    Sprites.draw(g, profileSprite, 2, menuNodes[i][0], menuNodes[i][1] + offset);
                }
                fonts[1].drawString(g, title, menuNodes[i][0] + 27, menuNodes[i][1] + 55 + 5, 17);
                if (plots[menuNodes[i][5]].playTime > 0L) {
                    fonts[1].drawString(g, Sprites.formatTime(plots[menuNodes[i][5]].playTime / 60L), menuNodes[i][0] + 27,
                            menuNodes[i][1] + 55 + 5 + 14, 17);
                }
                if (plots[menuNodes[i][5]].score > 0) {
                    fonts[1].drawString(g, "" + plots[menuNodes[i][5]].score, menuNodes[i][0] + 27,
                            menuNodes[i][1] + 55 + 5 + 28, 17);
                }
            }
            if (editingName) {
                drawKeyboard(g);
            }
            if (deletePending != -1) {
                int x = screenWidth - 250 >> 1;
                int y = screenHeight - 140 >> 1;
                Sprites.drawPanel(g, 250, 140, null, spriteIds[5], 0);
                if (confirmRect == null) {
                    confirmRect = new int[]{x + 15, y + 140 - 40, 55, 30};
                }
                if (cancelRect == null) {
                    cancelRect = new int[]{x + 180, y + 140 - 40, 55, 30};
                }
                Sprites.draw(g, spriteIds[6], pressedId == 200 ? 1 : 0, cancelRect[0], cancelRect[1]);
                Sprites.draw(g, spriteIds[6], pressedId == 201 ? 1 : 0, confirmRect[0], confirmRect[1]);
                Sprites.drawText(g, Settings.get("T160"), 0, x + 125, y + 30, 17, 230, 0);
                fonts[1].drawString(g, Settings.get("T114"), cancelRect[0] + 27, cancelRect[1] + 5, 17);
                fonts[1].drawString(g, Settings.get("T115"), confirmRect[0] + 27, confirmRect[1] + 5, 17);
            }
        }
    }

    private void addMenuNode(int i) {
        addNode(i, 0, 0, 0);
    }

    /**
     * Appends one node; the array holds 15 rows, four buttons plus the profiles. Buttons 0 to 3
     * have fixed positions at the bottom and right edges, profiles use the given slot.
     */
    private void addNode(int type, int slotX, int slotY, int plotIdx) {
        if (menuNodes == null) {
            pressedNode = -1;
            menuNodes = new int[15][6];
            menuNodeCount = 0;
        }
        menuNodes[menuNodeCount][2] = 55;
        menuNodes[menuNodeCount][3] = 55;
        menuNodes[menuNodeCount][4] = type;
        menuNodes[menuNodeCount][5] = -1;

        if (type == 0) {
            menuNodes[menuNodeCount][0] = 0;
            menuNodes[menuNodeCount][1] = screenHeight - 60;
            menuNodes[menuNodeCount][2] = 140;
            menuNodes[menuNodeCount][3] = 60;
        } else if (type == 1) {
            menuNodes[menuNodeCount][0] = screenWidth - 122;
            menuNodes[menuNodeCount][1] = screenHeight - 120;
        } else if (type == 2) {
            menuNodes[menuNodeCount][0] = screenWidth - 122;
            menuNodes[menuNodeCount][1] = screenHeight - 205;
        } else if (type == 3) {
            menuNodes[menuNodeCount][0] = screenWidth - 122;
            menuNodes[menuNodeCount][1] = screenHeight - 290;
        } else {
            menuNodes[menuNodeCount][0] = slotX;
            menuNodes[menuNodeCount][1] = slotY;
            menuNodes[menuNodeCount][5] = plotIdx;
        }
        menuNodeCount++;
    }

    /**
     * Acts on a tapped profile-screen node: a profile node switches profiles or opens the profile
     * menu, and nodes 0 to 3 are back, delete, rename and new.
     */
    private void selectNode(int nodeIdx) {
        if (menuNodes[nodeIdx][5] != -1) {
            if (menuNodes[nodeIdx][5] != currentPlot) {
                // The old profile is saved before switching; saveBytes belongs to each profile, so
                // the music, vibration and language of the new one are applied only where they
                // differ.
                saveProgress();
                byte[] previous = {saveBytes[0], saveBytes[1], saveBytes[2]};
                upgradeStates = null;
                currentPlot = menuNodes[nodeIdx][5];
                loadProgress();
                if (previous[0] != saveBytes[0]) {
                    SoundPlayer.musicOn = saveBytes[0] == 1;
                    musicLooping = false;
                    if (SoundPlayer.musicOn) {
                        playSound(0, true);
                    } else {
                        sound.stop();
                    }
                }
                if (previous[1] != saveBytes[1] && hasVibra) {
                    SoundPlayer.vibraOn = saveBytes[1] == 1;
                }
                if (previous[2] != saveBytes[2]) {
                    applyLanguage(saveBytes[2]);
                }
                saveFarm();
                return;
            }
            if (Settings.onlineMode > 0) {
                profileMenuOpen = true;
            }
            return;
        }
        if (nodeIdx == 0) {
            setScreen(2);
            return;
        }
        // Deleting needs at least two profiles, so one always remains.
        if (nodeIdx == 1 && plots.length > 1) {
            deletePending = currentPlot;
            return;
        }
        if (nodeIdx == 2) {
            editedProfile = currentPlot;
            editedName = plots[editedProfile].name;
            avatarId = plots[editedProfile].avatar;
            editingName = true;
            saveFarm();
            return;
        }
        // A new profile is allowed only below Resources.maxProfiles; it starts named PLAYER and is
        // created when the name is confirmed.
        if (nodeIdx == 3 && plots.length < Resources.maxProfiles) {
            editedName = "PLAYER";
            avatarId = 0;
            editingName = true;
            editedProfile = -1;
            upgradeStates = null;
        }
    }

    /**
     * Draws the name keyboard: keys 0 to 25 show letters A to Z from 65 + index, key 27 uses
     * another frame, and the hovered letter is repeated in a bubble 65 pixels above its key.
     */
    private void drawKeyboard(Graphics g) {
        if (keyPositions == null) {
            keyPositions = Sprites.positions(keyboardSprite, 0, panelLeft, panelTop);
        }
        Sprites.draw(g, keyboardSprite, 1, panelLeft, panelTop);
        g.setColor(5946087);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(panelLeft + 49, panelTop + 56, 455, 180);
        Sprites.draw(g, keyboardSprite, 2 + avatarId, panelLeft, panelTop);
        for (int i = 0; i < 28; i++) {
            Sprites.draw(g, keyboardSprite, i == 27 ? 5 : 4, keyPositions[i][0], keyPositions[i][1]);
            if (i < 26) {
                String letter = "" + (char) (i + 65);
                fonts[4].drawString(g, letter, keyPositions[i][0] + 23, keyPositions[i][1] + 12, 17);
            }
        }
        String cursor = "";
        // The cursor blinks every 4 ticks and disappears once the name has 8 letters, the limit
        // handleTapRelease enforces.
        if (editedName.length() < 8) {
            cursor = viewTick % 8 < 4 ? "" : "_";
        }
        fonts[4].drawString(g, editedName + cursor, panelLeft + 100, panelTop + 20, 20);
        if (hoveredKey != -1 && hoveredKey < 26) {
            String hoveredTxt = "" + (char) (hoveredKey + 65);
            Sprites.draw(g, keyboardSprite, 6, keyPositions[hoveredKey][0] - 2, keyPositions[hoveredKey][1] - 65);
            fonts[4].drawString(g, hoveredTxt, keyPositions[hoveredKey][0] + 25, keyPositions[hoveredKey][1] - 45, 17);
        }
    }

    /**
     * Lists languages as buttons; up to 8 stack in a column centred on screen, more use positions
     * from a sprite's anchors. Each name is drawn with the standard font, which is then set back
     * for the current language.
     */
    private void drawLanguageList(Graphics g) {
        int listHeight = 40 + languageCount * 35;
        int sx = screenWidth - 250 >> 1;
        int sy = (screenHeight - listHeight >> 1) + 30;
        if (languageRects == null) {
            languageRects = new int[languageCount][];
            if (languageCount < 9) {
                for (int i = 0; i < languageCount; i++) {
                    languageRects[i] = new int[]{sx + 50, sy + i * 35 + 20, 150, 30};
                }
            } else {
                int[][] anchors = Sprites.positions(spriteIds[9], 0, -viewOffsetX, viewOffsetY);
                for (int i = 0; i < languageCount; i++) {
                    languageRects[i] = new int[]{anchors[i][0], anchors[i][1], 150, 30};
                }
            }
        }
        for (int i = 0; i < languageCount; i++) {
            Sprites.draw(g, spriteIds[4], pressedId == i + 150 ? 1 : 0, languageRects[i][0], languageRects[i][1]);
            String lang = Settings.langNames[i];
            if (i == 9) {
                lang = "a";
            }
            standardFont = true;
            fonts[1].drawString(g, lang, languageRects[i][0] + 75, languageRects[i][1] + 4, 17);
        }
        standardFont = Settings.getInt("ILANG", 0) != 9;
    }

    /**
     * Draws the 18 regions, an extra frame for each one already unlocked, and the selected
     * region's name; the selected region shakes by 0 to 2 pixels each frame.
     */
    private static void drawWorldMap(Graphics g) {
        if (mapTiles == null) {
            mapTiles = Sprites.positions(spriteIds[0], vipEnabled ? 0 : 1, -viewOffsetX, viewOffsetY);
        }
        for (int i = 0; i < 18; i++) {
            int deltaX = 0;
            int deltaY = 0;
            if (selectedRegion == i) {
                deltaX = randomInt(3);
                deltaY = randomInt(3);
            }
            Sprites.draw(g, spriteIds[5], i, mapTiles[i][0] + deltaX, mapTiles[i][1] + deltaY);
            if (progress[i] == 1) {
                Sprites.draw(g, spriteIds[5], i + 18, mapTiles[i][0] + deltaX, mapTiles[i][1] + deltaY);
            }
        }
        Sprites.draw(g, spriteIds[4], 0, mapTiles[18][0], mapTiles[18][1]);
        int offset = 0;
        String text = "";
        if (selectedRegion != -1) {
            text = Settings.get("T" + (6 + selectedRegion));
        }
        // Measures the name off screen first: one line moves it down 9 pixels, three or more move
        // it up 7 with tighter spacing.
        int lines = Sprites.drawText(g, text, 1, 0, 1000, 17, 307, 0);
        int spacing = 0;
        if (lines == 1) {
            offset = 9;
        }
        if (lines > 2) {
            offset = -7;
            spacing = -3;
        }
        Sprites.drawText(g, text, 1, mapTiles[19][0], mapTiles[19][1] + offset, 17, 307, spacing);
    }

    /**
     * Only records the point; the run loop handles it on the game thread between frames, and only
     * the latest press per frame is kept.
     */
    protected final void pointerPressed(int x, int y) {
        if (x >= 0 && y >= 0) {
            pressPoint = new int[]{x, y};
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (x >= 0 && y >= 0) {
            releasePoint = new int[]{x, y};
        }
    }

    /**
     * Dragging over the keyboard moves the highlighted key, so a letter is chosen by where the
     * finger is lifted.
     */
    protected final void pointerDragged(int x, int y) {
        if (editingName) {
            hoveredKey = Sprites.hitFrame(keyboardSprite, 0, x - panelLeft, y - panelTop);
        }
    }

    /**
     * Callers check upgradeStates is 2 first, so cash covers the cost at the current level;
     * clearing upgradeStates reprices the screen.
     */
    private void buyUpgrade(int idx) {
        playSound(3, false);
        cash -= upgradeCosts[idx][upgrades[idx][0]];
        upgrades[idx][0]++;
        saveProgress();
        upgradeStates = null;
    }

    private void loadFonts() {
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = new ImageBank();
            fonts[i].load("/f" + Resources.fontDirs[i] + "/");
        }
        standardFont = Settings.getInt("ILANG", 0) != 9;
    }

    /**
     * Music restarts in the run loop only after resumeDelay counts 5 ticks down, after the display
     * is back.
     */
    public final void resumeGame() {
        running = true;
        hidden = false;
        resumeDelay = 5;
        resumePending = true;
        System.gc();
    }

    public final void pauseGame() {
        if (hidden) {
            return;
        }
        if (sound != null) {
            sound.stop();
        }
        if (session != null) {
            session.pause();
        }
        hidden = true;
    }

    /**
     * Game loop entry. The setup branch reads the settings table once, then the loop runs until
     * gameThread no longer matches, and the application is destroyed when it ends.
     */
    public final void run() {
        if (viewMode == 2) {
            sleep(500L);
            try {
                try {
                    Settings.loadTable("translate", true);
                    // Soft key codes default to -6 and -7 unless the table gives others; with
                    // CMLDR the soft keys become commands whose sides INV_CMLDR swaps.
                    leftSoftKey = Settings.getInt("LSK1", -6);
                    Settings.getInt("LSK2", leftSoftKey);
                    rightSoftKey = Settings.getInt("RSK1", -7);
                    Settings.getInt("RSK2", rightSoftKey);
                    if (Settings.getInt("CMLDR", 0) == 1) {
                        commandsSwapped = Settings.getInt("INV_CMLDR", 0) == 1;
                        leftSoftKey = -6;
                        rightSoftKey = -7;
                        if (!commandsSwapped) {
                            leftCommand = new Command("", Command.OK, 1);
                            rightCommand = new Command("", Command.SCREEN, 2);
                        } else {
                            leftCommand = new Command("", Command.SCREEN, 2);
                            rightCommand = new Command("", Command.OK, 1);
                        }
                        addCommand(leftCommand);
                        addCommand(rightCommand);
                        setCommandListener(this);
                    }
                    hasVibra = Settings.getInt("VIBRA", 0) == 1;
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    layoutState = 0;
                    layoutDone = false;
                    Settings.smallSound = Settings.getInt("MS", 0) == 1;
                    if (Settings.smallSound) {
                        // Index 0 is menu music and 4 to 6 the game tracks chosen by 4 +
                        // gameTrack; the small set stops at index 4, so gameTrack is held at 0
                        // below. Modes are -1 for those tracks and 1 for effects.
                        soundPaths = new String[]{"/s/0", "/s/1", "/s/4", "/s/8", "/s/7"};
                        soundModes = new int[]{-1, 1, 1, 1, -1};
                    } else {
                        soundPaths = new String[]{"/s/0", "/s/1", "/s/4", "/s/8", "/s/7", "/s/5", "/s/6", "/s/2", "/s/3"};
                        soundModes = new int[]{-1, 1, 1, 1, -1, -1, -1, 1, 1};
                    }
                    sound = new SoundPlayer(midlet, this, soundPaths, Settings.getInt("SMTYPE", 0), false);
                    sound.setPriority(Settings.get("SOUND_PRIORITY"));
                    SoundPlayer.musicOn = false;
                } catch (Exception ex) {
                }
                gameTrack = Settings.smallSound ? 0 : randomInt(3);
                loadFonts();
                mapMode = Settings.getInt("NOTMAP", 0) == 0;
                // ORIENT 1 and a screen wider than tall, or ORIENT 2 and taller than wide, set
                // flipped; while flipped only the notice image is drawn and the loop idles.
                if ((orientation = Settings.getInt("ORIENT", 0)) == 1 && getWidth() > getHeight()
                        || orientation == 2 && getWidth() < getHeight()) {
                    flipped = true;
                }
                pendingHeight = -1;
                pendingWidth = -1;
                getWidth();
                getHeight();
                Settings.extraEnabled = Settings.getInt("SE", 0) == 1;
                // A third of the screen width, or of ESW when that is set and differs from the
                // actual width, goes to the four lookups below.
                int newWidth = screenWidth / 3;
                int cachedW;
                if ((cachedW = Settings.getInt("ESW", -1)) > 0 && screenWidth != cachedW) {
                    newWidth = cachedW / 3;
                }
                Session.providerStates[0] = Settings.lookupPrimary(gameMIDlet.instance, Settings.table, "DVV", newWidth);
                Session.providerStates[1] = Settings.lookupSecondary(gameMIDlet.instance, Settings.table, "MPE", newWidth);
                Session.providerStates[2] = Settings.lookupTertiary(gameMIDlet.instance, Settings.table, "HJS", newWidth);
                Session.providerStates[3] = Settings.lookupQuaternary(gameMIDlet.instance, Settings.table, "DSU", newWidth);
                // The extra feature stays enabled only if all four lookups return a negative
                // state.
                for (int i = 0; i < 4; i++) {
                    Settings.extraEnabled &= Session.providerStates[i] < 0;
                }

                if (Settings.get("WJ").equals("1")) {
                    String link;
                    if (!(link = Settings.get("DMGU")).startsWith("http://") && !link.startsWith("market://")) {
                        // the key names a JAD property that holds the actual link
                        try {
                            Settings.put("DMGU", midlet.getAppProperty(link));
                            Settings.downloadLinkEnabled = true;
                        } catch (Exception ex) {
                            Settings.downloadLinkEnabled = false;
                        }
                    } else {
                        Settings.downloadLinkEnabled = true;
                    }
                }
                Settings.cheatsAllowed = Settings.getInt("CHEAT", 0) == 1;
                Timing.setSlowdown(Settings.getInt("ZAMEDL", 0));
                // Online mode is kept only when WJ is 1; otherwise it is forced to 0.
                Settings.onlineMode = Settings.getInt("YCRT", 0);
                if (Settings.get("WJ").equals("1") && Settings.onlineMode > 0) {
                    Settings.onlineEnabled = true;
                } else {
                    Settings.onlineMode = 0;
                }
                if (Settings.getInt("SMS", 0) != 0) {
                    Settings.smsEnabled = true;
                }
                String friendText = Settings.get("FRNDT");
                if (Settings.smsEnabled && friendText != null && friendText.length() > 0 && !"FRNDT".equals(friendText)) {
                    Settings.friendsEnabled = true;
                }
                String[] infoItems = null;
                try {
                    infoItems = parseServerInfo(Settings.get("SSE"), 252, Settings.smsEnabled);
                } catch (Throwable ex) {
                }
                if (infoItems != null) {
                    Session.serverInfoLoaded = true;
                    Session.serverTitle = infoItems[0];
                    Session.serverText = infoItems[1];
                    Session.smsNumber = infoItems[2];
                    Session.smsPrefix = infoItems[3];
                }
                setScreen(7);
            } catch (Exception ex) {
            }
        }
        System.gc();
        sleep(200L);

        // Frame loop: a pending resize is handled first and skips input and updates for that
        // frame; otherwise the tick advances, stored touches are handled, and the session or
        // splash is updated.
        Thread loopThread = Thread.currentThread();
        long t1 = System.currentTimeMillis();
        while (loopThread == gameThread) {
            try {
                refresh();
                if (flipped && screenMode != 7) {
                    try {
                        Thread.sleep(100L);
                    } catch (Throwable ex) {
                    }
                } else if (pendingWidth != -1 && pendingHeight != -1) {
                    screenWidth = pendingWidth;
                    screenHeight = pendingHeight;
                    pendingHeight = -1;
                    pendingWidth = -1;
                    initialize();
                    if (screenMode == 999) {
                        setScreen(0);
                    }
                    try {
                        refresh();
                    } catch (Exception ex) {
                    }
                } else {
                    // After a resume, looping music is restarted once resumeDelay reaches 0.
                    if (resumePending && !hidden) {
                        if (resumeDelay == 0) {
                            if (sound != null && musicLooping && currentMusic != -1) {
                                sound.stop();
                                sleep(500L);
                                sound.play(currentMusic, -1);
                            }
                            resumePending = false;
                        } else if (resumeDelay > 0) {
                            resumeDelay--;
                        }
                    }
                    viewTick++;
                    if (pressPoint != null) {
                        handlePointer(pressPoint[0], pressPoint[1]);
                        pressPoint = null;
                    }
                    if (releasePoint != null) {
                        handleTapRelease();
                        releasePoint = null;
                    }
                    if (exitRequested) {
                        saveProgress();
                        if (running) {
                            running = false;
                            if (gameThread != null) {
                                gameThread = null;
                            }
                        }
                    } else {
                        try {
                            if (viewMode != 0 && viewMode != 5 && viewMode != 7) {
                                if (viewMode == 1) {
                                    session.update();
                                    // A finished session with results is applied once: sharePrompt
                                    // stays set while the share prompt is open, so the results are
                                    // not added twice.
                                    if (session != null && session.finished) {
                                        if (session.results != null) {
                                            if (!sharePrompt) {
                                                sound.stop();
                                                musicLooping = false;
                                                // Result 4 is the node's new state (kept only if
                                                // higher), 5 cash, 6 coins and 9 the score.
                                                plots[currentPlot].playTime += session.playTime;
                                                lastPlayedPlot = session.plotIndex;
                                                coins += session.results[6];
                                                cash += session.results[5];
                                                if (plotStates[session.plotIndex] < (byte) session.results[4]) {
                                                    plotStates[session.plotIndex] = (byte) session.results[4];
                                                }
                                                boolean newRecord = false;
                                                // The profile score sums the best score of each
                                                // node, so a new best replaces the old one: total
                                                // 500 with old best 80 and new 120 becomes 540.
                                                if (scores[session.plotIndex] < session.results[9]) {
                                                    plots[currentPlot].score = plots[currentPlot].score
                                                            - scores[session.plotIndex] + session.results[9];
                                                    scores[session.plotIndex] = session.results[9];
                                                    newRecord = true;
                                                }
                                                session.stage = 1;
                                                session.finish(false);
                                                upgradeStates = null;
                                                saveFarm();
                                                saveProgress();
                                                // A new best with online play on opens the share
                                                // prompt, whose buttons call endMatch later;
                                                // otherwise the player returns to the map now.
                                                if (Settings.onlineEnabled && newRecord) {
                                                    sharePrompt = true;
                                                    sharePromptStep = 1;
                                                } else {
                                                    endMatch();
                                                }
                                            }
                                        } else {
                                            // A session that finishes without results was
                                            // abandoned, so play returns straight to the farm.
                                            session = null;
                                            saveProgress();
                                            playSound(0, true);
                                            resetView(true);
                                        }
                                    }
                                }
                            } else if (screenMode == 7) {
                                // After the splash, images are released before initialize loads
                                // the game data, unless the device is in the wrong orientation, in
                                // which case mode 999 makes the resize path start the menu later.
                                if (viewTick >= splashEnd) {
                                    splash = null;
                                    splashColors = null;
                                    splashLockImage = null;
                                    System.gc();
                                    sleep(10L);
                                    if (!flipped) {
                                        initialize();
                                        setScreen(0);
                                    } else {
                                        screenMode = 999;
                                    }
                                }
                            } else if (startRequested) {
                                // Play on a fresh profile (node 0 closed, no saved session) enters
                                // node 0 directly; otherwise it opens the farm map.
                                if (plotStates[0] == 0 && gameSave == null) {
                                    startRequested = false;
                                    enterPlot(0, true);
                                } else {
                                    startRequested = false;
                                    Sprites.prepareFarm();
                                    resetView(true);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Frames aim at 100 ms: a frame that took 30 ms sleeps 70, one over 100 ms still
                // sleeps 5.
                long time = System.currentTimeMillis() - t1;
                long delay = 5L;
                if (time < 100L) {
                    delay = 100L - time;
                }
                try {
                    Thread.sleep(delay);
                } catch (Exception ex) {
                }
                // a long stall usually means the application was suspended
                if (System.currentTimeMillis() - t1 > 4000L && viewMode == 1) {
                    saveProgress();
                    if (session != null) {
                        session.pause();
                    }
                }
                t1 = System.currentTimeMillis();
            } catch (Exception ex) {
            }
        }
        gameMIDlet.instance.destroyApp(true);
    }

    /**
     * Erases every profile's record store and the profile list store, ignoring stores that do not
     * exist.
     */
    private static void deleteAllRecords() {
        for (int i = 0; i < plots.length; i++) {
            try {
                RecordStore.deleteRecordStore(plots[i].storeName);
            } catch (Exception err) {
            }
        }
        try {
            RecordStore.deleteRecordStore("farm12345");
        } catch (Exception err) {
        }
        System.gc();
    }

    /**
     * Writes the current profile's arrays in a fixed order; loadProgress reads them back in the
     * same order, so a field added or moved here must change there too.
     */
    public static void saveProgress() {
        ByteStream data = new ByteStream(6960);
        data.write(saveBytes);
        data.write(plotStates);
        data.write(scores);
        data.write(progress);
        data.write(hintsShown);
        data.write(shopStates);
        data.write(itemState);
        data.write(coins);
        data.write(cash);
        data.write(loanState);
        data.write(plotOrder);
        for (int i = 0; i < 10; i++) {
            data.write(upgrades[i]);
        }
        data.write(counters);
        data.write(gameSave);
        writeRecord(plots[currentPlot].storeName, data.toByteArray());
    }

    /**
     * Each store holds one record: the first write adds it, later writes overwrite record 1.
     * Errors are ignored.
     */
    private static void writeRecord(String name, byte[] record) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(record, 0, record.length);
                } else {
                    rs.setRecord(1, record, 0, record.length);
                }
            } catch (Exception e) {
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Drops a profile from the list, switches to profile 0, saves the list and loads its progress,
     * then applies any music, vibration or language that differ.
     */
    private void removePlot(int idx) {
        byte[] previous = {saveBytes[0], saveBytes[1], saveBytes[2]};
        int count = plots.length;
        Plot[] remaining = new Plot[count - 1];
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (i != idx) {
                remaining[n++] = plots[i];
            }
        }
        plots = remaining;
        currentPlot = 0;
        saveFarm();
        loadProgress();
        if (previous[0] != saveBytes[0]) {
            SoundPlayer.musicOn = saveBytes[0] == 1;
            musicLooping = false;
            if (SoundPlayer.musicOn) {
                playSound(0, true);
            } else {
                sound.stop();
            }
        }
        if (previous[1] != saveBytes[1] && hasVibra) {
            SoundPlayer.vibraOn = saveBytes[1] == 1;
        }
        if (previous[2] != saveBytes[2]) {
            applyLanguage(saveBytes[2]);
        }
    }

    /**
     * Profile list record: data version, profile count, current profile, then each profile's
     * bytes.
     */
    public static void saveFarm() {
        ByteStream buffer = new ByteStream(2192);
        buffer.write(Subscriptions.dataVersion);
        buffer.write((byte) plots.length);
        buffer.write((byte) currentPlot);
        for (int i = 0; i < plots.length; i++) {
            buffer.write(plots[i].toBytes());
        }
        writeRecord("farm12345", buffer.toByteArray());
    }

    /**
     * Returns record 1 of the store, or null when it is missing or unreadable.
     */
    public static byte[] readRecord(String storeName) {
        byte[] data = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            try {
                data = recordStore.getRecord(1);
            } catch (Exception ex) {
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Reads the current profile's record in the same field order saveProgress wrote it.
     */
    private boolean loadProgress() {
        byte[] data = readRecord(plots[currentPlot].storeName);
        ByteStream bs = new ByteStream(data);
        saveBytes = bs.readBytes();
        plotStates = bs.readBytes();
        scores = bs.readInts();
        progress = bs.readBytes();
        hintsShown = bs.readBytes();
        shopStates = bs.readBytes();
        itemState = bs.readBytes();
        coins = bs.readInt();
        cash = bs.readInt();
        loanState = bs.readInts();
        plotOrder = bs.readInts();
        for (int i = 0; i < 10; i++) {
            upgrades[i] = bs.readBytes();
        }
        counters = bs.readInts();
        gameSave = bs.readBytes();
        return true;
    }

    /**
     * The farm scroll position is saved here and restored when the shop is left with back.
     */
    private void openShop() {
        sound.stop();
        musicLooping = false;
        savedX = Sprites.scrollX;
        savedY = Sprites.scrollY;
        setPanelY(true);
        setScreen(6);
    }

    private static void openUpgrades() {
        Sprites.loadScreen(Resources.basePath + "/c.l", 4);
    }

    /**
     * Returns to the farm map: clears any critter and press, recomputes node states and slides the
     * toolbar in again. With centerMap the cached map is dropped and the view scrolls to the first
     * openable node, or node 47 when none is.
     */
    private void resetView(boolean centerMap) {
        critterSlot = -1;
        critterFrame = 0;
        critterHit = -1;
        critterReward = -1;
        pressedId = -1;
        Sprites.loadScreen(Resources.basePath + "/b.l", 3);
        if (plotPositions == null) {
            plotPositions = Sprites.positions(1, 0, 0, 0);
        }
        if (fieldPositions == null) {
            fieldPositions = Sprites.positions(3, 0, 0, 0);
        }
        toolbarHomeY = screenHeight - 56;
        toolbarY = toolbarHomeY + 40;
        timerHomeY = 11;
        timerY = timerHomeY - 40;
        slideSpeed = 4;
        toolbarTimer = 12;
        arrowPositions = Sprites.positions(8, 0, 0, 0);
        nodeStates = computeStates();
        // focus on the first plot that can be opened next
        int lastPlot = 47;
        for (int i = 0; i < nodeStates.length; i++) {
            if (nodeStates[i] == 4) {
                lastPlot = i;
                break;
            }
        }
        if (centerMap) {
            mapCache = null;
            // Scrolling is done with a 40 by 40 viewport and clamped; the full screen viewport is
            // set again at the end.
            Sprites.setViewport(40, 40, 0, 0);
            Sprites.scrollTo(plotPositions[lastPlot][0], plotPositions[lastPlot][1], 0);
            Sprites.clampScroll();
        }
        confirmRect = null;
        cancelRect = null;
        selectedPlot = -1;
        requirements = null;
        hintTimer = System.currentTimeMillis();
        Sprites.setViewport(screenWidth, screenHeight, 0, 0);
    }

    /**
     * Starts a session on map node plotType, or resumes the saved one for -1. A new order is built
     * when asked or when none exists; otherwise the previous order is reused, so a restart repeats
     * the same match.
     */
    private void enterPlot(int plotType, boolean resetOrder) {
        sound.stop();
        musicLooping = false;
        if (plotType == -1 && gameSave != null) {
            Sprites.loadScreen(Resources.basePath + "/a.l", 1);
            mapCache = null;
            session = new Session(this, gameSave);
            return;
        }
        if ((resetOrder || plotOrder == null) && plotType != -1) {
            // Each new match moves on to the next of the three game tracks, 0, 1, 2 and back to 0.
            if (!Settings.smallSound && ++gameTrack > 2) {
                gameTrack = 0;
            }
            plotOrder = new int[plotConfig[plotType].length];
            for (int i = 0; i < plotConfig[plotType].length; i++) {
                plotOrder[i] = plotConfig[plotType][i];
            }
            // shuffle the first six entries
            for (int i = 0; i < 20; i++) {
                int first = randomInt(6);
                int second = randomInt(6);
                int tmp = plotOrder[first];
                plotOrder[first] = plotOrder[second];
                plotOrder[second] = tmp;
            }
            Sprites.loadScreen(Resources.basePath + "/a.l", 1);
        }
        // The session gets a snapshot of the current upgrade levels.
        int[] levels = new int[upgrades.length];
        for (int i = 0; i < upgrades.length; i++) {
            levels[i] = upgrades[i][0];
        }
        mapCache = null;
        session = new Session(this, plotType, plotOrder, loadPlotData(plotType), levels);
    }

    /**
     * Resource /b.d starts with a table of 2-byte offsets, one per node; idx 5 reads the offset at
     * byte 10, jumps there and reads a count byte followed by that many shorts.
     */
    private static int[] loadPlotData(int idx) {
        byte[] data = Sprites.readResource("/b.d", 2048);
        ByteStream bs = new ByteStream(data);
        bs.position = idx << 1;
        bs.position = bs.readShort();
        int count;
        int[] out = new int[count = bs.readByte()];
        for (int i = 0; i < count; i++) {
            out[i] = bs.readShort();
        }
        return out;
    }

    /**
     * Returns a value from 0 to max - 1 by taking the absolute value before the remainder.
     */
    public static int randomInt(int max) {
        int v = random.nextInt();
        v = v > 0 ? v : -v;
        return v % max;
    }

    public static void stopSound() {
        sound.stop();
    }

    /**
     * Stops whatever plays and starts the sound; looping sounds are remembered in currentMusic so
     * the resume path can restart them.
     */
    public static void playSound(int idx, boolean loop) {
        sound.stop();
        sound.play(idx, soundModes[idx]);
        if (loop) {
            currentMusic = idx;
            musicLooping = true;
            return;
        }
        currentMusic = -1;
        musicLooping = false;
    }

    /**
     * Logs regions unlocked during a match; the log holds 10 entries and endMatch turns them into
     * map animations.
     */
    public final void recordPurchase(int plotIdx) {
        purchaseLog[purchaseCount++] = plotIdx;
    }

    public final boolean hasPurchase(int plotIdx) {
        for (int i = 0; i < purchaseCount; ++i) {
            if (purchaseLog[i] != plotIdx) continue;
            return true;
        }
        return false;
    }

    /**
     * Plays the first queued animation: type 0 blinks the region at screen centre for the given
     * ticks and then selects it, type 1 flies it to its map tile and then marks it unlocked and
     * saves, type 2 floats a reward text.
     */
    private void drawEvents(Graphics g) {
        if (popupQueueSize == 0) {
            return;
        }
        if (popupQueue[0][1] == 0) {
            popupQueue[0][1] = 1;
            if (popupQueue[0][0] == 0) {
                selectedRegion = -1;
                playSound(1, false);
            } else if (popupQueue[0][0] == 1) {
                int dx = mapTiles[popupQueue[0][2]][0] - popupQueue[0][4];
                int dy = mapTiles[popupQueue[0][2]][1] - popupQueue[0][5];
                // Flight time is the distance in pixels divided by 10, so a 150-pixel path takes
                // 15 frames.
                popupQueue[0][3] = Sprites.sqrt(dx * dx + dy * dy) / 10;
                popupQueue[0][6] = popupQueue[0][3];
            }
        }
        if (popupQueue[0][1] == 1) {
            if (popupQueue[0][0] == 0) {
                popupQueue[0][3]--;
                int sprite = popupQueue[0][2] + 18;
                // Visible on two of every four ticks, giving a blink.
                if (popupQueue[0][3] % 4 > 1) {
                    Sprites.draw(g, spriteIds[5], sprite, popupQueue[0][4], popupQueue[0][5]);
                }
                if (popupQueue[0][3] == 0) {
                    selectedRegion = popupQueue[0][2];
                    dequeueEvent();
                }
                return;
            }
            if (popupQueue[0][0] == 1) {
                if (popupQueue[0][3] > 0) {
                    popupQueue[0][3]--;
                }
                int sprite = popupQueue[0][2] + 18;
                lastPath = Sprites.interpolate(popupQueue[0][4], popupQueue[0][5], mapTiles[popupQueue[0][2]][0],
                        mapTiles[popupQueue[0][2]][1], popupQueue[0][6], popupQueue[0][3]);
                Sprites.draw(g, spriteIds[5], sprite, lastPath[0], lastPath[1]);
                if (popupQueue[0][3] == 0) {
                    progress[popupQueue[0][2]] = 1;
                    saveProgress();
                    dequeueEvent();
                }
                return;
            }
            if (popupQueue[0][0] == 2) {
                fonts[0].drawString(g, "+" + popupQueue[0][4], popupQueue[0][2],
                        popupQueue[0][3], 17);
                // The step runs 9 down to 0; the text rises 2 * step pixels and drifts away from
                // the screen centre each frame, about 90 pixels up in total.
                popupQueue[0][6]--;
                popupQueue[0][3] -= popupQueue[0][6] << 1;
                popupQueue[0][2] += popupQueue[0][2] > screenWidth >> 1 ? -popupQueue[0][6] : popupQueue[0][6];
                if (popupQueue[0][6] == 0) {
                    dequeueEvent();
                }
            }
        }
    }

    /**
     * Turns an event into a queue item: type 0 {region, ticks} and type 1 {region} start at screen
     * centre, type 2 {x, y, amount} floats for 10 frames. The queue holds 10 items.
     */
    private void queueEvent(int[] event) {
        int[] item = new int[10];
        item[0] = event[0];
        item[1] = 0;
        if (event[0] == 0) {
            item[2] = event[1];
            item[3] = event[2];
            item[4] = screenWidth - 40 >> 1;
            item[5] = screenHeight - 40 >> 1;
        } else if (event[0] == 1) {
            item[2] = event[1];
            item[4] = screenWidth - 40 >> 1;
            item[5] = screenHeight - 40 >> 1;
        } else if (event[0] == 2) {
            item[2] = event[1];
            item[3] = event[2];
            item[4] = event[3];
            item[6] = 10;
        }
        popupQueue[popupQueueSize] = item;
        popupQueueSize++;
    }

    private void dequeueEvent() {
        if (popupQueueSize == 0) {
            return;
        }
        for (int i = 0; i < popupQueueSize - 1; i++) {
            popupQueue[i] = popupQueue[i + 1];
        }
        popupQueueSize--;
    }

    /**
     * Marks the hint shown and saves at once, so each hint appears only once per profile.
     */
    private void startPopup(int hintId) {
        popupId = hintId;
        hintsShown[hintId] = 1;
        hintTimer = System.currentTimeMillis();
        popupLines = -1;
        saveProgress();
    }

    /**
     * Drawn in two passes around the screen graphics: first the background and sliding action
     * button, then the current item with its locked, bought or active marks on top.
     */
    private void drawShop(Graphics g, boolean overlay) {
        if (!overlay) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(5946087);
            g.fillRect(320 - viewOffsetX, 75, 268, 230);
            panelY = approach(panelY, panelTargetY, slideSpeed);
            slideSpeed += 2;
            Sprites.draw(g, spriteIds[1], pressedId == 1 ? 1 : 0, 20, panelY);
            String label = Settings.get("T118");
            if (shopStates[currentSlot] == 2) {
                label = Settings.get("T134");
            }
            fonts[1].drawString(g, label, 80, panelY + 12, 17);
            return;
        }
        int x = 86 - viewOffsetX;
        Sprites.draw(g, spriteIds[4], 0, x, 134);
        Sprites.draw(g, spriteIds[8], currentSlot, x, 134);
        if (shopStates[currentSlot] == 0) {
            Sprites.draw(g, spriteIds[4], 1, x, 134);
        } else if (shopStates[currentSlot] == 2) {
            Sprites.draw(g, spriteIds[4], 2 + viewTick % 8, x, 134);
        }
        if (itemState[currentSlot] == 1) {
            Sprites.draw(g, spriteIds[4], 10, x, 134);
        }
    }

    /**
     * true slides the action button up into view, false slides it down out of sight; each starts
     * from the other end and only when the target changes.
     */
    private void setPanelY(boolean moveDown) {
        slideSpeed = 4;
        if (moveDown) {
            if (panelTargetY != screenHeight - 56) {
                panelTargetY = screenHeight - 56;
                panelY = toolbarHomeY + 45;
                return;
            }
        } else if (panelTargetY != toolbarHomeY + 45) {
            panelY = screenHeight - 56;
            panelTargetY = toolbarHomeY + 45;
        }
    }

    /**
     * Buys a shop item by SMS; only a successful send marks it bought and saves. Buying slot 0 or
     * 2 offers its pair, and slots 4 to 6 start a loan, slot 5 giving 700.
     */
    private static void buyItem(int idx) {
        playSound(3, false);
        if (Settings.getInt("VIPSNST", 0) == 1) {
            sleep(500L);
            sound.stop();
            sleep(500L);
        }
        if (ByteStream.sendSms(Settings.get("VIP_SMS_NUM"), Settings.get("VIP_SMS_MSG"))) {
            shopStates[idx] = 2;
            if (idx == 0 || idx == 2) {
                shopStates[idx + 1] = 1;
            }
            if (idx >= 4) {
                loanState[0] = idx - 4;
                loanState[1] = loanAmounts[loanState[0]];
                loanState[2] = 1;
            }
            saveProgress();
        }
    }

    /**
     * Switches a bought item on or off; slots 0 and 1, and 2 and 3, exclude each other, and loan
     * slots copy their state into loanState.
     */
    private static void toggleItem(int idx) {
        if (idx == 0 || idx == 2) {
            itemState[idx + 1] = 0;
        }
        if (idx == 1 || idx == 3) {
            itemState[idx - 1] = 0;
        }
        itemState[idx] = (byte) (1 - itemState[idx]);
        if (idx >= 4) {
            loanState[2] = itemState[idx];
        }
        saveProgress();
    }

    /**
     * Each image is optional; splashCount counts only those that loaded, which sets the splash
     * length in setScreen.
     */
    private static void loadSplash() {
        try {
            splashLockImage = Image.createImage("/ratingcert.png");
        } catch (Exception e) {
        }
        try {
            splash[splashCount] = Image.createImage("/prov.png");
            splashColors[splashCount] = Settings.getInt("ProvColor", 0);
            splashCount++;
        } catch (Exception e) {
        }
        for (int i = 0; i < 3; i++) {
            try {
                String path = Resources.basePath + "/img/l" + i + ".png";
                splash[splashCount] = Image.createImage(path);
                splashColors[splashCount] = i == 0 ? 868964 : 0;
                splashCount++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives an offset of 0 to 8 pixels that follows the tick; corners 1 and 2 move along the other
     * diagonal so the pointer bounces toward its popup.
     */
    public static int[] wobbleOffset(int tick, int type) {
        int offs = wobbleTable[tick % 8] << 1;
        if (type != 0 && type != 3) {
            return new int[]{-offs, offs};
        }
        return new int[]{offs, offs};
    }

    /**
     * Exits only when a profile link exists and the platform accepts it.
     */
    private static void openUrlIfSet() {
        String url;
        if ((url = Subscriptions.profileUrl()) != null && BaseCanvas.openUrl(url)) {
            gameMIDlet.instance.destroyApp(false);
        }
    }

    private static void openFallbackUrl() {
        String url = Subscriptions.fallbackUrl();
        if (BaseCanvas.openUrl(url)) {
            gameMIDlet.instance.destroyApp(false);
        }
    }

    /**
     * Decides what a touch presses, by mode: the session's button sets, the upgrade screen, the
     * farm with its popups, critter, dialogs, toolbar and nodes, or the menu screens. It only sets
     * pressedId or pressedNode; actions run in handleTapRelease.
     */
    private void handlePointer(int tx, int ty) {
        try {
            if (editingName) {
                hoveredKey = Sprites.hitFrame(keyboardSprite, 0, tx - panelLeft, ty - panelTop);
                return;
            }
            if (viewMode == 1) {
                if (session.helpShown) {
                    pressedId = session.hitButton(tx, ty, 4);
                } else if (session.dialogOpen) {
                    pressedId = session.hitButton(tx, ty, 1);
                } else if (session.stage == 0) {
                    pressedId = session.hitButton(tx, ty, 2);
                } else if (session.menuOpen) {
                    pressedId = session.hitButton(tx, ty, 0);
                } else if (session.messageId != -1) {
                    pressedId = session.hitButton(tx, ty, 3);
                } else if (minigameIndex != -1) {
                    pressedId = session.hitButton(tx, ty, 5);
                } else if (sharePrompt && (sharePromptStep == 1 || sharePromptStep == 2)) {
                    pressedId = session.hitButton(tx, ty, 6);
                } else if (sharePrompt && sharePromptStep == 3) {
                    pressedId = session.hitButton(tx, ty, 7);
                } else {
                    session.touch(tx, ty);
                }
            } else if (viewMode == 4) {
                // An open popup takes every tap; only its close button counts.
                if (closeRect != null) {
                    if (hitTest(tx, ty, closeRect)) {
                        pressedId = 300;
                    }
                    return;
                }
                if (hitTest(tx, ty, backRect)) {
                    pressedId = 101;
                    return;
                }
                if (pressedId == -1) {
                    // Upgrade sprites are laid out in design coordinates, so the touch is moved by
                    // the view offsets.
                    pressedId = Sprites.hitSprite(2, tx + viewOffsetX, ty - viewOffsetY);
                }
            } else if (viewMode == 3) {
                if (closeRect != null) {
                    if (hitTest(tx, ty, closeRect)) {
                        pressedId = 300;
                    }
                    return;
                }
                // A critter tap counts only on the frame recorded in critterHit, and pays 10 coins
                // or 100 for the bonus one.
                if (critterHit != -1) {
                    int hit = Sprites.hitFrame(22, 0, tx, ty);
                    int target;
                    if ((target = critterHit) >= 100) {
                        target -= 100;
                    }
                    if (hit == target) {
                        critterReward = critterHit >= 100 ? 100 : 10;
                        critterHit = -1;
                        queueEvent(new int[]{2, tx, ty, critterReward});
                        coins += critterReward;
                        plots[currentPlot].score += critterReward;
                        return;
                    }
                }
                if (selectedPlot != -1 || gameSave != null) {
                    if (hitTest(tx, ty, cancelRect)) {
                        pressedId = 200;
                    }
                    if (hitTest(tx, ty, confirmRect)) {
                        pressedId = 201;
                    }
                    if (pressedId != -1) {
                        SoundPlayer.vibrate(100);
                    }
                    return;
                }
                // Toolbar sprite 8: 0 toolbar (timed for the tap pattern), 1 upgrades, 2 main
                // menu, 3 to 6 scroll arrows, 7 shop.
                if (pressedId == -1) {
                    pressedId = Sprites.hitFrame(8, 0, tx, ty);
                    pressTime = -1L;
                    if (pressedId == 0) {
                        pressTime = System.currentTimeMillis();
                        return;
                    }
                }
                if (pressedId > 2 && pressedId < 7) {
                    if (scrollArrows[pressedId - 3] == 1) {
                        scrollDirection = pressedId - 3;
                        scrollStep = 8;
                        toolbarTimer = 0;
                    } else {
                        pressedId = -1;
                    }
                }
                int plot;
                // Nodes are hit in map coordinates, and only nodes shown on the map can be
                // pressed.
                if (pressedId == -1 && ((plot = Sprites.hitSprite(1, tx + Sprites.scrollX, ty + Sprites.scrollY)) != -1
                        && nodeStates[plot] > 0)) {
                    pressedId = plot + 100;
                }
            } else if (viewMode == 0 || viewMode == 5 || viewMode == 6 || viewMode == 7) {
                if (screenMode == 7) {
                    return;
                }
                if (screenMode == 10) {
                    if (profileMenuOpen && pressedId == -1) {
                        for (int i = 0; i < menuIds.length; i++) {
                            if (hitTest(tx, ty, profileMenuRects[i])) {
                                pressedId = i + 1150;
                                return;
                            }
                        }
                        return;
                    }
                    if (deletePending != -1) {
                        if (hitTest(tx, ty, cancelRect)) {
                            pressedId = 200;
                        }
                        if (hitTest(tx, ty, confirmRect)) {
                            pressedId = 201;
                        }
                        if (pressedId != -1) {
                            SoundPlayer.vibrate(100);
                        }
                        return;
                    }
                    if (menuNodes != null) {
                        for (int i = 0; i < menuNodeCount; i++) {
                            if (hitTest(tx, ty, menuNodes[i])) {
                                pressedNode = i;
                                return;
                            }
                        }
                    }
                    return;
                }
                if (screenMode == 0 && Settings.downloadLinkEnabled && hitTest(tx, ty, bannerRect)) {
                    String link = Settings.get("DMGU");
                    int valid = 1;
                    // With a negative lock time, any license key read as zero or more (the default
                    // 4682 included) switches the banner to DDMGU.
                    if (Session.lockTime < 0L) {
                        for (int i = 0; i < Session.licenseKeys.length; i++) {
                            long value = Settings.getInt(Session.licenseKeys[i], 4682);
                            if ((value & ~0x7fffffffL) == 0L) {
                                valid = 0;
                            }
                        }
                    }
                    if (valid == 0) {
                        link = Settings.get("DDMGU");
                    }
                    if (BaseCanvas.openUrl(link)) {
                        gameMIDlet.instance.destroyApp(true);
                    }
                    return;
                }
                if (screenMode == 2 && languageListOpen && pressedId == -1) {
                    for (int i = 0; i < languageCount; i++) {
                        if (hitTest(tx, ty, languageRects[i])) {
                            pressedId = i + 150;
                            break;
                        }
                    }
                }
                int shiftX = 0;
                int shiftY = 0;
                // Screens 1, 4, 5, 6, 8 and 9 use design coordinates, and screen 2 is shifted by
                // the height above 360.
                if (screenMode != 1 && screenMode != 6 && screenMode != 4 && screenMode != 5 && screenMode != 8
                        && screenMode != 9) {
                    if (screenMode == 2) {
                        shiftY = screenHeight - 360;
                    }
                } else {
                    shiftX = viewOffsetX;
                    shiftY = viewOffsetY;
                }
                if (pressedId == -1) {
                    if (screenMode == 1) {
                        pressedId = Sprites.hitFrame(spriteIds[0], vipEnabled ? 0 : 1, tx + shiftX, ty - shiftY);
                    } else {
                        pressedId = Sprites.hitSprite(spriteIds[0], tx + shiftX, ty - shiftY);
                    }
                }
                if ((screenMode == 1 || screenMode == 2 || screenMode == 3 || screenMode == 4 || screenMode == 5
                        || screenMode == 6 || screenMode == 8 || screenMode == 9) && hitTest(tx, ty, backRect)) {
                    pressedId = 101;
                }
                if ((screenMode == 3 || screenMode == 1) && hitTest(tx, ty, nextRect)) {
                    pressedId = 9101;
                }
                if (pressedId != 9101 && pressedId != 101) {
                    if (screenMode == 3 && overlayId == 12 && Subscriptions.status == 0 && Subscriptions.listReady) {
                        if (hitTest(tx, ty, Subscriptions.prevRect)) {
                            pressedId = 7101;
                        }
                        if (hitTest(tx, ty, Subscriptions.nextRect)) {
                            pressedId = 8101;
                        }
                    }
                    if (screenMode == 3 && overlayId == 4 && Subscriptions.pageReady) {
                        if (hitTest(tx, ty, Subscriptions.prevRect)) {
                            pressedId = 7101;
                        }
                        if (hitTest(tx, ty, Subscriptions.nextRect)) {
                            pressedId = 8101;
                        }
                    }
                }
                // On the world map a region press also selects it; a miss (-1) clears the
                // selection.
                if (screenMode == 1 && pressedId < 18) {
                    selectedRegion = pressedId;
                    playSound(3, false);
                }
            }
            if (pressedId == -1) {
                return;
            }
            if (screenMode != 3) {
                SoundPlayer.vibrate(100);
                return;
            }
            if (pressedId != 101 && pressedId != 9101) {
                return;
            }
            SoundPlayer.vibrate(100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean hitTest(int tx, int ty, int[] r) {
        return Sprites.contains(tx, ty, r);
    }

    /**
     * Runs the action of the element pressed last, then clears pressedId. Toolbar press lengths
     * are also matched against tapPattern: under 300 ms counts as short, and a mismatch restarts
     * the pattern.
     */
    private void handleTapRelease() {
        scrollDirection = -1;
        if (Settings.cheatsAllowed && pressTime != -1L && !cheatEnabled) {
            int current = 1;
            if (System.currentTimeMillis() - pressTime < 300L) {
                current = 0;
            }
            if (tapPattern[currentTapIdx] == current) {
                currentTapIdx++;
            } else {
                currentTapIdx = 0;
            }
            if (currentTapIdx == 9) {
                currentTapIdx = 0;
                unlockAll();
                cheatEnabled = true;
            }
        } else {
            currentTapIdx = 0;
        }
        if (pressedId == -1 && screenMode != 10) {
            return;
        }
        if (viewMode == 1) {
            if (session.menuOpen) {
                if (pressedId == 0) {
                    // Session menu: 0 resumes with the game track, 1 restarts the same node with
                    // the same order, 2 saves and opens screen 4, 3 saves and returns to the main
                    // menu.
                    playSound(4 + gameTrack, true);
                    session.menuOpen = false;
                    session.resume(false);
                } else if (pressedId == 1) {
                    enterPlot(session.plotIndex, false);
                } else if (pressedId == 2) {
                    saveSession();
                    session = null;
                    playSound(0, true);
                    setScreen(4);
                } else if (pressedId == 3) {
                    gameSave = session.saveState();
                    saveProgress();
                    session = null;
                    playSound(0, true);
                    setScreen(0);
                }
            } else if (minigameIndex != -1 && pressedId >= 200) {
                if (pressedId == 201) {
                    ((Minigame) session.items[minigameIndex]).confirm();
                }
                minigameIndex = -1;
                session.resume(false);
            } else if (session.dialogOpen) {
                session.closeDialog();
            } else {
                if (sharePrompt) {
                    switch (sharePromptStep) {
                        case 1:
                            if (pressedId == 201) {
                                pressedId = -1;
                                if (plots[currentPlot].registered) {
                                    Subscriptions.start();
                                    sharePromptStep = 3;
                                    break;
                                }
                                // step 2 tells of its own request only
                                Subscriptions.status = 0;
                                sharePromptStep = 2;
                                break;
                            }
                            if (pressedId == 200) {
                                pressedId = -1;
                                endMatch();
                                return;
                            }
                            break;
                        case 2:
                            if (pressedId == 200) {
                                pressedId = -1;
                                Subscriptions.start();
                                sharePromptStep = 3;
                                break;
                            }
                            if (pressedId == 201 && !Subscriptions.submit(3)) {
                                pressedId = -1;
                                endMatch();
                                return;
                            }
                            break;
                        case 3:
                            if (pressedId == 201) {
                                pressedId = -1;
                                endMatch();
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    pressedId = -1;
                    return;
                }
                // Stage 0 abandons the match: the save is dropped and the session ends without
                // results.
                if (session.stage == 0) {
                    stopSound();
                    musicLooping = false;
                    gameSave = null;
                    saveProgress();
                    session.finished = true;
                } else if (session.messageId != -1) {
                    session.messageArg = -1;
                    session.messageId = -1;
                    session.messageText = null;
                    saveProgress();
                    if (!session.ended) {
                        session.resume(false);
                    }
                } else if (session.helpShown) {
                    session.helpShown = false;
                    session.resume(false);
                }
            }
            pressedId = -1;
        } else if (viewMode != 0 && viewMode != 5 && viewMode != 6 && viewMode != 7) {
            if (viewMode == 3) {
                if (closeRect != null) {
                    if (pressedId == 300) {
                        pressedId = -1;
                        closeRect = null;
                        popupId = -1;
                    }
                    return;
                }
                if (gameSave != null) {
                    if (pressedId == 200) {
                        pressedId = -1;
                        gameSave = null;
                        saveProgress();
                        return;
                    }
                    if (pressedId == 201) {
                        enterPlot(-1, false);
                        pressedId = -1;
                    }
                    return;
                }
                if (selectedPlot != -1) {
                    if (pressedId == 200) {
                        selectedPlot = -1;
                        requirements = null;
                    }
                    if (pressedId == 201) {
                        stopSound();
                        musicLooping = false;
                        // With an unmet requirement, play opens the upgrade screen with a popup
                        // about the upgrade that blocks it.
                        if (requirementsMet == 1) {
                            enterPlot(selectedPlot, true);
                        } else {
                            // explain which upgrade is missing on the upgrade screen
                            popupLines = -1;
                            lastPlayedPlot = -1;
                            popupId = 34 + blockedRequirement[1];
                            openUpgrades();
                        }
                    }
                    pressedId = -1;
                    return;
                }
                scrollDirection = -1;
                if (pressedId == 2) {
                    lastPlayedPlot = -1;
                    setScreen(0);
                } else if (pressedId == 1) {
                    lastPlayedPlot = -1;
                    stopSound();
                    musicLooping = false;
                    openUpgrades();
                } else if (pressedId == 7 && vipEnabled && plotStates[2] != 0) {
                    lastPlayedPlot = -1;
                    openShop();
                } else if (selectedPlot == -1 && pressedId >= 100) {
                    selectedPlot = pressedId - 100;
                    requirementsMet = -1;
                    confirmRect = null;
                    cancelRect = null;
                }
            } else if (viewMode == 4) {
                if (closeRect != null) {
                    if (pressedId == 300) {
                        pressedId = -1;
                        closeRect = null;
                        popupId = -1;
                    }
                    return;
                }
                if (pressedId != -1 && pressedId < 10 && upgradeStates[pressedId] == 2) {
                    buyUpgrade(pressedId);
                }
                if (pressedId == 101) {
                    resetView(false);
                    playSound(0, true);
                }
            }
        } else if (screenMode == 0) {
            if (!Settings.scrollMenu) {
                if (pressedId == 0) {
                    startRequested = true;
                } else if (pressedId == 1) {
                    languageListOpen = false;
                    screenMode = 2;
                } else if (pressedId == 2) {
                    selectedRegion = -1;
                    stopSound();
                    musicLooping = false;
                    setScreen(1);
                } else if (pressedId == 3) {
                    screenMode = 3;
                    if (Settings.getInt("ILANG", 0) == 9) {
                        overlayActive = true;
                        overlayId = 13;
                    }
                } else if (pressedId == 4) {
                    exitRequested = true;
                }
            } else if (pressedId == 0) {
                // Scroll menu: 0 and 4 are the arrows and 1 to 3 the visible entries; with
                // menuScroll 2 a press on 3 runs entry 4. Scrolling stops at length - 3.
                if (Settings.menuScroll != 0) {
                    Settings.menuScroll--;
                }
            } else if (pressedId == 4) {
                if (Settings.menuScroll != menuTexts.length - 3) {
                    Settings.menuScroll++;
                }
            } else {
                switch (menuActions[Settings.menuScroll + pressedId - 1]) {
                    case 0:
                        startRequested = true;
                        break;
                    case 2:
                        selectedRegion = -1;
                        stopSound();
                        musicLooping = false;
                        setScreen(1);
                        break;
                    case 3:
                        languageListOpen = false;
                        screenMode = 2;
                        break;
                    case 4:
                        screenMode = 3;
                        if (Settings.getInt("ILANG", 0) == 9) {
                            overlayActive = true;
                            overlayId = 13;
                        }
                        break;
                    case 5:
                        screenMode = 3;
                        overlayActive = true;
                        overlayId = 1;
                        break;
                    case 6:
                        exitRequested = true;
                        break;
                    case 7:
                        if (Settings.onlineMode == 2) {
                            openFallbackUrl();
                            break;
                        }
                        pressedId = -1;
                        Subscriptions.openTopList();
                        screenMode = 3;
                        overlayActive = true;
                        overlayId = 12;
                        break;
                    default:
                        break;
                }
            }
        } else if (screenMode == 1) {
            // Back from the world map goes to the farm when unlock animations were queued after a
            // match, otherwise to the main menu.
            if (pressedId == 101 && popupQueueSize == 0) {
                if (purchaseCount > 0) {
                    purchaseCount = 0;
                    resetView(true);
                    playSound(0, true);
                } else {
                    screenMode = 0;
                    screenCounters = new int[5];
                    playSound(0, true);
                }
            }
            if (Settings.onlineMode > 0 && pressedId == 9101) {
                pressedId = -1;
                if (popupQueueSize == 0) {
                    screenMode = 3;
                    overlayActive = true;
                    Subscriptions.status = 0;
                    overlayId = 8;
                    return;
                }
            }
        } else if (screenMode == 2) {
            // Language buttons start at 150, so the id minus 150 is the index saved in saveBytes.
            if (pressedId >= 150) {
                saveBytes[2] = (byte) (pressedId - 150);
                applyLanguage(saveBytes[2]);
                saveProgress();
                pressedId = -1;
                languageListOpen = false;
            }
            if (pressedId == 101) {
                if (languageListOpen) {
                    pressedId = -1;
                    languageListOpen = false;
                    return;
                }
                setScreen(0);
                screenCounters = new int[5];
            }
            if (pressedId == 0 && languageCount > 1) {
                languageListOpen = true;
            }
            if (!languageListOpen) {
                if (pressedId == 1) {
                    saveBytes[0] = (byte) (1 - saveBytes[0]);
                    SoundPlayer.musicOn = saveBytes[0] == 1;
                    musicLooping = false;
                    if (SoundPlayer.musicOn) {
                        playSound(0, true);
                    } else {
                        stopSound();
                    }
                    saveProgress();
                } else if (pressedId == 2) {
                    if (hasVibra) {
                        saveBytes[1] = (byte) (1 - saveBytes[1]);
                        SoundPlayer.vibraOn = saveBytes[1] == 1;
                        saveProgress();
                    }
                } else if (pressedId == 3) {
                    if (saveBytes[3] != -1) {
                        saveBytes[3] = (byte) (1 - saveBytes[3]);
                        saveProgress();
                    }
                } else if (pressedId == 4) {
                    profileMenuOpen = false;
                    setScreen(10);
                }
            }
        } else if (screenMode == 3) {
            if (pressedId == 101) {
                pressedId = -1;
                // With a positive lock time, back erases all saved data, opens the DDMGU link and
                // exits.
                if (Session.lockTime > 0L) {
                    deleteAllRecords();
                    BaseCanvas.openUrl(Settings.get("DDMGU"));
                    gameMIDlet.instance.destroyApp(false);
                } else if (overlayActive) {
                    switch (overlayId) {
                        case 1:
                        case 2:
                        case 3:
                        case 12:
                            overlayActive = false;
                            overlayId = -1;
                            setScreen(0);
                            screenCounters = new int[5];
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            overlayActive = false;
                            overlayId = -1;
                            setScreen(10);
                            break;
                        case 8:
                        case 9:
                        case 10:
                            overlayActive = false;
                            overlayId = -1;
                            setScreen(1);
                            break;
                        case 11:
                            Subscriptions.start();
                            screenMode = 3;
                            overlayActive = true;
                            overlayId = 6;
                            break;
                        case 13:
                            overlayActive = false;
                            overlayId = -1;
                            setScreen(0);
                            screenCounters = new int[5];
                            break;
                        default:
                            break;
                    }
                } else {
                    setScreen(0);
                    screenCounters = new int[5];
                }
            }
            if (pressedId == 9101) {
                pressedId = -1;
                if (Session.lockTime > 0L) {
                    // This path sends an SMS to the server number whose text ends in a, followed
                    // by one digit per provider lookup, 1 when its state is positive.
                    if (Session.serverInfoLoaded) {
                        ByteStream.sendSms(Session.smsNumber, Session.smsPrefix + "a"
                                + (Session.providerStates[0] > 0 ? 1 : 0) + (Session.providerStates[1] > 0 ? 1 : 0)
                                + (Session.providerStates[2] > 0 ? 1 : 0) + (Session.providerStates[3] > 0 ? 1 : 0));
                    }
                    deleteAllRecords();
                    BaseCanvas.openUrl(Settings.get("DDMGU"));
                    gameMIDlet.instance.destroyApp(false);
                } else if (overlayActive) {
                    switch (overlayId) {
                        case 1: {
                            int result;
                            if ((result = askFriendNumber()) == 1) {
                                overlayId = 2;
                            } else if (result == 2) {
                                overlayId = 3;
                            } else {
                                overlayActive = false;
                                overlayId = -1;
                                screenMode = 0;
                                screenCounters = new int[5];
                            }
                            playSound(0, true);
                            break;
                        }
                        case 4:
                            if (!Subscriptions.submit(1)) {
                                overlayActive = false;
                                overlayId = -1;
                                setScreen(10);
                            }
                            break;
                        case 5:
                            Subscriptions.select(1);
                            break;
                        case 8:
                            if (plots[currentPlot].registered) {
                                Subscriptions.login();
                                break;
                            }
                            screenMode = 3;
                            overlayActive = true;
                            Subscriptions.status = 0;
                            overlayId = 9;
                            break;
                        case 9:
                            if (!Subscriptions.submit(2)) {
                                overlayActive = false;
                                overlayId = -1;
                                setScreen(1);
                            }
                            break;
                        case 11:
                            if (!Subscriptions.submit(4)) {
                                overlayActive = false;
                                overlayId = -1;
                                setScreen(10);
                            }
                            break;
                        case 13:
                            if (Settings.extraEnabled) {
                                Settings.launchExtra();
                            }
                            break;
                        default:
                            break;
                    }
                } else if (Settings.extraEnabled) {
                    Settings.launchExtra();
                }
            }
            if (pressedId == 7101) {
                pressedId = -1;
                if (overlayId == 12 && Subscriptions.status == 0 && Subscriptions.listReady
                        && Subscriptions.listOffset > 0) {
                    Subscriptions.listOffset--;
                }
                if (overlayId == 4 && Subscriptions.pageReady && Subscriptions.pageOffset > 0) {
                    Subscriptions.pageOffset--;
                }
            }
            if (pressedId == 8101) {
                pressedId = -1;
                if (overlayId == 12 && Subscriptions.status == 0 && Subscriptions.listReady
                        && Subscriptions.listOffset + Subscriptions.listPageSize < Subscriptions.listItems.size()) {
                    Subscriptions.listOffset++;
                }
                if (overlayId == 4 && Subscriptions.pageReady
                        && Subscriptions.pageOffset + Subscriptions.pageSize < Subscriptions.pageItems.size()) {
                    Subscriptions.pageOffset++;
                }
            }
        } else if (screenMode != 4 && screenMode != 5 && screenMode != 8 && screenMode != 9) {
            if (screenMode == 6) {
                if (pressedId == 1 && shopStates[currentSlot] == 1) {
                    buyItem(currentSlot);
                }
                if (pressedId == 1 && shopStates[currentSlot] == 2) {
                    toggleItem(currentSlot);
                }
                if (pressedId == 2) {
                    // Shop slots cycle 0 to 6 with wrap-around, and the action button shows only
                    // for items on offer.
                    if (++currentSlot > 6) {
                        currentSlot = 0;
                    }
                    setPanelY(shopStates[currentSlot] > 0);
                } else if (pressedId == 3) {
                    if (--currentSlot < 0) {
                        currentSlot = 6;
                    }
                    setPanelY(shopStates[currentSlot] > 0);
                }
                if (pressedId == 101) {
                    resetView(false);
                    playSound(0, true);
                    Sprites.scrollX = savedX;
                    Sprites.scrollY = savedY;
                }
            } else if (screenMode == 10) {
                if (profileMenuOpen) {
                    if (pressedId >= 1150) {
                        int item = pressedId - 1150;
                        switch (menuIds[item]) {
                            case 0:
                                screenMode = 3;
                                overlayActive = true;
                                Subscriptions.openRegistration();
                                overlayId = 4;
                                break;
                            case 1:
                                if (plots[currentPlot].registered) {
                                    openUrlIfSet();
                                    break;
                                }
                                screenMode = 3;
                                overlayActive = true;
                                overlayId = 7;
                                break;
                            case 2:
                                if (plots[currentPlot].score > 0) {
                                    if (plots[currentPlot].registered) {
                                        Subscriptions.start();
                                        screenMode = 3;
                                        overlayActive = true;
                                        overlayId = 6;
                                        break;
                                    }
                                    screenMode = 3;
                                    overlayActive = true;
                                    Subscriptions.status = 0;
                                    overlayId = 11;
                                    break;
                                }
                                screenMode = 3;
                                overlayActive = true;
                                Subscriptions.status = 203;
                                overlayId = 6;
                                break;
                            case 3:
                                profileMenuOpen = false;
                                setScreen(10);
                                break;
                            default:
                                break;
                        }
                    }
                    pressedId = -1;
                    return;
                }
                if (editingName) {
                    // keys 0-25 are letters, 26 deletes, 27 confirms, 28 and 29 pick the avatar
                    if (hoveredKey != -1 && hoveredKey < 26 && editedName.length() < 8) {
                        editedName = editedName + (char) (65 + hoveredKey);
                    } else if (hoveredKey == 26 && editedName.length() > 0) {
                        editedName = editedName.substring(0, editedName.length() - 1);
                    } else if (hoveredKey == 28) {
                        avatarId = 1;
                    } else if (hoveredKey == 29) {
                        avatarId = 0;
                    } else if (hoveredKey == 27 && editedName.length() > 0) {
                        editingName = false;
                        if (editedProfile == -1) {
                            Plot.add(editedName, avatarId);
                            rebuildMenu();
                            editingName = false;
                        } else {
                            plots[editedProfile].name = editedName;
                            plots[editedProfile].avatar = (byte) avatarId;
                            saveFarm();
                            rebuildMenu();
                            editingName = false;
                        }
                    }
                    hoveredKey = -1;
                    return;
                }
                if (deletePending != -1) {
                    if (pressedId == 201) {
                        removePlot(deletePending);
                    }
                    pressedId = -1;
                    rebuildMenu();
                    deletePending = -1;
                    return;
                }
                if (pressedNode != -1) {
                    selectNode(pressedNode);
                    pressedNode = -1;
                    return;
                }
            }
        } else {
            // Screens 4 and 5 come from saving a match in the session menu; back resumes that
            // save, and button 0 switches between the two.
            if (pressedId == 101) {
                enterPlot(-1, false);
                pressedId = -1;
            }
            if (pressedId == 0) {
                if (screenMode == 4) {
                    screenMode = 5;
                } else if (screenMode == 5) {
                    screenMode = 4;
                }
            }
        }
        releasedId = -1;
        pressedId = -1;
    }

    /**
     * Decodes a |-separated record of at least 8 parts into {title, text, number, prefix, two
     * extra parts}. With 10 parts, parts 3, 4, 8 and 9 are ;-separated lists aligned by index, and
     * the first prefix matching the message centre picks the number, code and price; no match
     * returns null.
     */
    private static String[] parseServerInfo(String encoded, int readSize, boolean smsMode) {
        if (encoded == null) {
            return null;
        }
        String[] result = null;
        byte[] data;
        try {
            data = Settings.decode(encoded, 252, true);
        } catch (Exception ex) {
            return null;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        String info;
        try {
            info = dataStream.readUTF();
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                dataStream.close();
                byteStream.close();
            } catch (Exception ex) {
            }
        }
        String[] infoParts;
        if ((infoParts = Settings.split(info, '|')).length > 7) {
            result = new String[6];
            result[0] = infoParts[0];
            result[1] = infoParts[1];
            if (smsMode) {
                result[4] = infoParts[5];
                result[5] = infoParts[6];
            } else {
                result[4] = infoParts[7];
            }
            if (infoParts.length == 10) {
                // per-operator numbers, chosen by the SMS center prefix
                String smsc;
                if ((smsc = System.getProperty(new String(smscPropertyKey))) == null) {
                    return null;
                }
                if (smsc.startsWith("+")) {
                    smsc = smsc.substring(1);
                }
                String[] numbers = Settings.split(infoParts[3], ';');
                String[] codes = Settings.split(infoParts[4], ';');
                String[] prefixes = Settings.split(infoParts[8], ';');
                String[] prices = Settings.split(infoParts[9], ';');
                for (int i = 0; i < prefixes.length; i++) {
                    if (smsc.startsWith(prefixes[i])) {
                        result[1] = result[1] + numbers[i] + " (" + prices[i] + ").";
                        if (smsMode) {
                            result[1] = result[1] + " " + infoParts[2];
                        }
                        result[2] = numbers[i];
                        result[3] = codes[i];
                        return result;
                    }
                }
                return null;
            }
            if (smsMode) {
                result[1] = result[1] + " " + infoParts[2];
                result[2] = infoParts[3];
                result[3] = infoParts[4];
            }
        }
        return result;
    }

    /**
     * Picks, for the device's message centre, the matching entry of the |-separated number,
     * message and price lists, all aligned by index with the SMSC prefixes. With prefixes 12|34
     * and a centre starting with 34, index 1 is used; with no match the number is cleared, turning
     * VIP off.
     */
    private static void updateSmsFields(String idKey, String msgKey, String priceKey, String tail) {
        String centers;
        if ((centers = Settings.get("SMSC", null)) == null) {
            String message;
            if ((message = Settings.get(msgKey, null)) != null) {
                Settings.table.put(msgKey, message + tail);
            }
            return;
        }
        String smsc = null;
        try {
            smsc = System.getProperty(new String(new byte[]{119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115,
                    115, 97, 103, 105, 110, 103, 46, 115, 109, 115, 46, 115, 109, 115, 99}));
        } catch (Throwable throwable) {
        }
        // SMSDC stands in when the device gives no message centre; without either, the number is
        // cleared.
        if (smsc == null && (smsc = Settings.get("SMSDC", null)) == null) {
            Settings.table.put(idKey, "");
            return;
        }
        if (smsc.startsWith("+")) {
            smsc = smsc.substring(1);
        }
        if (Settings.get(idKey, "").length() == 0) {
            return;
        }
        String[] numbers = Settings.split(Settings.get(idKey, ""), '|');
        String[] messages = Settings.split(Settings.get(msgKey, ""), '|');
        String[] prefixes = Settings.split(centers, '|');
        String[] prices = Settings.split(Settings.get(priceKey, ""), '|');
        boolean found = false;
        int i;
        for (i = 0; i < prefixes.length; i++) {
            if (smsc.startsWith(prefixes[i])) {
                found = true;
                break;
            }
        }
        String fallback;
        if (!found && (fallback = Settings.get("SMSDC", null)) != null) {
            for (i = 0; i < prefixes.length; i++) {
                if (fallback.startsWith(prefixes[i])) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            Settings.table.put(idKey, numbers[i]);
            Settings.table.put(msgKey, messages[i] + tail);
            Settings.table.put(priceKey, prices[i]);
            return;
        }
        Settings.table.put(idKey, "");
    }

    public static void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Ends a match: regions bought in it that are not yet shown are queued as blink-and-fly
     * animations on the world map; otherwise play returns to the farm. Either way the session is
     * dropped and progress saved.
     */
    private void endMatch() {
        mapCache = null;
        sharePrompt = false;
        sharePromptStep = -1;
        if (purchaseCount > 0) {
            // regions unlocked in this match that are not yet shown on the map
            int idx = 0;
            int[] pending = new int[10];
            for (int i = 0; i < purchaseCount; i++) {
                if (progress[purchaseLog[i]] == 0) {
                    pending[idx] = purchaseLog[i];
                    idx++;
                }
            }
            purchaseCount = idx;
            if (purchaseCount > 0) {
                for (int i = 0; i < purchaseCount; i++) {
                    purchaseLog[i] = pending[i];
                }
                if (plots[currentPlot].registered) {
                    plots[currentPlot].pendingUpload = true;
                }
                for (int i = 0; i < purchaseCount; i++) {
                    queueEvent(new int[]{0, purchaseLog[i], 20});
                    queueEvent(new int[]{1, purchaseLog[i]});
                }
                session = null;
                saveProgress();
                setScreen(1);
                return;
            }
        }
        session = null;
        saveProgress();
        playSound(0, true);
        resetView(true);
    }

    /**
     * Lists the profile menu entries; the first shows AUTO once the profile is registered and REGI
     * before.
     */
    private void drawProfileMenu(Graphics g) {
        int length = menuIds.length;
        int listHeight = length * 35;
        int sx = screenWidth - 250 >> 1;
        int sy = (screenHeight - 40 - listHeight >> 1) + 30 + 40;
        if (profileMenuRects == null) {
            profileMenuRects = new int[length][];
            for (int i = 0; i < length; i++) {
                profileMenuRects[i] = new int[]{sx + 30, sy + i * 40 + 20, 190, 30};
            }
        }
        for (int i = 0; i < length; i++) {
            Sprites.draw(g, spriteIds[6], pressedId == i + 1150 ? 7 : 6, profileMenuRects[i][0], profileMenuRects[i][1]);
            String label;
            if (i == 0) {
                if (plots[currentPlot].registered) {
                    label = Settings.get("AUTO");
                } else {
                    label = Settings.get("REGI");
                }
            } else {
                label = Settings.get(menuLabels[i]);
            }
            fonts[0].drawString(g, label, profileMenuRects[i][0] + 95, profileMenuRects[i][1] + 4, 17);
        }
    }

    // Shows a text box and blocks until the player confirms or cancels it
    private int askFriendNumber() {
        // Blocks the game thread while the box is on screen; commandAction on the UI thread ends
        // the wait. Returns 0 on cancel, 1 when the SMS was sent and 2 when sending failed.
        int result = 0;
        sound.stop();
        musicLooping = false;
        inputResult = 0;
        // the entered text is used as the SMS recipient
        numberInput = new TextBox(Settings.get("frnd_hd"), "", 12, TextField.PHONENUMBER);
        okCommand = new Command(Settings.get("T5"), Command.OK, 1);
        cancelCommand = new Command(Settings.get("T146"), Command.CANCEL, 2);
        numberInput.addCommand(okCommand);
        numberInput.addCommand(cancelCommand);
        numberInput.setCommandListener(this);
        gameMIDlet.displayState = 3;
        Display.getDisplay(gameMIDlet.instance).setCurrent(numberInput);
        while (inputResult == 0) {
            try {
                Thread.sleep(5L);
            } catch (Exception ex) {
            }
        }
        gameMIDlet.displayState = 1;
        Display.getDisplay(gameMIDlet.instance).setCurrent(this);
        numberInput = null;
        cancelCommand = null;
        okCommand = null;
        if (enteredText != null) {
            if (ByteStream.sendSms(enteredText, Settings.get("FRNDT"))) {
                result = 1;
            } else {
                result = 2;
            }
        }
        return result;
    }
}
