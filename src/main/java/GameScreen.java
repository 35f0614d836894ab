import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Declared volatile so that a write from another thread is seen by the thread running run() on
     * its next read, without extra locking.
     */
    private volatile Thread thread;
    /**
     * Static fields such as this one belong to the class, so their values carry over into any
     * later GameScreen instance created in the same run.
     */
    private static String basePath = "";
    private static byte mode = 1;
    private static byte difficulty = 4;
    /**
     * screenWidths and heights are parallel, with 18 entries each. Index i pairs a width with a
     * height, such as 176 with 220 at index 0, so both arrays must change together.
     */
    private short[] screenWidths = new short[]{(short)176, (short)176, (short)128, (short)128, (short)240, (short)132, (short)130, (short)176, (short)208, (short)176, (short)240, (short)176, (short)128, (short)320, (short)220, (short)128, (short)128, (short)240};
    private short[] heights = new short[]{(short)220, (short)208, (short)160, (short)128, (short)320, (short)176, (short)130, (short)204, (short)320, (short)205, (short)300, (short)196, (short)220, (short)240, (short)176, (short)116, (short)148, (short)297};
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private Graphics bufferGraphics2;
    private InputStream resourceStream = null;
    private Graphics[] layerGraphics = new Graphics[2];
    private AstralMobile midlet;
    private Random random = new Random();
    private RecordStore recordStore;
    private Player player;
    private VolumeControl volumeControl;
    private Image logoImage = null;
    private Image spriteSheet = null;
    private Image[] mapBuffers = new Image[]{null, null};
    private static Image background;
    private static Image backdrop = null;
    private Image buffer;
    private Image fontImage;
    private static int bufferIndex = 0;
    private static boolean fullRedraw;
    private static int cameraX;
    private static int lives;
    private static int cameraY;
    private static int prevCameraY;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * A fixed 1160-byte static buffer, shared across instances.
     */
    private static byte[] levelData = new byte[1160];
    private static int bonus;
    private static int delay;
    private int cameraX2;
    private int cameraY2;
    private int boardWidth;
    private int mapWidth;
    private int cursorX;
    private int offsetY2;
    private int bufferWidth;
    private int bufferHeight;
    private static byte direction = 0;
    private static byte facing = 0;
    private static byte jumpState;
    private static byte animFrame;
    private static byte moveTimer;
    private static byte maxLevel = 9;
    private static int flag;
    private static int lastSpawnTick;
    private static int clockTicks;
    private static int counter;
    private static byte heldKey;
    private static byte levelCount;
    private static byte difficulty3;
    private String currentLabel;
    private String currentChar;
    private String helpText;
    private String aboutText;
    private String[] messages = new String[45];
    private String[] messages2 = new String[12];
    private static byte musicVolume;
    private static byte loadedTileSet;
    private boolean actionHeld;
    private byte actionState;
    private byte cooldown = 0;
    private int hitX;
    private int columnOffset;
    private int pressedKey;
    private int pendingKey;
    private int actionCode;
    private int gameAction;
    private boolean initialized = false;
    private long frameTime;
    private long elapsedTime;
    private boolean active = true;
    private static boolean actionPending;
    private static byte dirCode;
    private Font labelFont;
    private Font boldFont;
    private Font largeFont;
    private Font textFont;
    private Font titleFont;
    private int labelHeight;
    private int lineSpacing;
    private int boldHeight;
    private int boxHeight;
    private int boxX;
    /**
     * RecordStore numbers records from 1, so these IDs begin at 1 and must stay distinct.
     */
    private int configRecordId = 1;
    private int nameRecordId = 2;
    private int namesRecordId = 3;
    private int byteIndex;
    private int currentScore;
    private static int sceneId;
    private static int leftAction;
    private static int downAction;
    private static int rightAction;
    private static int fadeLevel;
    private static int shakeX;
    private static int bombCount;
    private boolean pendingInput = false;
    private int difficulty2 = 2;
    private boolean debugMode = false;
    private long lastKeyTime = 0L;
    private boolean keyHeld = false;
    private int lastFocusX;
    private int spriteBase;
    private int tileX = 0;
    private int tileY = 0;
    private int drawX = 0;
    private int charIndex = 0;
    private int charWidth = 0;
    private int charHeight = 0;
    private int drawX2;
    private int otherX;
    private int drawY;
    private int otherY;
    private int bossX;
    private int bossY;
    private int bossHp;
    private int shotCount;
    private int cellValue;
    private int cellIndex;
    private int distY2;
    private int slotBase;
    private int otherBase;
    private int coinCount;
    private int clipHeight;
    private int frame;
    private int absAction;
    private int loopIndex;
    private int armor;
    private int tableBase;
    private int boost;
    private int energy2;
    private int textWidth;
    private int foundSlot;
    private int bulletBase;
    private int columnIndex;
    private int cameraShake;
    private int extraRow;
    private int distX;
    private int distY;
    private int animStep;
    private int playerX;
    private int playerY;
    private int questStep;
    private int prevPlayerX;
    private int goalX;
    private int deltaX;
    private int deltaY;
    private int enemyCount;
    private int lastSelect = 0;
    private int lastAction = 0;
    private short maxValue;
    private short clampStep;
    private short bossMaxHp;
    private static boolean blocked;
    /**
     * tileMap has 13 columns per row, while tileData, cellTriggers and cellKinds have 12. All four
     * have 64 rows.
     */
    private byte[][] tileMap = new byte[64][13];
    private short[][] tileData = new short[64][12];
    private byte[][] cellTriggers = new byte[64][12];
    private byte[][] cellKinds = new byte[64][12];
    /**
     * hitboxLeft and hitboxRight are parallel, with 22 entries each. At every index the right
     * value is at least the left one, for example 32 and 47 at index 2.
     */
    private short[] hitboxLeft = new short[]{(short)0, (short)49, (short)32, (short)32, (short)32, (short)21, (short)24, (short)17, (short)91, (short)32, (short)16, (short)15, (short)4, (short)13, (short)4, (short)48, (short)32, (short)30, (short)32, (short)3, (short)58, (short)0};
    private short[] hitboxRight = new short[]{(short)0, (short)49, (short)47, (short)47, (short)47, (short)23, (short)29, (short)20, (short)91, (short)47, (short)16, (short)15, (short)12, (short)13, (short)12, (short)48, (short)47, (short)31, (short)47, (short)3, (short)64, (short)0};
    private short stride = 10;
    private short tileRows = 5;
    private short bgColumns = 4;
    private short bgRows = 5;
    /**
     * Instance initializers run in textual order, so stride and tileRows must stay declared above
     * this line; if they were moved below it, both would still be zero here and the array would
     * get length zero instead of 5 * 10 = 50.
     */
    private short[] spriteData = new short[tileRows * stride];
    /**
     * Sized bgRows * bgColumns = 5 * 4 = 20 entries. The same ordering rule as spriteData applies
     * to bgRows and bgColumns.
     */
    private short[] animData = new short[bgRows * bgColumns];
    private static long lastTick;
    private static long frameTime2;
    private static short groundY = 144;
    private static byte[] jumpTable;
    private static byte[] offsetY;
    private static byte[] pathDeltas;
    private static short idleTime;
    private static short maxFrame;
    private static short frameLimit;
    private static short bonusLimit;
    private static short spawnType;
    private static byte minY;
    private static byte maxY;
    private short pressedKeys;
    private byte keyColorA;
    private byte keyColorB;
    private byte moveZ;
    /**
     * The item tables from here through frameFlags all have 20 entries and share one index. A new
     * entry has to be added to every one of them.
     */
    private byte[] itemTypes = new byte[]{(byte)0, (byte)0, (byte)11, (byte)0, (byte)7, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
    private byte[] itemLevels = new byte[]{(byte)0, (byte)0, (byte)15, (byte)0, (byte)14, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
    private short[] itemSprites = new short[]{(short)0, (short)0, (short)105, (short)181, (short)216, (short)0, (short)0, (short)0, (short)0, (short)242, (short)0, (short)0, (short)0, (short)0, (short)0, (short)194, (short)168, (short)0, (short)233, (short)0};
    private byte[] attackDelay = new byte[]{(byte)0, (byte)0, (byte)4, (byte)0, (byte)4, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)8, (byte)0, (byte)0, (byte)0, (byte)0};
    /**
     * Java bytes hold -128 to 127. Entries such as 120 here and 110 in damage sit close to that
     * limit, and any value above 127 would wrap negative through the cast.
     */
    private byte[] itemValues = new byte[]{(byte)0, (byte)0, (byte)100, (byte)0, (byte)120, (byte)0, (byte)0, (byte)0, (byte)0, (byte)15, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)22, (byte)13, (byte)0, (byte)0, (byte)0};
    private short[] itemDelays = new short[]{(short)0, (short)0, (short)116, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0};
    private short[] itemIds = new short[]{(short)0, (short)0, (short)129, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0};
    private byte[] damage = new byte[]{(byte)0, (byte)0, (byte)25, (byte)15, (byte)5, (byte)0, (byte)0, (byte)0, (byte)0, (byte)10, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)5, (byte)5, (byte)0, (byte)110, (byte)0};
    private short[] attackFrame = new short[]{(short)0, (short)0, (short)124, (short)191, (short)240, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)210, (short)179, (short)0, (short)0, (short)0};
    /**
     * Every nonzero entry is one more than attackFrame at the same index, so 124 gives 125 and 179
     * gives 180.
     */
    private short[] frameOffsets = new short[]{(short)0, (short)0, (short)125, (short)192, (short)241, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)0, (short)211, (short)180, (short)0, (short)0, (short)0};
    private short[] deathFrame = new short[]{(short)0, (short)0, (short)55, (short)20, (short)90, (short)0, (short)0, (short)0, (short)0, (short)80, (short)0, (short)0, (short)0, (short)0, (short)0, (short)85, (short)30, (short)0, (short)200, (short)0};
    private byte[] frameFlags = new byte[]{(byte)0, (byte)0, (byte)1, (byte)1, (byte)2, (byte)0, (byte)0, (byte)0, (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)1, (byte)0, (byte)3, (byte)0};
    private short spriteBase2 = 2944;
    /**
     * Length is spriteBase2 + 108 = 3052. Every named slot below sits at spriteBase2 + 0 through +
     * 105, so the highest, keyTaken at 3049, stays in bounds. A new slot past + 107 needs this
     * size raised, and spriteBase2 must stay declared above this line.
     */
    private short[] sprites = new short[spriteBase2 + 108];
    private short[] levelTable = new short[704];
    // slot indices into sprites, counted from spriteBase2
    private short pathOffset = spriteBase2;
    /**
     * Ten slots separate pathOffset from caughtCount, at 2944 and 2954.
     */
    private short caughtCount = (short)(spriteBase2 + 10);
    private short messageTimer = (short)(spriteBase2 + 11);
    private short endSlot = (short)(spriteBase2 + 12);
    /**
     * endSlot is at 2956 and exitSlot at 2990, so offsets + 13 to + 57 carry no name here.
     */
    private short exitSlot = (short)(spriteBase2 + 58);
    private short exitTileX = (short)(spriteBase2 + 59);
    private short exitTileY = (short)(spriteBase2 + 60);
    private short eventBase = (short)(spriteBase2 + 61);
    private short playerTileXIndex = (short)(spriteBase2 + 62);
    private short playerTileYIndex = (short)(spriteBase2 + 63);
    private short exitTileXIndex = (short)(spriteBase2 + 64);
    private short exitTileYIndex = (short)(spriteBase2 + 65);
    private short crateXSlot = (short)(spriteBase2 + 66);
    private short crateYSlot = (short)(spriteBase2 + 67);
    private short altWarpXIndex = (short)(spriteBase2 + 68);
    private short altWarpYIndex = (short)(spriteBase2 + 69);
    private short spriteWalk = (short)(spriteBase2 + 70);
    private short spriteTurn = (short)(spriteBase2 + 71);
    private short spriteLook = (short)(spriteBase2 + 72);
    private short spriteSmile = (short)(spriteBase2 + 73);
    private short coinXSlot = (short)(spriteBase2 + 74);
    private short coinYSlot = (short)(spriteBase2 + 75);
    private short keyXSlot = (short)(spriteBase2 + 76);
    private short keyYSlot = (short)(spriteBase2 + 77);
    private short doorXSlot = (short)(spriteBase2 + 78);
    private short doorYSlot = (short)(spriteBase2 + 79);
    private short spriteCoin = (short)(spriteBase2 + 80);
    private short spreadShotFlag = (short)(spriteBase2 + 81);
    private short rapidFireFlag = (short)(spriteBase2 + 82);
    private short flagBase = (short)(spriteBase2 + 83);
    private short bombUsedFlag = (short)(spriteBase2 + 84);
    private short alarmFlag = (short)(spriteBase2 + 85);
    private short spriteLever = (short)(spriteBase2 + 86);
    private short spriteSwitch = (short)(spriteBase2 + 87);
    private short sentinelIndex = (short)(spriteBase2 + 88);
    private short spriteBell = (short)(spriteBase2 + 89);
    /**
     * After spriteBell at + 89, offsets + 90 to + 100 carry no name before flagIndex at + 101.
     */
    private short flagIndex = (short)(spriteBase2 + 101);
    private short messageDurationIndex = (short)(spriteBase2 + 102);
    private short alertIndex = (short)(spriteBase2 + 103);
    private short killSlot = (short)(spriteBase2 + 104);
    private short keyTaken = (short)(spriteBase2 + 105);
    private static short[] flagTable;
    private static byte swapFlag;
    private short lastSpriteId;
    private short emptyTile;
    private byte[] moveSpeeds = new byte[]{(byte)0, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)2, (byte)2, (byte)2, (byte)2, (byte)0, (byte)0};
    private static short[] mapRowA;
    private static short[] mapRowB;
    private static short[] mapRowC;
    private static short[] mapRowD;
    private static short[] spriteOffsetX;
    private static short[] spriteOffsetY;
    private static byte[] spriteWidths;
    private static byte[] spriteHeights;
    private static byte[] spriteFlipFlags;
    private static byte[] swapFlags;
    private static byte[] anchorY;
    private static short titleSprite;
    private static short boostAmount;
    private static short idleFrame;
    private static short fireFrame;
    private static short endFrame;
    private static short cursorSprite;
    private static short cursorSpeed;
    private static short[] enemyHp;
    private static short[] enemySpeed;
    private static short[] enemyDamage;
    private static int[] channelState;
    private static short[] barWidths;
    private static short[] barHeights;
    private short playerSlot = 1568;
    private byte[] dirDeltas = new byte[]{(byte)1, (byte)1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)1, (byte)1};
    private byte[] animSteps = new byte[]{(byte)1, (byte)1, (byte)2, (byte)3, (byte)3, (byte)3};
    private short[] frameStart = new short[]{(short)154, (short)155, (short)158, (short)159, (short)156, (short)157, (short)160};
    /**
     * frameStart, frameEnd and swapFlagsLocal all have 7 entries.
     */
    private short[] frameEnd = new short[]{(short)154, (short)155, (short)158, (short)159, (short)156, (short)157, (short)160};
    /**
     * Has 13 entries, the same count as pathDeltas.
     */
    private short[] jumpHeights = new short[]{(short)0, (short)0, (short)0, (short)4, (short)5, (short)5, (short)1, (short)1, (short)1, (short)1, (short)2, (short)2, (short)3};
    private byte[] swapFlagsLocal = new byte[]{(byte)0, (byte)0, (byte)0, (byte)1, (byte)1, (byte)1, (byte)0};
    private short bombRadius = 100;
    /**
     * grantTable and activeFlags both have 17 entries and differ only at index 2.
     */
    private byte[] grantTable = new byte[]{(byte)0, (byte)0, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1};
    private byte[] activeFlags = new byte[]{(byte)0, (byte)0, (byte)0, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1};
    private String[] mainItems = new String[]{"Start", "Help & Control", "High scores", "Sound: on/off", "About", "Exit"};
    /**
     * Holds one position per mainItems entry, six each, so adding a menu entry means growing both
     * itemX and itemY.
     */
    private int[] itemX = new int[6];
    private int[] itemY = new int[6];
    private String[] gameMenuItems = new String[]{"New Game", "Continue"};
    private String[] introItems = new String[]{"Show me intro", "Skip Intro"};
    private String[] pauseItems = new String[]{"Resume", "Exit"};
    private String[] soundItems = new String[]{"Sound: No", "Sound: Yes"};
    private static byte menuIndex;
    private byte blinkDelay2;
    private short[] eventIds = new short[]{(short)266, (short)267, (short)268, (short)269, (short)266, (short)270, (short)268, (short)271};
    private short frameIndex;
    private short animCounter;
    private short[] letterOrder = new short[]{(short)0, (short)73, (short)272, (short)54, (short)161, (short)162, (short)154, (short)155, (short)158, (short)157, (short)156, (short)159};
    private String[] charset = new String[]{" ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "R",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".",
            "-", "&", "_"};
    private String[] highScoreHeaders = new String[]{"HIGH SCORES", "Name", "Score", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
    private byte[] initials = new byte[]{(byte)1, (byte)25, (byte)5, (byte)12, (byte)1, (byte)22, (byte)7, (byte)7, (byte)5, (byte)4, (byte)10, (byte)0, (byte)3, (byte)3, (byte)3, (byte)3, (byte)10, (byte)11, (byte)9, (byte)0, (byte)0};
    private int[] highScoreValues = new int[]{55000, 40100, 35510, 10000, 4000};
    private byte[] recordBuffer = new byte[30];
    private short selectedHighScore = 0;
    /**
     * Sized 13 to match highScoreHeaders, one position per header.
     */
    private short[] labelX = new short[13];
    private short[] labelY = new short[13];
    private int rowOffset;
    private int colOffset;
    private int cellX;
    private int blinkDelay;
    private short cursorTick = 0;
    private int hudLeft;
    private int hudTop;
    private int hudRight;
    private int hudBottom;
    private int gaugeLevel;
    private int gaugeMax;
    private int gaugeWidth;
    private int gaugeHeight;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private int digitWidth;
    private int digitValue;
    private int pendingSound = 0;
    private boolean musicPlaying = false;
    private static byte bgmId;
    private static byte hasBoost;
    private static byte blinkFlag;
    private static byte extraShotUnlocked;
    private static short shotType;
    private static short ammo;
    private static short energy;
    private static int energyValue;
    private static short prevVolume;
    private static boolean levelComplete;
    private static boolean exitRequested;
    private static byte level;
    private static boolean fullScreen;
    private static boolean smoothScroll;

    static {
        // This block runs once at class initialization, after the static field initializers above
        // it. Values set here are in place before the first GameScreen is constructed.
        new RgbColor(0, 14, 118);
        new RgbColor(255, 255, 255);
        // jumpTable and offsetY both hold 6 entries.
        jumpTable = new byte[]{(byte)5, (byte)15, (byte)15, (byte)25, (byte)25, (byte)35};
        offsetY = new byte[]{(byte)7, (byte)12, (byte)3, (byte)12, (byte)3, (byte)7};
        // Thirteen entries that step down in pairs from 5 to 1, matching the length of
        // jumpHeights.
        pathDeltas = new byte[]{(byte)5, (byte)5, (byte)4, (byte)4, (byte)3, (byte)3, (byte)2, (byte)2, (byte)1, (byte)1, (byte)1, (byte)1, (byte)1};
        idleTime = 57;
        maxFrame = 60;
        frameLimit = 1;
        bonusLimit = 500;
        spawnType = 2;
        minY = 19;
        maxY = 27;
        flagTable = new short[150];
        mapRowA = new short[21];
        mapRowB = new short[21];
        mapRowC = new short[21];
        mapRowD = new short[21];
        // These seven tables share one length of 288, so a single index reaches the matching entry
        // in each.
        spriteOffsetX = new short[288];
        spriteOffsetY = new short[288];
        spriteWidths = new byte[288];
        spriteHeights = new byte[288];
        spriteFlipFlags = new byte[288];
        swapFlags = new byte[288];
        anchorY = new byte[288];
        titleSprite = 37;
        boostAmount = 3;
        idleFrame = 5;
        fireFrame = 48;
        endFrame = 29;
        cursorSprite = 131;
        cursorSpeed = 5;
        // enemyHp, enemySpeed, enemyDamage, barWidths and barHeights all hold 10 entries.
        enemyHp = new short[]{(short)8, (short)28, (short)39, (short)56, (short)0, (short)0, (short)76, (short)93, (short)106, (short)160};
        enemySpeed = new short[]{(short)3, (short)5, (short)5, (short)5, (short)0, (short)0, (short)3, (short)5, (short)1, (short)5};
        enemyDamage = new short[]{(short)86, (short)0, (short)0, (short)0, (short)75, (short)0, (short)212, (short)0, (short)88, (short)0};
        channelState = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        barWidths = new short[]{(short)10, (short)5, (short)22, (short)22, (short)5, (short)5, (short)10, (short)13, (short)25, (short)0};
        barHeights = new short[]{(short)11, (short)8, (short)8, (short)8, (short)8, (short)8, (short)15, (short)7, (short)16, (short)8};
        shotType = 1;
        prevVolume = 0;
        levelComplete = false;
        exitRequested = false;
        fullScreen = false;
        smoothScroll = false;
    }
}
