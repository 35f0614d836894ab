import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas: screen setup, game texts and key input.
 * The canvas runs its own frame loop on a thread. The shared state is mostly in static fields, so
 * it stays the same across instances.
 */
final class GameScreen extends GameCanvas implements Runnable {
    /**
     * The thread running the game loop. Declared volatile so that a write from another thread is
     * seen by the thread running run() on its next read, without extra locking.
     */
    private volatile Thread gameThread;
    /**
     * Static fields such as this one belong to the class, so their values carry over into any
     * later GameScreen instance created in the same run.
     */
    private static String basePath = "";
    private static byte inputMode = 1;
    private static byte screenSizeIndex = 4;
    /**
     * screenWidths and screenHeights are parallel, with 18 entries each, and both are indexed by
     * screenSizeIndex. Index i pairs a width with a height, such as 176 with 220 at index 0, so
     * both arrays must change together. Index 4 gives a 240 by 320 screen.
     */
    private short[] screenWidths = new short[]{176, 176, 128, 128, 240, 132, 130, 176, 208, 176, 240, 176, 128, 320, 220, 128, 128, 240};
    private short[] screenHeights = new short[]{220, 208, 160, 128, 320, 176, 130, 204, 320, 205, 300, 196, 220, 240, 176, 116, 148, 297};
    // Main graphics context
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private Graphics hudPatchGraphics;
    private InputStream resourceStream = null;
    // Double buffers for the map
    private Graphics[] layerGraphics = new Graphics[2];
    private AstralMobile midlet;
    private Random random = new Random();
    private RecordStore recordStore;
    // MIDI player
    private Player player;
    private VolumeControl volumeControl;
    private Image tileSetImage = null;
    private Image spriteSheet = null;
    private Image[] mapBuffers = new Image[]{null, null};
    private static Image background;
    private static Image backdrop = null;
    private Image buffer;
    private Image hudPatch;
    private static int bufferIndex = 0;
    // set when the tile map must be redrawn
    private static boolean fullRedraw;
    private static int cameraX;
    private static int prevMapX;
    private static int cameraY;
    private static int prevMapY;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * A fixed 1160-byte static buffer, shared across instances.
     */
    private static byte[] levelData = new byte[1160];
    private static int boardColumns;
    private static int boardRows;
    private int boardX;
    private int boardY;
    private int boardWidth;
    private int boardHeight;
    private int cursorX;
    private int hudY;
    private int bufferWidth;
    private int bufferHeight;
    private static byte screenState = 0;
    private static byte playStep = 0;
    private static byte screenStep;
    private static byte subStep;
    private static byte nextScreenState;
    private static byte maxLevel = 9;
    private static int randomBit;
    private static int randomRoll;
    private static int randomDir;
    private static int randomPick;
    private static byte currentLevel;
    private static byte reachedLevel;
    private static byte playerFacing;
    private String currentLabel;
    private String charText;
    private String lineText;
    // text of the pop-up message box at the centre of the board
    private String popupText;
    /**
     * The textIndex passed to drawWrappedText must be below 45.
     */
    private String[] messages = new String[45];
    private String[] popupMessages = new String[12];
    private static byte tileSet;
    private static byte loadedTileSet;
    private boolean firePressed;
    private byte fireKeyState;
    private byte softKeyCooldown = 0;
    private int buttonStates;
    private int releasedKey;
    private int pressedKey;
    private int pendingKey;
    private int actionCode;
    private int gameAction;
    private boolean initialized = false;
    private long frameTime;
    private long frameStartTime;
    private boolean active = true;
    private static boolean actionPending;
    /** 1 = up, 2 = right, 3 = down, 4 = left */
    private static byte dirCode;
    private Font labelFont;
    private Font boldFont;
    private Font largeFont;
    private Font textFont;
    private Font titleFont;
    private int labelHeight;
    private int lineSpacing;
    private int boldHeight;
    private int textHeight;
    private int titleHeight;
    /**
     * Rec ID for the reached level. RecordStore numbers records from 1, so these IDs begin at 1
     * and must stay distinct.
     */
    private int levelRecordId = 1;
    /** Rec ID for the name data */
    private int nameRecordId = 2;
    /** Rec ID for the score data */
    private int scoreRecordId = 3;
    /** Byte Index Pointer */
    private int byteIndex;
    private int storedScore;
    private static int upKey;
    private static int downKey;
    private static int leftKey;
    private static int rightKey;
    private static int fireKey;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private boolean adShown = false;
    private int firstAdLevel = 2;
    private boolean resetCommandOnRelease = false;
    /**
     * Media time in microseconds, saved by stopMusic so the next playMusic can resume from it.
     */
    private long musicPosition = 0L;
    private boolean resumeMusic = false;
    private int lastFocusX;
    private int spriteBase;
    private int tileX = 0;
    private int tileY = 0;
    private int drawX = 0;
    private int rowY = 0;
    private int rowStartX = 0;
    private int tileIndex = 0;
    private int posX;
    private int otherX;
    private int posY;
    private int otherY;
    private int stripStart;
    private int bossY;
    private int firstSolidTile;
    private int lastSolidTile;
    private int cellValue;
    private int cellIndex;
    private int distY2;
    // offset of the current object slot in sprites
    private int slotBase;
    private int otherBase;
    private int linkedBase;
    private int clipHeight;
    private int frame;
    private int absAction;
    private int loopIndex;
    private int moveStep;
    private int tableBase;
    private int boost;
    private int objectType;
    private int textWidth;
    // slot number found by a slot search
    private int foundSlot;
    // offset of the slot handed out by findFreeSlot
    private int freeSlotBase;
    private int columnIndex;
    private int extraColumn;
    private int extraRow;
    private int distX;
    private int distY;
    private int animStep;
    private int playerX;
    private int playerY;
    private int tileKind;
    private int targetX;
    private int targetY;
    private int deltaX;
    private int deltaY;
    private int targetBase;
    private int scrollDX = 0;
    private int scrollDY = 0;
    private short maxHealth;
    private short clampStep;
    private short extraLifeBlinkPhase;
    private static boolean blocked;
    /**
     * tileMap has 13 rows per column, while tileData, cellTriggers and cellKinds have 12. All four
     * have 64 columns of 20 pixels, covering x from 0 to 1279. The 13th row is needed because
     * lookups of (y + 1) / 20 can reach row 12 when y + 1 is 240.
     */
    private byte[][] tileMap = new byte[64][13];
    /**
     * The map is 64 columns by 12 rows of 20 px tiles, which is 1280x240 px.
     */
    private short[][] tileData = new short[64][12];
    private byte[][] cellTriggers = new byte[64][12];
    private byte[][] cellKinds = new byte[64][12];
    /**
     * typeFirstSlot and typeLastSlot are parallel, with 22 entries each. At every index the last
     * slot is at least the first one, for example 32 and 47 at index 2.
     */
    private short[] typeFirstSlot = new short[]{0, 49, 32, 32, 32, 21, 24, 17, 91, 32, 16, 15, 4, 13, 4, 48, 32, 30, 32, 3, 58, 0};
    private short[] typeLastSlot = new short[]{0, 49, 47, 47, 47, 23, 29, 20, 91, 47, 16, 15, 12, 13, 12, 48, 47, 31, 47, 3, 64, 0};
    /**
     * This is declared above shotTypes because that array's size reads it while the fields are
     * being initialised.
     */
    private short shotStride = 10;
    private short shotTypeCount = 5;
    private short effectStride = 4;
    private short effectTypeCount = 5;
    /**
     * Instance initializers run in textual order, so shotStride and shotTypeCount must stay
     * declared above this line; if they were moved below it, both would still be zero here and
     * the array would get length zero instead of 5 * 10 = 50.
     */
    private short[] shotTypes = new short[shotTypeCount * shotStride];
    /**
     * Sized effectTypeCount * effectStride = 5 * 4 = 20 entries. The same ordering rule as
     * shotTypes applies to effectTypeCount and effectStride.
     */
    private short[] effectTypes = new short[effectTypeCount * effectStride];
    private static long lastTick;
    private static long currentTime;
    private static short counterDigitFrame = 144;
    private static byte[] crystalSeatX;
    private static byte[] crystalSeatY;
    private static byte[] pathDeltas;
    private static short bombFirstFrame;
    private static short bombLastFrame;
    private static short bombFrameDelay;
    private static short bombFuse;
    private static short bombEffect;
    private static byte bombTimerField;
    private static byte ownerField;
    private short blockTile;
    private byte brokenTileA;
    private byte brokenTileB;
    private byte openDoorTile;
    /**
     * The per-type tables from here through manaDrops all have 20 entries and share one index. A
     * new entry has to be added to every one of them.
     */
    private byte[] shotOffsetX = new byte[]{0, 0, 11, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] shotOffsetY = new byte[]{0, 0, 15, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private short[] standFrames = new short[]{0, 0, 105, 181, 216, 0, 0, 0, 0, 242, 0, 0, 0, 0, 0, 194, 168, 0, 233, 0};
    private byte[] actionChance = new byte[]{0, 0, 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0};
    /**
     * Java bytes hold -128 to 127. Entries such as 120 here and 110 in damage sit close to that
     * limit, and any value above 127 would wrap negative through the cast.
     */
    private byte[] attackRanges = new byte[]{0, 0, 100, 0, 120, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 22, 13, 0, 0, 0};
    private short[] typeDoorEnterFrames = new short[]{0, 0, 116, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private short[] typeDoorExitFrames = new short[]{0, 0, 129, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] damage = new byte[]{0, 0, 25, 15, 5, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 5, 5, 0, 110, 0};
    private short[] corpseFrameRight = new short[]{0, 0, 124, 191, 240, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 210, 179, 0, 0, 0};
    /**
     * Every nonzero entry is one more than corpseFrameRight at the same index, so 124 gives 125
     * and 179 gives 180.
     */
    private short[] corpseFrameLeft = new short[]{0, 0, 125, 192, 241, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 211, 180, 0, 0, 0};
    private short[] killScore = new short[]{0, 0, 55, 20, 90, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 85, 30, 0, 200, 0};
    private byte[] manaDrops = new byte[]{0, 0, 1, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0};
    /**
     * The slot area holds 92 slots of 32 shorts (92 * 32 = 2944). Level-wide values such as
     * crystalsPlaced follow in the 108 entries after stateBase.
     */
    private short stateBase = 2944;
    /**
     * Sprite records of 32 shorts each, addressed as slot << 5 (the player slot 49 starts at
     * 1568), followed by level-wide values. Length is stateBase + 108 = 3052. Every named slot
     * below sits at stateBase + 0 through + 105, so the highest, finalWarpDone at 3049, stays in
     * bounds. A new slot past + 107 needs this size raised, and stateBase must stay declared above
     * this line.
     */
    private short[] sprites = new short[stateBase + 108];
    /**
     * The object-type table: 22 rows of 32 shorts. Per-type rows are addressed as type << 5, and
     * fixed blocks by bases such as 160 or 192.
     */
    private short[] typeTable = new short[704];
    /**
     * From here through finalWarpDone, the fields hold indices into sprites, not the values
     * themselves; read and write them as sprites[messageTimer] and so on. The values sit after the
     * slot area at stateBase plus a fixed offset. sprites has only 108 shorts there, so each
     * offset must stay below 108.
     */
    private short doorTargets = stateBase;
    /**
     * Ten slots separate doorTargets from crystalsPlaced, at 2944 and 2954.
     */
    private short crystalsPlaced = (short)(stateBase + 10);
    private short crystalJustPlaced = (short)(stateBase + 11);
    private short messageTimer = (short)(stateBase + 12);
    /**
     * messageTimer is at + 12 and hasExit at + 58, so offsets + 13 to + 57 carry no name here.
     */
    private short hasExit = (short)(stateBase + 58);
    private short exitTileX = (short)(stateBase + 59);
    private short exitTileY = (short)(stateBase + 60);
    private short messageShown = (short)(stateBase + 61);
    private short teleportAX = (short)(stateBase + 62);
    private short teleportAY = (short)(stateBase + 63);
    private short teleportBX = (short)(stateBase + 64);
    private short teleportBY = (short)(stateBase + 65);
    private short teleportATargetX = (short)(stateBase + 66);
    private short teleportATargetY = (short)(stateBase + 67);
    private short teleportBTargetX = (short)(stateBase + 68);
    private short teleportBTargetY = (short)(stateBase + 69);
    private short teleportRestorePending = (short)(stateBase + 70);
    private short teleportTileXIndex = (short)(stateBase + 71);
    private short teleportTileYIndex = (short)(stateBase + 72);
    private short teleportRestoreTimer = (short)(stateBase + 73);
    private short extraLifeTileX = (short)(stateBase + 74);
    private short extraLifeTileY = (short)(stateBase + 75);
    private short doorXIndex = (short)(stateBase + 76);
    private short doorYIndex = (short)(stateBase + 77);
    private short warriorTileX = (short)(stateBase + 78);
    private short warriorTileY = (short)(stateBase + 79);
    private short warriorFreed = (short)(stateBase + 80);
    private short extraLifeTaken = (short)(stateBase + 81);
    private short bombBonusTaken = (short)(stateBase + 82);
    private short extraShotTaken = (short)(stateBase + 83);
    private short flashPending = (short)(stateBase + 84);
    private short extraLifeBlink = (short)(stateBase + 85);
    private short extraLifeBlinkSteps = (short)(stateBase + 86);
    private short extraLifeBlinkTicks = (short)(stateBase + 87);
    private short paused = (short)(stateBase + 88);
    private short activeBonuses = (short)(stateBase + 89);
    /**
     * activeBonuses + type reaches + 94 for bonus types 0 to 5; offsets + 95 to + 100 carry no name
     * before alertMessage at + 101.
     */
    private short alertMessage = (short)(stateBase + 101);
    private short alertMessageTimer = (short)(stateBase + 102);
    private short skullDeathReady = (short)(stateBase + 103);
    private short killCount = (short)(stateBase + 104);
    private short finalWarpDone = (short)(stateBase + 105);
    // replacement tile after a hit, 0 for none
    private static short[] tileAfterHit;
    private static byte exitDoorTile;
    private short teleportTile;
    private short emptyTile;
    private byte[] levelTileSets = new byte[]{0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 0, 0};
    private static short[] decalX;
    private static short[] decalY;
    private static short[] decalFrames;
    private static short[] decalTimers;
    private static short[] spriteOffsetX;
    private static short[] spriteOffsetY;
    private static byte[] spriteWidths;
    private static byte[] spriteHeights;
    private static byte[] spriteFlipFlags;
    private static byte[] anchorX;
    private static byte[] anchorY;
    private static short fallFrame;
    private static short carrySpeed;
    private static short idleFrame;
    private static short fireFrame;
    private static short doorEnterFrame;
    private static short doorExitFrame;
    private static short shotCost;
    private static short[] hudFieldX;
    private static short[] hudFieldY;
    private static short[] hudFieldIcons;
    private static int[] hudFieldValues;
    private static short[] hudFieldWidths;
    private static short[] hudFieldHeights;
    /** Base of the player's record in sprites: 1568 is 49 << 5, the start of slot 49. */
    private short playerSlot = 1568;
    /**
     * Wobble deltas. The eight add up to zero, so one full wobble cycle leaves y where it started.
     */
    private byte[] wobbleDeltas = new byte[]{1, 1, -1, -1, -1, -1, 1, 1};
    /** Minimum level for each bonus type */
    private byte[] bonusMinLevels = new byte[]{1, 1, 2, 3, 3, 3};
    /* First and last animation frame per bonus type */
    private short[] frameStart = new short[]{154, 155, 158, 159, 156, 157, 160};
    /**
     * frameStart, frameEnd and singleBonusFlags all have 7 entries. Each frameEnd entry equals its
     * frameStart entry, so every bonus type shows a single frame.
     */
    private short[] frameEnd = new short[]{154, 155, 158, 159, 156, 157, 160};
    /** Bonus types picked at random. Has 13 entries, the same count as pathDeltas. */
    private short[] bonusPool = new short[]{0, 0, 0, 4, 5, 5, 1, 1, 1, 1, 2, 2, 3};
    /** Bonus types of which only one may be out at a time */
    private byte[] singleBonusFlags = new byte[]{0, 0, 0, 1, 1, 1, 0};
    /** Score added when a bomb goes off */
    private short bombScore = 100;
    /**
     * weaponAtStart and blasterAtStart both have 17 entries and differ only at index 2.
     */
    private byte[] weaponAtStart = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private byte[] blasterAtStart = new byte[]{0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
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
    private byte menuKeyDelay;
    private short[] cursorFrames = new short[]{266, 267, 268, 269, 266, 270, 268, 271};
    private short frameIndex;
    private short animCounter;
    private short[] helpIcons = new short[]{0, 73, 272, 54, 161, 162, 154, 155, 158, 157, 156, 159};
    /* characters picker for the hiscore */
    private String[] charset = new String[]{" ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "R",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".",
            "-", "&", "_"};
    /**
     * 13 entries, one per labelX/labelY position: title, two headers, then a name and a score for
     * each of the 5 rows. These 10 elements will be overwritten.
     */
    private String[] highScoreLabels = new String[]{"HIGH SCORES", "Name", "Score", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
    /** Initials for the 5 High Scores, as indices into charset */
    private byte[] initials = new byte[]{1, 25, 5, 12, 1, 22, 7, 7, 5, 4, 10, 0, 3, 3, 3, 3, 10, 11, 9, 0, 0};
    /** High score values */
    private int[] highScoreValues = new int[]{55000, 40100, 35510, 10000, 4000};
    /* Scorebuffer */
    private byte[] recordBuffer = new byte[30];
    private short wipeOffset = 0;
    /**
     * Label coordinates, sized 13 to match highScoreLabels, one position per label.
     */
    private short[] labelX = new short[13];
    private short[] labelY = new short[13];
    /** High score row being edited */
    private int editRow;
    /** Selected character of the edited initial */
    private int charsetIndex;
    /** Cursor position in the initials */
    private int cursorPos;
    /** key repeat delay */
    private int keyRepeatDelay;
    /** cursor blink delay */
    private short cursorTick = 0;
    private int boxFrame;
    private int testSlot;
    private int boxBase;
    private int testBase;
    private int boxLeft;
    private int testLeft;
    private int boxRight;
    private int testRight;
    private int boxTop;
    private int testTop;
    private int boxBottom;
    private int testBottom;
    private int digitWidth;
    private int digitValue;
    /** 1 = sound on */
    private int soundOn = 0;
    private boolean musicPlaying = false;
    private static byte savedLives;
    private static byte hasBlueWeapon;
    private static byte hasBlaster;
    private static byte extraShotUnlocked;
    private static short shotType;
    private static short ammo;
    private static short mana;
    /** current score */
    private static int score;
    private static short agingDecal;
    private static boolean levelComplete;
    private static boolean newHighScore;
    private static byte extraLivesGiven;
    private static boolean gameOver;
    private static boolean leaveLevel;

    static {
        // This block runs once at class initialization, after the static field initializers above
        // it. Values set here are in place before the first GameScreen is constructed.
        // crystalSeatX and crystalSeatY both hold 6 entries.
        crystalSeatX = new byte[]{5, 15, 15, 25, 25, 35};
        crystalSeatY = new byte[]{7, 12, 3, 12, 3, 7};
        // Thirteen entries that step down in pairs from 5 to 1, matching the length of
        // bonusPool.
        pathDeltas = new byte[]{5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 1, 1, 1};
        bombFirstFrame = 57;
        bombLastFrame = 60;
        bombFrameDelay = 1;
        bombFuse = 500;
        bombEffect = 2;
        bombTimerField = 19;
        ownerField = 27;
        tileAfterHit = new short[150];
        decalX = new short[21];
        decalY = new short[21];
        decalFrames = new short[21];
        decalTimers = new short[21];
        // These seven tables share one length of 288, so a single index reaches the matching entry
        // in each.
        spriteOffsetX = new short[288];
        spriteOffsetY = new short[288];
        spriteWidths = new byte[288];
        spriteHeights = new byte[288];
        spriteFlipFlags = new byte[288];
        anchorX = new byte[288];
        anchorY = new byte[288];
        fallFrame = 37;
        carrySpeed = 3;
        idleFrame = 5;
        fireFrame = 48;
        doorEnterFrame = 29;
        doorExitFrame = 131;
        shotCost = 5;
        // hudFieldX, hudFieldY, hudFieldIcons, hudFieldWidths and hudFieldHeights all hold 10
        // entries.
        hudFieldX = new short[]{8, 28, 39, 56, 0, 0, 76, 93, 106, 160};
        hudFieldY = new short[]{3, 5, 5, 5, 0, 0, 3, 5, 1, 5};
        hudFieldIcons = new short[]{86, 0, 0, 0, 75, 0, 212, 0, 88, 0};
        hudFieldValues = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        hudFieldWidths = new short[]{10, 5, 22, 22, 5, 5, 10, 13, 25, 0};
        hudFieldHeights = new short[]{11, 8, 8, 8, 8, 8, 15, 7, 16, 8};
        shotType = 1;
        agingDecal = 0;
        levelComplete = false;
        newHighScore = false;
        gameOver = false;
        leaveLevel = false;
    }



    GameScreen(AstralMobile midlet) {
        // Passing false keeps keyPressed and keyReleased calls coming, which the fire and soft key
        // handling relies on.
        super(false);
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.screenGraphics = this.getGraphics();
        // Screen width is read only here. Exactly 240 selects the /240/ assets with screenSizeIndex 4;
        // any other width, including 320, selects /320/ and 13. These statics are overwritten each
        // time a canvas is built.
        if (this.getWidth() == 240) {
            screenSizeIndex = 4;
            basePath = "/240/";
        } else {
            screenSizeIndex = 13;
            basePath = "/320/";
        }
        inputMode = 1;

        /* absolute key codes of the directional, fire and soft keys */
        upKey = 1;
        downKey = 2;
        leftKey = 3;
        rightKey = 4;
        fireKey = 5;
        leftSoftKey = 6;
        rightSoftKey = 7;

        this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        this.boldHeight = this.boldFont.getHeight();
        this.labelHeight = this.labelFont.getHeight();
        this.lineSpacing = this.largeFont.getHeight();
        this.textHeight = this.textFont.getHeight();
        this.titleHeight = this.titleFont.getHeight();

        // Entries are filled in blocks of ten from index 10 to 49. Indices 0 to 9, and any beyond
        // 49, keep the default 0.
        this.shotTypes[10] = 72;
        this.shotTypes[11] = 72;
        this.shotTypes[12] = 71;
        this.shotTypes[13] = 71;
        this.shotTypes[14] = 1;
        this.shotTypes[15] = 9;
        this.shotTypes[16] = 20;
        this.shotTypes[17] = 0;
        this.shotTypes[18] = 13;
        this.shotTypes[19] = 1;
        this.shotTypes[20] = 85;
        this.shotTypes[21] = 85;
        this.shotTypes[22] = 85;
        this.shotTypes[23] = 85;
        this.shotTypes[24] = 1;
        this.shotTypes[25] = 10;
        this.shotTypes[26] = 40;
        this.shotTypes[27] = 3;
        this.shotTypes[28] = 0;
        this.shotTypes[29] = 1;
        this.shotTypes[30] = 126;
        this.shotTypes[31] = 128;
        this.shotTypes[32] = 126;
        this.shotTypes[33] = 128;
        this.shotTypes[34] = 1;
        this.shotTypes[35] = 8;
        this.shotTypes[36] = 25;
        this.shotTypes[37] = 0;
        this.shotTypes[38] = 12;
        this.shotTypes[39] = 1;
        this.shotTypes[40] = 213;
        this.shotTypes[41] = 213;
        this.shotTypes[42] = 213;
        this.shotTypes[43] = 213;
        this.shotTypes[44] = 1;
        this.shotTypes[45] = 10;
        this.shotTypes[46] = 70;
        this.shotTypes[47] = 0;
        this.shotTypes[48] = 12;
        this.shotTypes[49] = 1;
        // Only indices 4 to 11 are set; the rest keep the default 0.
        this.effectTypes[4] = 65;
        this.effectTypes[5] = 70;
        this.effectTypes[6] = 1;
        this.effectTypes[7] = 3;
        this.effectTypes[8] = 80;
        this.effectTypes[9] = 84;
        this.effectTypes[10] = 1;
        this.effectTypes[11] = 70;
        // messages[0] is assembled from several literals appended in order. Every text ends with
        // '^' and many use '#' inside; keep both markers when changing the wording.
        this.messages[0] = "After passing the Khitu mountains and crossing the Yellow Sea, you will arrive at north to the less known continent. ";
        this.messages[0] += "You really can\u2019t say much about this land. If you believe travelers and daredevils who manage to get there and return safely, ";
        this.messages[0] += "you'll know that this land is occupied by the wildest tribes fighting each other. You will also hear the ";
        this.messages[0] += "stories about cannibalism and sacrifices from men offered to their tin gods, about demons and creatures from caves, those stories are common. ";
        this.messages[0] += "Among this wildness and primitive land you will also find the land that may be so called by the man civilized - the Zamor. ";
        this.messages[0] += "It arose from the ruins of ancient Vandhili civilization. According to the legends the Vandhili kingdom was created a couple of thousands of years ago and slowly ";
        this.messages[0] += "became the center of harmony and human ideas. It is not clear what caused its annihilation. But something has remained from that time\u2026";
        this.messages[0] += "The Ahoro\u2019s statues. In Hebrew language it means - without the face. Thousand of them, identical, spread all over the world. ";
        this.messages[0] += "Recently in Zamor something strange is happening. The story form Magoon is going over again\u2026 - very few people dear to travel in those regions. ";
        this.messages[0] += "And even if he makes it back, he always backs with madness in his eyes and words continuously repeated on his lips - the word MOLASAR! ^";
        this.messages[1] = "Somewhere in the Magoon castle. The conversation between master Almar with a young warrior Andragon\u2026 ^";
        this.messages[2] = "I've taught you to deter and annihilate Molasar. So prepare yourself forthwith for journey to the north continent. ^";
        this.messages[3] = "I\u2019m not sure my lord that I can undertake such a task, maybe\u2026? ^";
        this.messages[4] = "I\u2019ve make up my mind.^";
        this.messages[5] = "You are my best apprentice. Use your skills that I have learned you, and the shield of your new armor will provide you with the better protection. ^";
        this.messages[6] = "Good luck! ^";
        this.messages[13] = "A few days later in the Magoon castle... ^";
        this.messages[14] = "Those strange forces that have appeared in here delayed my arrival. By destroying them you just have accelerated your end. ^";
        this.messages[15] = "Your friend can't help you. Now its time for you\u2026 ^";
        this.messages[16] = "Wait!!! ^";
        this.messages[7] = "GAME\u2019S TARGET #The Power Crystal was supposed to detain the Molasar, and four Goddess of Light had to protect the Power Crystal and delivered power to them. Molasar\u2019s Confessors captured the Light Goddess and the crystals were randomly thrown out. Additionally, the Molasar\u2019s Confessors and creatures protect the access to the Power Crystal. Defeat the guards, collect the Power Crystals and place them in the Slots of Destiny. After placing the sixth crystal run to the doors, which guides you to the next underground part of Molasar, and if you survive till the end, you will fight with Him\u2026 ^";
        this.messages[8] = "CONTROLS ##joystick-left: move left #joystick-right: move right # joystick-up: leader climbing #joystick-down: Pentakl throwing (the longer pressed button the further Pentakl flys), walking into the secret doors #joystick-fire: shooting, picking up the crystals, cart use, activating the switches #Star[*]: Skull Death #1, 3: very fast Pentakl throwing  #Right Soft key: Pause in game and exit to menu ## Note for devices with QWERTY keyboard. #To obtain keys: '1', '3' and '*' you have to press FN key (ModifierFunc) and selected key in the same time. ^";
        this.messages[9] = "THE CRYSTALS OF POWER #Basic game target. They should be all placed in Slots of Destiny. The Crystals placed in one place and in the correct position stop Molasar from returning to earth. ##";
        this.messages[9] += "THE SLOTS OF DESTINY #Here you should place all 6 Power Crystals. ##";
        this.messages[9] += "THE CART #It will safely transport the Power Crystal, without the risk of loosing it in case of meeting with the opponent. ##";
        this.messages[9] += "BLUE WEAPON #It's for shooting. Number of shoots is related to number of possessed mana (the magic energy). The magic energy is gained after placing the Power Crystal in the Slot of Destiny or after killing the opponent. Mana also adds some life energy to our character. ##";
        this.messages[9] += "PENTAKL BLASTER #It shots mini bomb with ignition delayed. It becomes active after specific time, or at the moment of touch. ^";
        this.messages[10] = "ENERGY #Adds some life energy (vitality). ##POINTS #Additional points. ##PENTAKLS #Additional bullets for Pentakl Blaster ##EXTRA BLUE POWER #Increases the range of the Blue Weapon ##EXTRA LIVE #One live more ##SKULL DEATH #Exterminates all of the opponents on the screen. You can generate Skull Death when you have got full mana - the indicator change to red but it's risky, it takes 40% your life energy. ^";
        this.messages[11] = "COLLECTABLES ^";
        this.messages[12] = "BONUS ITEMS ^";
        this.messages[17] = "THE END ##thank you for playing Astral Forever ^";
        // Index 18 is never assigned and stays null, as do 30 to 44.
        this.messages[19] = "Level ^";
        this.messages[20] = "You are entering on Tehed\u2019s ground, who hold your antecedes captive.  ^";
        this.messages[21] = "On this stage of journey you will meet the imprisoned warriors. Those poor wretches are cuffed to underground walls. You can set them free by activating the hidden switch. Grateful freed warrior will be helping you in fighting with the evil. ^";
        this.messages[22] = "To obtain all of the Power Crystals you will have to use the secret doors ^";
        this.messages[23] = "Despite the new opponents you will find in the underground also the fake Power Crystals. Picking up such fake crystal will result in explosion and damage to our charter. To make sure that the crystal isn\u2019t fake, throw the Pentakl on it - the fake crystal will explode ^";
        this.messages[24] = "You are leaving this part of underground. You have to go to exit. On the way eliminate the opponents ^";
        this.messages[25] = "Set the Light Goddess free ^";
        this.messages[26] = "To finish the task you have to use switches, which activate teleportation into inaccessible places ^";
        this.messages[27] = "Keep your distance from the place of the imprisoned Light Goddess until you no placing all the Power Crystals in the Slot of Destiny. ^";
        this.messages[28] = "It's the most deadly part of your quest. Be very carefull! ^";
        this.messages[29] = "  #Astral Forever #ver. 1.0.4 ##Example Games ##Discover the mobile world! ^";

        // Index 9 is never assigned and index 11 is set to null explicitly, so both read as null.
        // Index 3 begins with a space, while index 4 carries its own count of 1.
        this.popupMessages[0] = "GAME OVER";
        this.popupMessages[1] = "Try to find extra live";
        this.popupMessages[2] = "The way unlocked";
        this.popupMessages[3] = " Crystals left to find";
        this.popupMessages[4] = "1 Crystal left to find";
        this.popupMessages[5] = "The warrior is free";
        this.popupMessages[6] = "Extra live for points";
        this.popupMessages[7] = "Go to exit!";
        this.popupMessages[8] = "Find exit - hurry up!";
        this.popupMessages[10] = "Skull Death is active[*]";
        this.popupMessages[11] = null;
    }

    protected final void showNotify() {
        // A thread is created only when none is held. hideNotify clears the reference, so the next
        // show builds a new one.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
        }
        this.gameThread.start();
        // No music starts in game state 6 or while muted.
        if (screenState != 6 && !this.musicPlaying) {
            this.playMusic("astralmobile.mid", 50);
        }
    }

    /**
     * Nothing is recomputed here, so the asset path and fonts chosen in the constructor stay in
     * use.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
    }

    protected final void hideNotify() {
        // The reference is cleared under the canvas lock. Because gameThread is volatile, other
        // threads see the null.
        synchronized(this) {
            this.gameThread = null;
        }
        this.stopMusic();
    }

    /**
     * Called when the app ends: the frame loop and the music stop, as when the canvas is hidden.
     */
    final void release() {
        this.hideNotify();
    }

    /**
     * Runs once per poll and rebuilds dirCode and actionPending from scratch. Both are reset first so
     * nothing carries over from the previous poll.
     */
    private void pollInput() {
        dirCode = 0;
        actionPending = false;
        // inputMode 5 takes directions from the last key event instead of polled key states. Any
        // release sets gameAction back to 0, so a direction lasts only while its key is down.
        if (inputMode != 5) {
            this.buttonStates = this.getKeyStates();
            // Only one direction is kept, tested in the order up, down, right, left, so holding up
            // and right gives up.
            if ((this.buttonStates & GameCanvas.UP_PRESSED) != 0) {
                dirCode = 1;
            } else if ((this.buttonStates & GameCanvas.DOWN_PRESSED) != 0) {
                dirCode = 3;
            } else if ((this.buttonStates & GameCanvas.RIGHT_PRESSED) != 0) {
                dirCode = 2;
            } else if ((this.buttonStates & GameCanvas.LEFT_PRESSED) != 0) {
                dirCode = 4;
            }
            // Fire also counts while the fire key or the '5' key is held, as recorded by
            // keyPressed. Releasing one of those two keys clears pressedKey and ends the hold.
            if ((this.buttonStates & GameCanvas.FIRE_PRESSED) == 0 && this.pressedKey != fireKey && this.pressedKey != GameCanvas.KEY_NUM5) {
                this.firePressed = false;
            } else {
                this.firePressed = true;
            }
        } else {
            // The held key's absolute code, compared with the key codes below; none after a release.
            this.absAction = this.gameAction == 0 ? 0 : this.pressedKey;
            // Either the MIDP game action or the absolute key code set in the constructor selects
            // the direction.
            if (this.gameAction == GameCanvas.UP || this.absAction == upKey) {
                dirCode = 1;
            } else if (this.gameAction == GameCanvas.DOWN || this.absAction == downKey) {
                dirCode = 3;
            } else if (this.gameAction == GameCanvas.RIGHT || this.absAction == rightKey) {
                dirCode = 2;
            } else if (this.gameAction == GameCanvas.LEFT || this.absAction == leftKey) {
                dirCode = 4;
            }
            if (this.pressedKey != fireKey && this.pressedKey != GameCanvas.KEY_NUM5) {
                this.firePressed = false;
            } else {
                this.firePressed = true;
            }
        }
        // fire triggers only once per press
        switch(this.fireKeyState) {
            // State 0 waits for a press. The first poll that sees one sets actionPending and moves to state
            // 1, so actionPending is true for exactly one poll even while the key stays held.
            case 0: {
                if (!this.firePressed) break;
                actionPending = true;
                this.fireKeyState = 1;
                break;
            }
            // State 1 returns to 0 only after a poll sees the key released, so another shot needs
            // a fresh press.
            case 1: {
                if (this.firePressed) break;
                this.fireKeyState = 0;
                break;
            }
            default:
                break;
        }
        // In inputMode 6 the soft keys are read here from the press, not on release. The left soft key
        // gives actionCode 2 and the right one gives 1, followed by a cooldown of 6 polls.
        if (inputMode == 6) {
            if (this.softKeyCooldown == 0) {
                if (this.pendingKey == leftSoftKey) {
                    this.actionCode = 2;
                    this.softKeyCooldown = 6;
                    return;
                }
                if (this.pendingKey == rightSoftKey) {
                    this.actionCode = 1;
                    this.softKeyCooldown = 6;
                    return;
                }
            } else {
                // During the cooldown any key pressed is dropped, so soft keys give at most one
                // command per 7 polls. For example, softKeyCooldown counts 6 down to 0 over six polls,
                // and the seventh poll checks again.
                this.pendingKey = 0;
                this.softKeyCooldown--;
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        // Codes are kept as absolute values so negative device codes match the positive constants.
        // pollInput clears pendingKey during the inputMode 6 cooldown, so the copy in pressedKey is
        // the one that lasts.
        this.pendingKey = this.pressedKey = Math.abs(keyCode);
        this.gameAction = this.getGameAction(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        this.releasedKey = Math.abs(keyCode);
        // Outside inputMode 6 the soft keys act on release: left gives actionCode 2 and right gives 1.
        if (inputMode != 6) {
            if (this.releasedKey == leftSoftKey) {
                this.actionCode = 2;
            }
            if (this.releasedKey == rightSoftKey) {
                this.actionCode = 1;
            }
        }
        // Key '0' gives actionCode 2 in every mode.
        if (this.releasedKey == GameCanvas.KEY_NUM0) {
            this.actionCode = 2;
        }
        // Releasing any other key leaves pressedKey unchanged.
        if (this.releasedKey == fireKey || this.releasedKey == GameCanvas.KEY_NUM5) {
            this.pressedKey = 0;
        }
        this.gameAction = 0;
        // When set, this clears any actionCode assigned above in the same release and then disarms
        // itself.
        if (this.resetCommandOnRelease) {
            this.actionCode = 0;
            this.resetCommandOnRelease = false;
        }
    }

    public final void paint(Graphics graphics) { super.paint(graphics); }

    /**
     * Any pending actionCode is cleared before drawing, so a command not consumed before a redraw is
     * lost.
     */
    private void redrawScreen() {
        this.actionCode = 0;
        this.drawFrame(this.screenGraphics);
    }

    private void drawFrame(Graphics graphics) {
        this.flushGraphics();
    }

    /**
     * The first call performs one-time setup: layout, resource tables, images and saved scores.
     * Every call then runs the frame loop, dispatching on screenState.
     */
    public final void run() {
        // A later run() on a new thread skips setup and goes straight to the frame loop.
        if (!initialized) {
            screenWidth = screenWidths[screenSizeIndex];
            screenHeight = screenHeights[screenSizeIndex];
            cellValue = titleFont.charWidth('M');
            distY2 = titleHeight;
            posX = screenWidth >> 1;
            posY = screenHeight >> 1;
            // The title is centred on the screen. Its rows are placed at multiples of titleHeight above
            // and below the centre, and row -2 is left empty. Names start 5 'M' widths left of the
            // centre and scores start 1 'M' width right of it.
            labelX[0] = (short) (posX - titleFont.stringWidth(highScoreLabels[0]) / 2);
            labelY[0] = (short) (posY - 4 * distY2);
            labelX[1] = (short) (posX - 5 * cellValue);
            labelY[1] = (short) (posY - 3 * distY2);
            labelX[2] = (short) (posX + 1 * cellValue);
            labelY[2] = (short) (posY - 3 * distY2);
            labelX[3] = (short) (posX - 5 * cellValue);
            labelY[3] = (short) (posY - 1 * distY2);
            labelX[4] = (short) (posX + 1 * cellValue);
            labelY[4] = (short) (posY - 1 * distY2);
            labelX[5] = (short) (posX - 5 * cellValue);
            labelY[5] = (short) (posY + 0 * distY2);
            labelX[6] = (short) (posX + 1 * cellValue);
            labelY[6] = (short) (posY + 0 * distY2);
            labelX[7] = (short) (posX - 5 * cellValue);
            labelY[7] = (short) (posY + 1 * distY2);
            labelX[8] = (short) (posX + 1 * cellValue);
            labelY[8] = (short) (posY + 1 * distY2);
            labelX[9] = (short) (posX - 5 * cellValue);
            labelY[9] = (short) (posY + 2 * distY2);
            labelX[10] = (short) (posX + 1 * cellValue);
            labelY[10] = (short) (posY + 2 * distY2);
            labelX[11] = (short) (posX - 5 * cellValue);
            labelY[11] = (short) (posY + 3 * distY2);
            labelX[12] = (short) (posX + 1 * cellValue);
            labelY[12] = (short) (posY + 3 * distY2);
            boardColumns = screenWidth / 20;
            // Worked numbers: a height of 320 gives 16, then 15, then the cap of 12, so boardHeight
            // is 240. A height of 176 is forced to 8, giving 160. A height of 128 gives 6, which
            // is not decremented, so boardHeight becomes 128 - 16 = 112.
            if ((boardRows = screenHeight / 20) > 6) {
                boardRows--;
            }
            if (screenHeight == 176) {
                boardRows = 8;
            }
            if (boardRows > 12) {
                boardRows = 12;
            }
            if (boardRows == 6) {
                boardHeight = hudY = screenHeight - 16;
            } else {
                boardHeight = hudY = boardRows * 20;
            }
            if (boardColumns > 15) {
                boardColumns = 15;
            }
            // The board width is always a multiple of 20 and at most 300. A width of 240 gives
            // boardColumns 12, a board width of 240, and a boardX of 0.
            boardWidth = boardColumns * 20;
            bufferWidth = screenWidth;
            // This centres the board horizontally on the screen.
            boardX = (screenWidth - boardWidth) >> 1;
            cursorX = 0;
            boardY = 0;
            bufferHeight = 16;
            try {
                spriteSheet = Image.createImage("/ims");
            } catch (Exception ex) {
            }
            try {
                resourceStream = getClass().getResourceAsStream("/imsd");
                DataInputStream stream = new DataInputStream(resourceStream);
                columnIndex = 0;
                // This reads 277 entries, 0 through 276 inclusive. Each entry is 9 bytes: two
                // shorts followed by five single bytes, 2493 bytes in all. Every table filled here
                // must hold at least 277 elements.
                while (columnIndex <= 276) {
                    spriteOffsetX[columnIndex] = stream.readShort();
                    spriteOffsetY[columnIndex] = stream.readShort();
                    spriteWidths[columnIndex] = stream.readByte();
                    spriteHeights[columnIndex] = stream.readByte();
                    spriteFlipFlags[columnIndex] = stream.readByte();
                    anchorX[columnIndex] = stream.readByte();
                    anchorY[columnIndex] = stream.readByte();
                    columnIndex++;
                }
                resourceStream.close();
                resourceStream = null;
                resourceStream = getClass().getResourceAsStream("/ssd");
                DataInputStream levelStream = new DataInputStream(resourceStream);
                columnIndex = 0;
                // Only the first 672 of the 704 slots come from the file, 1344 bytes in all. Slots
                // 672 to 703 are never written here and keep their initial zero.
                while (columnIndex < 672) {
                    typeTable[columnIndex] = levelStream.readShort();
                    columnIndex++;
                }
                resourceStream.close();
                resourceStream = null;
                gcAndPause();
            } catch (Exception ex) {
                try {
                    resourceStream.close();
                } catch (Exception closeEx) {
                }
            }
            try {
                hudPatch = Image.createImage(basePath + "p.png");
            } catch (Exception ex) {
            }
            this.buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = this.buffer.getGraphics();
            bufferGraphics.drawImage(hudPatch, 0, 0, Graphics.LEFT | Graphics.TOP);
            hudPatch = null;
            // The p.png image is dropped and collected before the hudPatch field is reused for
            // the 25x16 image below.
            gcAndPause();
            hudPatch = Image.createImage(25, 16);
            hudPatchGraphics = hudPatch.getGraphics();
            hudPatchGraphics.setClip(0, 0, 25, 16);
            // This copies the 25x16 strip of the buffer starting at x = 106 into the new small
            // image.
            hudPatchGraphics.drawImage(this.buffer, -106, 0, Graphics.LEFT | Graphics.TOP);
            posX = hudFieldX[6];
            posY = hudFieldY[6];
            frame = 160;
            // The clip is set to the frame's size at the target point, and the whole sheet is then
            // shifted by the frame's sheet offset. Only frame 160 of the sheet shows through the
            // clip.
            bufferGraphics.setClip(posX, posY, spriteWidths[frame], spriteHeights[frame]);
            posX -= spriteOffsetX[frame];
            posY -= spriteOffsetY[frame];
            bufferGraphics.drawImage(spriteSheet, posX, posY, Graphics.LEFT | Graphics.TOP);
            if (screenSizeIndex == 4) {
                try {
                    backdrop = Image.createImage(basePath + "bd.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            currentLevel = 1;
            reachedLevel = 1;
            try {
                recordStore = RecordStore.openRecordStore("astralmobile", true);
            } catch (RecordStoreException ex) {
            }
            try {
                // An empty store gets three records in a fixed order: the one-byte reached level,
                // the initials, and the 20-byte score table.
                if (recordStore.getNumRecords() == 0) {
                    recordBuffer[0] = currentLevel;
                    levelRecordId = recordStore.addRecord(recordBuffer, 0, 1);
                    nameRecordId = recordStore.addRecord(initials, 0, initials.length);
                    byteIndex = 0;
                    loopIndex = 0;
                    // five big-endian ints
                    while (loopIndex < 5) {
                        // For example, 55000 is 0x0000D6D8, which is stored as 0x00, 0x00, 0xD6,
                        // 0xD8.
                        storedScore = highScoreValues[loopIndex];
                        recordBuffer[byteIndex] = (byte) (storedScore >>> 24);
                        recordBuffer[byteIndex + 1] = (byte) (storedScore >> 16);
                        recordBuffer[byteIndex + 2] = (byte) (storedScore >> 8);
                        recordBuffer[byteIndex + 3] = (byte) storedScore;
                        byteIndex += 4;
                        loopIndex++;
                    }
                    // Record 3 is exactly 20 bytes, four for each of the five scores. The
                    // reached-level record before it is a single byte.
                    scoreRecordId = recordStore.addRecord(recordBuffer, 0, 20);
                    recordStore.closeRecordStore();
                } else {
                    try {
                        // Later runs read the records by the default IDs 1, 2 and 3, not by the
                        // IDs returned on the first run. This only works because a new store gives
                        // out IDs 1, 2 and 3 to the three records in the order they are added
                        // above.
                        recordBuffer = recordStore.getRecord(levelRecordId);
                        // The stored reached-level byte is loaded into reachedLevel. The first run
                        // writes currentLevel there, which is 1, the same as reachedLevel's default.
                        reachedLevel = recordBuffer[0];
                        initials = recordStore.getRecord(nameRecordId);
                        recordBuffer = recordStore.getRecord(scoreRecordId);
                        byteIndex = 0;
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            // Each byte is masked with 255 so a negative byte does not sign-extend
                            // over the higher bytes. This reverses the packing done on the first
                            // run.
                            storedScore = (recordBuffer[byteIndex] & 255) << 24 | (recordBuffer[byteIndex + 1] & 255) << 16 | (recordBuffer[byteIndex + 2] & 255) << 8 | (recordBuffer[byteIndex + 3] & 255);
                            highScoreValues[loopIndex] = storedScore;
                            byteIndex += 4;
                            loopIndex++;
                        }
                        recordStore.closeRecordStore();
                    } catch (RecordStoreException ex) {
                    }
                }
            } catch (Exception ex) {
            }
            // The intro starts at step 2, so the step-1 screen with the "Next" soft key is not
            // reached from this setup.
            screenStep = 2;
            screenState = 1;
            initialized = true;
        }
        if (screenState == 6) {
            sprites[paused] = 1;
            menuIndex = 0;
        }
        // An interrupt during the frame wait leaves the loop and ends run(). An interrupt during
        // the inactive sleep is caught inside the loop, which then carries on.
        try {
            // The loop keeps running only while gameThread still refers to this thread. Setting
            // gameThread to another thread or to null stops it after the current pass.
            while (gameThread == Thread.currentThread()) {
                if (isShown()) {
                    if (!active) {
                        try {
                            synchronized (this) {
                                Thread.sleep(500L);
                            }
                        } catch (InterruptedException ex) {
                        }
                        continue;
                    }
                    frameStartTime = System.currentTimeMillis();
                    pollInput();
                    if (screenState == 6) {
                        // randomDir is always in 1..4. Even when nextInt returns
                        // Integer.MIN_VALUE, where Math.abs stays negative, the remainder mod 4 is
                        // 0. randomBit is always 0 or 1.
                        randomDir = (Math.abs(random.nextInt()) % 4) + 1;
                        randomRoll = Math.abs(random.nextInt()) % 92;
                        randomBit = randomRoll & 1;
                        updateState();
                        if (playStep == 3) {
                            // clear bit 1 in field 29 of the player and of entries 21..23 and 32..47
                            sprites[playerSlot + 29] = (short) (sprites[playerSlot + 29] & -3);
                            loopIndex = 21;
                            while (loopIndex <= 23) {
                                // Entry 21 starts at 672, and the +29 selects field 29 of each
                                // entry.
                                sprites[(loopIndex << 5) + 29] = (short) (sprites[(loopIndex << 5) + 29] & -3);
                                loopIndex++;
                            }
                            loopIndex = 32;
                            while (loopIndex <= 47) {
                                sprites[(loopIndex << 5) + 29] = (short) (sprites[(loopIndex << 5) + 29] & -3);
                                loopIndex++;
                            }
                            updateCamera(1, typeTable[57] + 1, playerFacing, sprites[playerSlot], sprites[playerSlot + 1], false);
                            render();
                        }
                    } else if (screenState != 0) {
                        if (screenState == 1) {
                            // Intro steps: step 2 clears the screen, step 3 waits 16 frames and
                            // shows the logo, and step 4 waits 48 frames. Step 5 asks about sound,
                            // and step 6 waits for the answer. At 62 ms a frame, 16 frames is
                            // about 1 s and 48 frames is about 3 s. Step 1 is the About page.
                            if (screenStep != 0) {
                                if (screenStep == 1) {
                                    if (subStep == 0) {
                                        subStep = 1;
                                        loadBackground(basePath + "bg.png");
                                        screenGraphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                                        screenGraphics.setColor(13414262);
                                        drawWrappedText(29, screenWidth / 2, screenHeight / 2 - 4 * lineSpacing, 10, 10, true, 13414262, true, true, false, false);
                                        drawSoftKeys(true, false, "Next", "");
                                    } else if (subStep == 1 && actionCode == 2) {
                                        screenStep = 0;
                                        screenState = 2;
                                        midlet.displayAds();
                                    }
                                } else if (screenStep == 2) {
                                    clearBackground(2363392);
                                    animCounter = 16;
                                    screenStep = 3;
                                } else if (screenStep == 3) {
                                    animCounter--;
                                    if (animCounter == 0) {
                                        clearBackground(2363392);
                                        loadBackground(basePath + "akson.png");
                                        // Widths above 132 all get 140 and 35, and narrower
                                        // screens get 90 and 22.
                                        if (screenWidth > 176) {
                                            textWidth = 140;
                                            clipHeight = 35;
                                        } else if (screenWidth > 132) {
                                            textWidth = 140;
                                            clipHeight = 35;
                                        } else {
                                            textWidth = 90;
                                            clipHeight = 22;
                                        }
                                        // This centres the loaded image on the screen using half
                                        // its width and height.
                                        posX = screenWidth / 2 - (background.getWidth() >> 1);
                                        posY = screenHeight / 2 - (background.getHeight() >> 1);
                                        screenGraphics.drawImage(background, posX, posY, Graphics.LEFT | Graphics.TOP);
                                        screenStep = 4;
                                        animCounter = 48;
                                    }
                                } else if (screenStep == 4) {
                                    animCounter--;
                                    if (animCounter == 0) {
                                        screenStep = 5;
                                    }
                                } else if (screenStep == 5) {
                                    clearScreen();
                                    screenGraphics.setFont(labelFont);
                                    screenGraphics.setColor(16777215);
                                    // The prompt is centred horizontally on the screen.
                                    screenGraphics.drawString("Do you want sound?", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                                    drawSoftKeys(true, true, "Yes", "No");
                                    screenStep = 6;
                                } else if (screenStep == 6 && (actionCode == 1 || actionCode == 2)) {
                                    // actionCode 2, paired with the left "Yes" label, turns music
                                    // on. actionCode 1, paired with "No", leaves it off. Either
                                    // answer moves on to screenState 2.
                                    if (actionCode == 2) {
                                        soundOn = 1;
                                        resumeMusic = false;
                                        playMusic("astralmobile.mid", 50);
                                    } else {
                                        soundOn = 0;
                                    }
                                    clearScreen();
                                    screenStep = 0;
                                    screenState = 2;
                                    midlet.displayAds();
                                }
                            }
                        } else if (screenState == 2) {
                            updateMenu();
                        } else if (screenState == 9) {
                            switch (subStep) {
                                case 0:
                                    loadBackground(basePath + "bg.png");
                                    drawWrappedText(13, 10, screenHeight / 2, 10, 10, true, 13414262, true, true, false, false);
                                    subStep++;
                                    animCounter = 80;
                                    break;
                                case 1:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        loadBackground(basePath + "anim/i2.png");
                                        screenGraphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                                        subStep++;
                                        animCounter = 32;
                                    }
                                    break;
                                case 2:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        loadBackground(basePath + "anim/o1.png");
                                        // The image's bottom-left corner sits on the bottom edge
                                        // of the screen.
                                        screenGraphics.drawImage(background, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                                        subStep++;
                                        animCounter = 64;
                                    }
                                    break;
                                case 3:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        loadBackground(basePath + "anim/o2.png");
                                        clearScreen();
                                        screenGraphics.drawImage(background, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                                        subStep++;
                                        animCounter = 32;
                                    }
                                    break;
                                case 4:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        drawWrappedText(14, 10, 10, 10, 10, false, 16777215, false, false, true, false);
                                        subStep++;
                                        animCounter = 240;
                                    }
                                    break;
                                case 5:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        loadBackground(basePath + "anim/o3.png");
                                        screenGraphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                                        subStep++;
                                        animCounter = 32;
                                    }
                                    break;
                                case 6:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        drawWrappedText(15, 10, 20, 10, 10, false, 16777215, false, false, true, false);
                                        subStep++;
                                        animCounter = 128;
                                    }
                                    break;
                                case 7:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        clearScreen();
                                        loadBackground(basePath + "anim/o4.png");
                                        screenGraphics.drawImage(background, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                                        loadBackground(basePath + "anim/o2.png");
                                        screenGraphics.drawImage(background, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                                        drawWrappedText(16, 30, 40, 20, 20, false, 16777215, false, false, true, false);
                                        subStep++;
                                        animCounter = 48;
                                    }
                                    break;
                                case 8:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        loadBackground(basePath + "anim/o3.png");
                                        screenGraphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                                        subStep++;
                                        animCounter = 16;
                                    }
                                    break;
                                case 9:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        fillRegion(0, 0, screenWidth, screenHeight, 255, 255, 255);
                                        subStep++;
                                        animCounter = 16;
                                    }
                                    break;
                                case 10:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        subStep++;
                                        // 255 fits in the short counter and is the starting grey
                                        // level for the fade in the next step.
                                        animCounter = 255;
                                    }
                                    break;
                                case 11:
                                    // fade from white to black
                                    animCounter = (short) (animCounter - 10);
                                    if (animCounter <= 0) {
                                        clearScreen();
                                        subStep++;
                                        animCounter = 48;
                                    } else {
                                        fillRegion(0, 0, screenWidth, screenHeight, animCounter, animCounter, animCounter);
                                    }
                                    break;
                                case 12:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        loadBackground(basePath + "bg.png");
                                        drawWrappedText(17, 5, screenHeight / 2 - 15, 5, 5, true, 13414262, true, true, false, false);
                                        drawSoftKeys(false, true, "", "Next");
                                        subStep++;
                                    }
                                    break;
                                case 13:
                                    // This step stays put until actionCode is 1, which matches the
                                    // only label shown, "Next" on the right.
                                    if (actionCode == 1) {
                                        clearScreen();
                                        subStep++;
                                        animCounter = 48;
                                        break;
                                    }
                                    break;
                                case 14:
                                    animCounter--;
                                    if (animCounter == 0) {
                                        screenStep = 0;
                                        // The score must be strictly greater than the fifth entry
                                        // to reach high-score entry. A tie goes back to screenState
                                        // 2.
                                        if (score > highScoreValues[4]) {
                                            newHighScore = true;
                                            screenState = 3;
                                            break;
                                        } else {
                                            screenState = 2;
                                            midlet.displayAds();
                                            break;
                                        }
                                    }
                                    break;
                            }
                        } else if (screenState == 3) {
                            if (newHighScore) {
                                drawHighScores(true);
                            } else {
                                drawHighScores(false);
                            }
                        } else if (screenState == 10) {
                            drawWipe();
                        }
                    }
                    // animStep alternates between 0 and 1 on every frame that passes this point.
                    animStep = 1 - animStep;
                    redrawScreen();
                    frameTime = System.currentTimeMillis() - frameStartTime;
                    // The frame budget is 62 ms, about 16 frames per second. It is measured from
                    // just before input polling, so the input, update and redraw all count against
                    // it.
                    if (frameTime < 62) {
                        // wait() must be called while holding this object's monitor. A notify on
                        // this canvas ends the pause early.
                        synchronized (this) {
                            wait(62 - frameTime);
                        }
                    } else {
                        // A frame that overruns yields instead of sleeping, so the next frame
                        // starts at once.
                        Thread.yield();
                    }
                }
            }
        } catch (InterruptedException ex) {
        }
    }

  private void render() {
    if (fullRedraw) {
      // Redraw every visible tile into the current buffer. The scroll path is skipped this frame.
      tileX = cameraX / 20;
      drawX = tileX * 20;
      rowStartX = drawX -= cameraX;
      tileY = cameraY / 20;
      rowY = tileY * 20;
      rowY -= cameraY;
      posY = 0; // Loop through rows
      // One extra row and column cover tiles that are only partly on screen.
      while (posY < boardRows + 1) {
        posX = 0;
        // Loop through columns
        while (posX < boardColumns + 1) {
          if ((tileX + posX < 64) && (tileY + posY < 12)) {
            tileIndex = tileData[tileX + posX][tileY + posY] - 1;
            layerGraphics[bufferIndex].setClip(drawX, rowY, 20, 20);
            // Clip to one 20x20 cell, then shift the tile atlas (16 tiles per row) so the wanted
            // tile lands in it. tileData holds 1-based tile numbers: value 35 gives index 34,
            // atlas column 2 and row 2, so the atlas is drawn 40 px left and 40 px up.
            layerGraphics[bufferIndex].drawImage(tileSetImage, drawX - tileIndex % 16 * 20, rowY - tileIndex / 16 * 20, Graphics.LEFT | Graphics.TOP);
          }
          drawX += 20;
          posX++;
        }
        drawX = rowStartX;
        rowY += 20;
        posY++;
      }
      fullRedraw = false;
    } else {
      scrollDX = 0;
      scrollDY = 0;
      if (prevMapX != cameraX) {
        scrollDX = prevMapX - cameraX;
      }
      if (prevMapY != cameraY) {
        scrollDY = prevMapY - cameraY;
      }
      if ((scrollDX != 0) || (scrollDY != 0)) {
        // Copy the previous frame, shifted by the scroll delta, into the other buffer so that
        // source and destination are never the same image. Then only the newly exposed edge strips
        // need tiles drawn.
        background = mapBuffers[bufferIndex];
        bufferIndex = (1 - bufferIndex);
        layerGraphics[bufferIndex].setClip(0, 0, screenWidth, screenHeight);
        layerGraphics[bufferIndex].drawImage(background, scrollDX, scrollDY, Graphics.LEFT | Graphics.TOP);
        int edge = 0;
        // Determine the new tiles that must be drawn for horizontal scrolling
        if (scrollDX != 0) {
          if (scrollDX < 0) {
            edge = scrollDX + boardColumns * 20;
          } else if (scrollDX > 0) {
            edge = scrollDX;
          }
          // Find the tile at the far edge of the exposed strip. When the strip starts inside a
          // tile, a second column is added. At most two columns are drawn, which covers the gap
          // only while one frame's scroll stays under 20 px.
          tileX = (cameraX + edge) / 20;
          drawX = tileX * 20;
          drawX -= cameraX;
          tileY = cameraY / 20;
          rowY = tileY * 20;
          rowY -= cameraY;
          // Calculate number of new tiles to be drawn to fill in the gap after horizontal scrolling
          extraColumn = 0;
          stripStart = rowY;
          if (scrollDX < 0) {
            if (drawX + 20 < boardX + boardColumns * 20) {
              extraColumn = 1;
            }
          } else if ((drawX > 0) && (tileX > 0)) {
            drawX -= 20;
            tileX--;
            extraColumn = 1;
          }
          posX = 0;
          while (posX <= extraColumn) {
            rowY = stripStart;
            posY = 0;
            while (posY < boardRows + 1) {
              if (((tileY + posY) < 12) && (tileX + posX < 64)) {
                tileIndex = tileData[tileX][tileY + posY] - 1;
                layerGraphics[bufferIndex].setClip(drawX, rowY, 20, 20);
                layerGraphics[bufferIndex].drawImage(tileSetImage, drawX - tileIndex % 16 * 20, rowY - tileIndex / 16 * 20, Graphics.LEFT | Graphics.TOP);
              }
              rowY += 20;
              posY++;
            }
            drawX += 20;
            tileX++;
            posX++;
          }
        } // if (scrollDX != 0)
        if (scrollDY != 0) {
          if (scrollDY < 0) {
            edge = scrollDY + boardRows * 20;
          } else if (scrollDY > 0) {
            edge = scrollDY;
          }
          // Determine the new tiles that must be drawn for vertical scrolling
          tileX = cameraX / 20;
          drawX = tileX * 20;
          drawX -= cameraX;
          tileY = (cameraY + edge) / 20;
          rowY = tileY * 20;
          rowY -= cameraY;
          extraRow = 0;
          stripStart = drawX;
          if (scrollDY < 0) {
            if (rowY + 20 < 0 + boardRows * 20) {
              extraRow = 1;
            }
          } else if ((rowY > 0) && (tileY > 0)) {
            rowY -= 20;
            tileY--;
            extraRow = 1;
          }
          posY = 0;
          while (posY <= extraRow) {
            drawX = stripStart;
            posX = 0;
            while (posX < boardColumns + 1) {
              if ((tileX + posX < 64) && ((tileY + posY) < 12)) {
                tileIndex = tileData[tileX + posX][tileY] - 1;
                layerGraphics[bufferIndex].setClip(drawX, rowY, 20, 20);
                layerGraphics[bufferIndex].drawImage(tileSetImage, drawX - tileIndex % 16 * 20, rowY - tileIndex / 16 * 20, Graphics.LEFT | Graphics.TOP);
              }
              drawX += 20;
              posX++;
            }
            rowY += 20;
            tileY++;
            posY++;
          }

        }
      }
    }

    // Record the position just drawn, so the next frame's delta and the next full redraw both
    // start from here.
    prevMapX = cameraX;
    prevMapY = cameraY;
    screenGraphics.setClip(boardX, 0, boardWidth, boardHeight);
    screenGraphics.drawImage(mapBuffers[bufferIndex], boardX, 0, Graphics.LEFT | Graphics.TOP);
    loopIndex = 0;
    while (loopIndex < decalTimers.length) {
      if (decalTimers[loopIndex] > 0) {
        frame = decalFrames[loopIndex];
        posX = decalX[loopIndex] + boardX;
        posY = decalY[loopIndex];
        posX -= cameraX;
        posY -= cameraY;
        posX -= anchorX[frame];
        posY -= anchorY[frame];
        textWidth = spriteWidths[frame];
        clipHeight = spriteHeights[frame];
        if ((posX + textWidth >= boardX) && (posX < boardX + boardWidth) &&
            (posY + clipHeight >= 0) && (posY < 0 + boardHeight)) {
          if (posY + clipHeight > (boardHeight - 1)) {
            // Trim the clip so the sprite stops above row boardHeight - 1. With boardHeight 160, posY
            // 150 and height 20, the clip becomes 20 - (170 - 159) = 9 rows.
            clipHeight = clipHeight - (posY + clipHeight - (boardHeight - 1));
          }
          screenGraphics.setClip(posX, posY, textWidth, clipHeight);
          posX -= spriteOffsetX[frame];
          posY -= spriteOffsetY[frame];
          screenGraphics.drawImage(spriteSheet, posX, posY, Graphics.LEFT | Graphics.TOP);
        }
      }
      loopIndex++;
    }

    spriteBase = 0;
    loopIndex = 2;
    while (loopIndex < 2 + 88) // Loop through the 88 object slots, 32 entries each
    {
      // Slot layout: 0 x, 1 y, 2 frame, 3 visible flag, 4 facing (2 means mirrored when the frame
      // allows flipping). x and y are map coordinates.
      if (sprites[spriteBase + 3] != 0) {
        frame = sprites[spriteBase + 2];
        posX = sprites[spriteBase] + boardX;
        posY = sprites[spriteBase + 1];
        textWidth = spriteWidths[frame];
        clipHeight = spriteHeights[frame];
        absAction = sprites[spriteBase + 4];
        posX -= cameraX;
        posY -= cameraY;
        if ((absAction == 2) && (spriteFlipFlags[frame] != 0)) {
          // Mirror the anchor as well. A 16 px frame with anchorX 4 is shifted 12 px left instead
          // of 4.
          posX -= textWidth - anchorX[frame];
        } else {
          posX -= anchorX[frame];
        }
        posY -= anchorY[frame];
        if ((posX + textWidth >= boardX) && (posX < boardX + boardWidth) &&
            (posY + clipHeight >= 0) && (posY < 0 + boardHeight)) {
          if (posY + clipHeight > (boardHeight - 1)) {
            clipHeight = clipHeight - (posY + clipHeight - (boardHeight - 1));
          }
          if ((absAction == 2) && (spriteFlipFlags[frame] != 0)) {
            // Mirrored drawing, one pixel column at a time
            tileY = posY;
            tileY -= spriteOffsetY[frame];
            cellValue = 0;
            bossY = spriteOffsetX[frame];
            columnIndex = posX;
            while (columnIndex < posX + textWidth) {
              tileX = columnIndex - bossY;
              screenGraphics.setClip(columnIndex, posY, 1, clipHeight);
              // Each 1-px clip column shows the frame mirrored: screen column cellValue takes
              // source column bossY + textWidth - 1 - cellValue. For a 16 px frame, column 0
              // shows source column 15. This costs textWidth drawImage calls per sprite.
              screenGraphics.drawImage(spriteSheet, tileX - (textWidth - 1) + cellValue, tileY, Graphics.LEFT | Graphics.TOP);
              cellValue++;
              columnIndex++;
            }
          } else {
            screenGraphics.setClip(posX, posY, textWidth, clipHeight);
            posX -= spriteOffsetX[frame];
            posY -= spriteOffsetY[frame];
            screenGraphics.drawImage(spriteSheet, posX, posY, Graphics.LEFT | Graphics.TOP);
          }
        }
      }
      spriteBase += 32;
      loopIndex++;

    } // Finished looping through the object slots

    // Draw the counter in the bottom right corner
    if (sprites[468] != 0) {
      frame = counterDigitFrame;
      // Leaves room for two glyphs of the frame's width plus 2 px each. An 8 px glyph starts 20 px
      // in from the board's right edge.
      posX = boardX + boardWidth - 2 * (spriteWidths[frame] + 2);
      // Sets the counter's vertical offset. With glyph height 10 and boardHeight 160, posY = 160 -
      // 6 - 10 = 144.
      posY = 0 + boardHeight - (spriteHeights[frame] - 4);
      posY -= spriteHeights[frame];
      loopIndex = sprites[470];
      drawNumber(posX, posY, frame, 2, loopIndex, screenGraphics, false, 2);
    }

    // Draw pop-up message
    if (sprites[messageShown] != 0) {
      posX = boardX + (boardWidth >> 1);
      posY = 0 + (boardHeight >> 1);
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      textWidth = textFont.stringWidth(popupText);
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      screenGraphics.setColor((36 << 16) + (16 << 8) + 0);
      otherX = posX - (textWidth >> 1) - 5;
      textWidth += 10;
      otherY = posY - 5;
      clipHeight = textHeight + 10;
      screenGraphics.fillRect(otherX, otherY, textWidth, clipHeight);
      screenGraphics.setColor((199 << 16) + (172 << 8) + 116);
      screenGraphics.drawRect(otherX, otherY, textWidth, clipHeight);
      screenGraphics.setColor((199 << 16) + (172 << 8) + 116);
      screenGraphics.setFont(textFont);
      screenGraphics.drawString(popupText, posX, posY, Graphics.HCENTER | Graphics.TOP);
      // The pre-decrement hides the box on the frame where the timer reaches 0, so N shows it for
      // N frames.
      if ((--sprites[messageTimer]) <= 0) {
        sprites[messageShown] = 0;
      }
    }

    // Draw the indexed message while its timer runs
    if (sprites[alertMessageTimer] > 0) {
      // The timer is decremented before drawing, so a value of N shows the message for N frames.
      sprites[alertMessageTimer]--;
      posX = boardX + (boardWidth >> 1);
      posY = 0 + (boardHeight >> 1);
      // sprites[alertMessage] is only ever set to 0, which picks popupMessages[10].
      textWidth = textFont.stringWidth(popupMessages[10 + sprites[alertMessage]]);
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      // Draw the message in the middle of the screen
      screenGraphics.setColor((36 << 16) + (16 << 8) + 0);
      otherX = posX - (textWidth >> 1) - 5;
      textWidth += 10;
      otherY = posY - 5;
      clipHeight = textHeight + 10;
      screenGraphics.fillRect(otherX, otherY, textWidth, clipHeight);
      screenGraphics.setColor((199 << 16) + (172 << 8) + 116);
      screenGraphics.drawRect(otherX, otherY, textWidth, clipHeight);
      screenGraphics.setColor(250, 0, 0);
      screenGraphics.setFont(textFont);
      screenGraphics.drawString(popupMessages[10 + sprites[alertMessage]], posX, posY,
          Graphics.HCENTER | Graphics.TOP);
    }

    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.setColor((36 << 16) + (16 << 8) + 0);
    // Left side
    screenGraphics.fillRect(0, 0, boardX, boardHeight);
    // Right side
    screenGraphics.fillRect(boardX + boardWidth, 0, screenWidth, boardHeight);

    // Flash the play area red for one frame
    if (sprites[flashPending] == 1) {
      sprites[flashPending] = 0;
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      // Painted after the side bars and messages, so the flash covers the whole board, including
      // any message box.
      screenGraphics.setColor((255 << 16) + (0 << 8) + 0);
      screenGraphics.fillRect(boardX, 0, boardWidth, boardHeight);
    }

    // Display menu
    if (sprites[paused] == 1) {
      // Drawn last so the menu stays on top of the flash.
      drawMenu(2, 4, false);
      drawSoftKeys(true, false, "Select", "");
    }
  }

  private void resetState() {
    loopIndex = 0;
    while (loopIndex <= (sprites.length) - 1) {
      sprites[loopIndex] = 0;
      loopIndex++;
    }
    loopIndex = 0;
    // -2 is the reset value for every cached HUD field value. Both static arrays must already be
    // allocated, or this throws.
    while (loopIndex <= (hudFieldValues.length) - 1) {
      hudFieldValues[loopIndex] = (-2);
      loopIndex++;
    }
    loopIndex = 0;
    while (loopIndex <= (decalTimers.length) - 1) {
      decalTimers[loopIndex] = 0;
      loopIndex++;
    }
    agingDecal = 0;
  }

  private void fillRegion(int x, int y, int width, int height, int red, int green, int blue) {
    screenGraphics.setClip(x, y, width, height);
    screenGraphics.setColor(red, green, blue);
    screenGraphics.fillRect(x, y, width, height);
  }

  private void clearBackground(int value) {
    // Same dark brown as the side bars and message boxes.
    screenGraphics.setColor((36 << 16) + (16 << 8) + 0);
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
  }

    /**
     * Runs one tick of the game flow. playStep is the top-level step: 0 resets the run, 1 shows the
     * level intro, 2 builds the level, 3 plays it. A step that changes playStep falls straight into
     * the next if-block in the same call.
     */
    private void updateState() {
        if (playStep == 0) {
            background = null;
            gcAndPause();
            savedLives = 3;
            hasBlueWeapon = 0;
            hasBlaster = 0;
            extraShotUnlocked = 0;
            shotType = 1;
            ammo = 0;
            mana = 50;
            score = 0;
            extraLivesGiven = 0;
            fullRedraw = true;
            playStep = 1;
        }
        if (playStep == 1) {
            if (screenStep == 0) {
                // Level number
                clearBackground(0x241000);
                screenGraphics.setColor(0xCCAF76);
                screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                String levelName = "Level " + currentLevel;
                screenGraphics.drawString(levelName, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                redrawScreen();
                animCounter = 64;
                screenStep = 1;
            } else if (screenStep == 1) {
                // The intro stays up for 64 ticks, or less if actionCode is 2 or actionPending is
                // set.
                if (--animCounter == 0 || actionCode == 2 || actionPending) {
                    // Intro texts start at messages[20], so level 1 uses index 20 and level 9 uses
                    // index 28. An empty string skips the text page.
                    cellValue = 20 + (currentLevel - 1);
                    if (messages[cellValue].length() > 0) {
                        drawWrappedText(cellValue, 10, 20, 5, 5, true, 0xCCAF76, true, false, false, false);
                        drawSoftKeys(true, false, "Next", "");
                        screenStep = 2;
                    } else {
                        screenStep = 3;
                        animCounter = 16;
                    }
                }
            } else if (screenStep == 2) {
                // The ad is shown at most once per text page. adShown blocks repeats until
                // the player continues, and it only fires from level number firstAdLevel (2) up.
                if (!adShown && currentLevel >= firstAdLevel) {
                    adShown = true;
                    resetCommandOnRelease = true;
                    midlet.displayAdsNOW();
                }
                if (actionCode == 2 || actionPending) {
                    adShown = false;
                    clearBackground(0x241000);
                    screenStep = 3;
                    animCounter = 16;
                }
            } else if (screenStep == 3) {
                if (--animCounter == 0) {
                    screenStep = 0;
                    playStep = 2;
                }
            }
        }
        if (playStep == 2) {
            resetState();
            levelComplete = false;
            gameOver = false;
            // levelTileSets maps a level number to a tileset variant (1 or 2). Levels 0, 10 and 11
            // map to 0, so neither branch runs and loadLevel() is not called.
            tileSet = levelTileSets[currentLevel];
            clearBackground(0x241000);
            if (tileSet == 1) {
                firstSolidTile = 57;
                lastSolidTile = 96;
                tileAfterHit[88] = 87;
                tileAfterHit[89] = 87;
                tileAfterHit[90] = 87;
                brokenTileA = 29;
                brokenTileB = 29;
                openDoorTile = 29;
                exitDoorTile = 51;
                teleportTile = 58;
                emptyTile = 59;
                loadLevel();
            } else if (tileSet == 2) {
                firstSolidTile = 105;
                lastSolidTile = 143;
                brokenTileA = 7;
                brokenTileB = 32;
                openDoorTile = 29;
                exitDoorTile = 0;
                teleportTile = 135;
                emptyTile = 136;
                blockTile = 113;
                loadLevel();
                // mark tiles 59, 61 and 62 as type 4
                for (posY = 0; posY < 12; posY++) {
                    for (posX = 0; posX < 64; posX++) {
                        cellValue = tileData[posX][posY];
                        if (cellValue == 59 || cellValue == 61 || cellValue == 62) {
                            tileMap[posX][posY] = 4;
                        }
                    }
                }
            }
            // Each buffer is dropped and the heap collected before the new image is made, so the
            // old and new images are never held at once. A failed createImage is swallowed and
            // leaves that buffer null.
            try {
                mapBuffers[0] = null;
                gcAndPause();
                // Tiles are 20 pixels high, so the buffer height is boardRows * 20.
                mapBuffers[0] = Image.createImage(boardWidth, boardRows * 20);
                layerGraphics[0] = mapBuffers[0].getGraphics();
                mapBuffers[1] = null;
                gcAndPause();
                mapBuffers[1] = Image.createImage(boardWidth, boardRows * 20);
                layerGraphics[1] = mapBuffers[1].getGraphics();
            } catch (Exception ex) {
            }
            playStep = 3;
        }
        if (playStep == 3) {
            cellValue = 2;
            // sprites[paused] == 1 means paused. menuIndex 0 resumes and redraws the whole
            // HUD, and menuIndex 1 leaves the level through the leaveLevel path.
            if (sprites[paused] == 1) {
                // paused: handle the menu choice
                if (actionPending || actionCode == cellValue) {
                    if (menuIndex == 0) {
                        sprites[paused] = 0;
                        clearBackground(0x241000);
                        drawHud(true);
                    } else if (menuIndex == 1) {
                        leaveLevel = true;
                    }
                }
            } else {
                // The pause key is ignored while gameOver is set.
                if (actionCode == cellValue && !gameOver) {
                    sprites[paused] = 1;
                    menuIndex = 0;
                }
                // Fires only when the last key released is '*'. It clears the alert,
                // empties mana and takes 40 from the player slot's value at offset 5.
                if (sprites[skullDeathReady] == 1 && releasedKey == GameCanvas.KEY_STAR) {
                    releasedKey = 0;
                    triggerBomb();
                    sprites[skullDeathReady] = 0;
                    mana = 0;
                    sprites[playerSlot + 5] -= 40;
                }
                updateLifts();
                updatePlayer();
                updateUnits();
                // Sprite slots are 32 shorts wide, so slot n starts at n << 5. Slot 48 starts at
                // 1536, and the player slot 1568 is slot 49. Offsets used below: 0 x, 1 y, 2
                // frame, 3 type (0 = empty), 4 direction (1 right, 2 left), 5 hp, 7 frame tick, 10
                // state, 19 attack cooldown, 27 attacker slot, 30 timer, 31 target slot.
                loopIndex = 48;
                slotBase = loopIndex << 5;
                objectType = sprites[slotBase + 3];
                enemyUpdate:
                if (objectType != 0) {
                    // Each type has a 32-short record in typeTable, so type t starts at t << 5.
                    // The 704 entries give 22 records.
                    tableBase = objectType << 5;
                    posX = sprites[slotBase];
                    posY = sprites[slotBase + 1];
                    tileX = posX / 20;
                    tileY = posY / 20;
                    absAction = sprites[slotBase + 4];
                    clampStep = typeTable[tableBase + 25];
                    // Only states 0 and 1 use a plain break and go on to the shared targeting and
                    // walking code below. Every other state leaves through break enemyUpdate.
                    switch (sprites[slotBase + 10]) {
                        case 0:
                            // Before its first spawn, slot 48 waits: while warriorFreed is 0 it only
                            // places slot 2 (offset 64) on the cage tile. Cage tile 3,5 gives x =
                            // 3*20+10 = 70 and y = 100.
                            if (sprites[slotBase + 28] == 0) {
                                if (sprites[warriorFreed] == 0) {
                                    posX = (short) (sprites[warriorTileX] * 20 + 10);
                                    posY = (short) (sprites[warriorTileY] * 20);
                                    frame = typeTable[tableBase + 12];
                                    otherBase = 64;
                                    sprites[otherBase + 3] = -1;
                                    sprites[otherBase] = (short) posX;
                                    sprites[otherBase + 1] = (short) posY;
                                    sprites[otherBase + 2] = (short) frame;
                                    break enemyUpdate;
                                } else {
                                    clearSlot(2);
                                    sprites[slotBase + 28] = 1;
                                }
                            }
                            sprites[slotBase + 5] = typeTable[tableBase + 26];
                            // Chooses direction 1 or 2 at random.
                            sprites[slotBase + 4] = (short) (Math.abs(random.nextInt()) % 2 + 1);
                            sprites[slotBase + 2] = standFrames[objectType];
                            sprites[slotBase + 30] = 20;
                            // The respawn x is one tile (20 px) to the right of the position
                            // stored at offset 17.
                            sprites[slotBase] = (short) (sprites[slotBase + 17] + 20);
                            sprites[slotBase + 1] = sprites[slotBase + 18];
                            sprites[slotBase + 2] = typeTable[tableBase];
                            sprites[slotBase + 9] = typeTable[tableBase + 18];
                            // Offset 8 counts the respawns left. Once it is used up, slot 48 is
                            // cleared instead of coming back.
                            if (sprites[slotBase + 8]-- <= 0) {
                                clearSlot(48);
                                break enemyUpdate;
                            }
                            sprites[slotBase + 27] = 0;
                            // State 7 blinks the sprite for 20 ticks. The frame shows only on
                            // ticks where animStep is nonzero.
                            sprites[slotBase + 10] = 7;
                            sprites[slotBase + 13] = 32;
                            break;
                        case 1:
                            break;
                        case 3:
                            // State 3 was entered on a hit with the frame saved at offset 14. The
                            // frame comes back here, and the hit is handled next tick in state 4.
                            sprites[slotBase + 2] = sprites[slotBase + 14];
                            sprites[slotBase + 10] = 4;
                            break enemyUpdate;
                        case 4:
                            // At hp 0 or below, the sprite goes to the death animation. Otherwise,
                            // while hp is at least half the full hp from offset 26, it turns to
                            // face the slot that hit it. Below half it takes direction randomBit + 1.
                            if (sprites[slotBase + 5] <= 0) {
                                sprites[slotBase + 2] = typeTable[tableBase + 4];
                                sprites[slotBase + 10] = 5;
                            } else {
                                cellValue = typeTable[tableBase + 26];
                                distY2 = sprites[slotBase + 5];
                                sprites[slotBase + 30] = 10;
                                if (distY2 >= (int) (cellValue / 2)) {
                                    if (randomBit + 1 != 0) {
                                        // turn towards the slot that hit it
                                        sprites[slotBase + 31] = sprites[slotBase + 27];
                                        otherBase = sprites[slotBase + 31] << 5;
                                        otherX = sprites[otherBase];
                                        if (otherX < posX)
                                            sprites[slotBase + 4] = 2;
                                        if (otherX > posX)
                                            sprites[slotBase + 4] = 1;
                                    }
                                } else {
                                    sprites[slotBase + 4] = (short) (randomBit + 1);
                                }
                                sprites[slotBase + 10] = 1;
                            }
                            sprites[slotBase + 27] = 0;
                            break enemyUpdate;
                        case 5:
                            // The frame advances once every (typeTable[+21] + 1) ticks. When it
                            // reaches typeTable[+5], the sprite moves to state 6, which leaves its body as a decal.
                            if (sprites[slotBase + 7] == typeTable[tableBase + 21]) {
                                sprites[slotBase + 7] = 0;
                                sprites[slotBase + 2]++;
                                if (sprites[slotBase + 2] == typeTable[tableBase + 5])
                                    sprites[slotBase + 10] = 6;
                            } else {
                                sprites[slotBase + 7]++;
                            }
                            break enemyUpdate;
                        case 6:
                            // A left-facing sprite (direction 2) uses corpseFrameLeft and any other
                            // direction uses corpseFrameRight. The type 2 values are 125 and 124.
                            frame = corpseFrameLeft[objectType];
                            if (absAction != 2)
                                frame = corpseFrameRight[objectType];
                            addDecal(posX, posY, frame, false);
                            sprites[slotBase + 30] = typeTable[tableBase + 15];
                            // State 8 keeps the sprite hidden until the timer from typeTable[+15]
                            // runs out. It then returns to state 0 and respawns.
                            sprites[slotBase + 10] = 8;
                            break enemyUpdate;
                        case 7:
                            if (animStep != 0) {
                                sprites[slotBase + 2] = standFrames[objectType];
                            } else {
                                sprites[slotBase + 2] = 0;
                            }
                            if (--sprites[slotBase + 30] == 0) {
                                sprites[slotBase + 2] = typeTable[tableBase];
                                sprites[slotBase + 10] = 1;
                            }
                            break enemyUpdate;
                        case 8:
                            sprites[slotBase + 2] = 0;
                            if (--sprites[slotBase + 30] == 0)
                                sprites[slotBase + 10] = 0;
                            break enemyUpdate;
                        case 9:
                            // There is no break here on purpose. State 9 sets the first attack
                            // frame and then animates in the same tick as state 10.
                            sprites[slotBase + 2] = typeTable[tableBase + 10];
                            sprites[slotBase + 10] = 10;
                        case 10:
                            if (sprites[slotBase + 7] == typeTable[tableBase + 22]) {
                                sprites[slotBase + 7] = 0;
                                sprites[slotBase + 2]++;
                                if (sprites[slotBase + 2] == typeTable[tableBase + 11]) {
                                    // last attack frame: damage the target
                                    sprites[slotBase + 19] = typeTable[tableBase + 28];
                                    cellValue = sprites[slotBase + 31];
                                    foundSlot = findOverlap(loopIndex, cellValue, cellValue);
                                    if (foundSlot != 0) {
                                        otherBase = foundSlot << 5;
                                        // The victim records which slot hit it. Its own state
                                        // machine picks this up at offset 27 as a hit.
                                        sprites[otherBase + 27] = (short) loopIndex;
                                        sprites[otherBase + 5] -= typeTable[tableBase + 30];
                                    }
                                    sprites[slotBase + 10] = 11;
                                }
                            } else {
                                sprites[slotBase + 7]++;
                            }
                            break enemyUpdate;
                        case 11:
                            sprites[slotBase + 2] = standFrames[objectType];
                            sprites[slotBase + 10] = 1;
                            break enemyUpdate;
                        default:
                            break enemyUpdate;
                    }
                    if (sprites[slotBase + 19] > 0)
                        sprites[slotBase + 19]--;
                    if (sprites[slotBase + 30] > 0)
                        sprites[slotBase + 30]--;
                    if (sprites[slotBase + 31] == 0) {
                        // look for a target among slots 32..47
                        sprites[slotBase + 13]++;
                        if (sprites[slotBase + 13] > 47) {
                            sprites[slotBase + 13] = 32;
                        }
                        otherBase = sprites[slotBase + 13] << 5;
                        if (sprites[otherBase + 5] > 0) {
                            otherX = sprites[otherBase];
                            otherY = sprites[otherBase + 1];
                            if (posY == otherY) {
                                cellValue = Math.abs(posX - otherX);
                                // A target is taken only if it is alive, on exactly the same y,
                                // and closer than typeTable[+24] pixels.
                                if (cellValue < typeTable[tableBase + 24]) {
                                    sprites[slotBase + 31] = sprites[slotBase + 13];
                                }
                            }
                        }
                    }
                    if (sprites[slotBase + 27] != 0) {
                        // hit: hide the sprite and switch to state 3
                        sprites[slotBase + 14] = sprites[slotBase + 2];
                        sprites[slotBase + 2] = 0;
                        sprites[slotBase + 10] = 3;
                    } else {
                        if (sprites[slotBase + 31] > 0) {
                            otherBase = sprites[slotBase + 31] << 5;
                            otherX = sprites[otherBase];
                            otherY = sprites[otherBase + 1];
                            extraColumn = Math.abs(posX - otherX);
                            extraRow = Math.abs(posY - otherY);
                            // The target is dropped as soon as it dies or changes row.
                            if (sprites[otherBase + 5] <= 0 || posY != otherY) {
                                sprites[slotBase + 31] = 0;
                                break enemyUpdate;
                            }
                            // An attack starts only when the cooldown is 0, the target is nearer
                            // than attackRanges[type] pixels and it lies on the side the sprite
                            // faces. For type 2 that range is 100 px.
                            if (sprites[slotBase + 19] == 0) {
                                cellValue = attackRanges[objectType];
                                if (extraColumn < cellValue) {
                                    if (absAction == 2 && otherX < posX) {
                                        sprites[slotBase + 10] = 9;
                                        break enemyUpdate;
                                    }
                                    if (absAction == 1 && otherX > posX) {
                                        sprites[slotBase + 10] = 9;
                                        break enemyUpdate;
                                    }
                                }
                            }
                        }
                        if (absAction == 1) {
                            // walk right, turn around at walls or ledges
                            cellValue = ((posX + 6) / 20);
                            // The sprite moves on only if the column ahead is below 3 on its row
                            // and above 1 on row (y + 1) / 20. If not, it turns around.
                            if (posX + 6 < 1280 && tileMap[cellValue][tileY] < 3 && tileMap[cellValue][(sprites[slotBase + 1] + 1) / 20] > 1) {
                                sprites[slotBase] += clampStep;
                                // The map is 64 tiles of 20 px, so 1280 is the right edge. A step
                                // past it is undone and the sprite turns.
                                if (sprites[slotBase] > 1280) {
                                    sprites[slotBase] -= clampStep;
                                    sprites[slotBase + 4] = 2;
                                }
                                sprites[slotBase + 2]++;
                                // The walk cycle loops between typeTable[+0] and typeTable[+1].
                                if (sprites[slotBase + 2] > typeTable[tableBase + 1]) {
                                    sprites[slotBase + 2] = typeTable[tableBase];
                                }
                                if (extraRow == posY && posX > extraColumn
                                        && randomRoll < actionChance[objectType]
                                        && extraColumn < 160) {
                                    sprites[slotBase + 4] = 2;
                                }
                            } else {
                                sprites[slotBase + 4] = 2;
                            }
                        } else if (absAction == 2) {
                            // walk left, turn around at walls or ledges
                            cellValue = ((posX - 6) / 20);
                            // Same rule for walking left. x - 6 must stay above 0 before the
                            // column is read.
                            if (posX - 6 > 0
                                    && tileMap[cellValue][tileY] < 3 && tileMap[cellValue][(sprites[slotBase + 1] + 1) / 20] > 1) {
                                sprites[slotBase] -= clampStep;
                                // A step below x = 0 is undone and the sprite turns right.
                                if (sprites[slotBase] < 0) {
                                    sprites[slotBase] += clampStep;
                                    sprites[slotBase + 4] = 1;
                                }
                                sprites[slotBase + 2]++;
                                if (sprites[slotBase + 2] > typeTable[tableBase + 1]) {
                                    sprites[slotBase + 2] = typeTable[tableBase];
                                }
                                if (extraRow == posY && posX < extraColumn
                                        && randomRoll < actionChance[objectType]
                                        && extraColumn < 150) {
                                    sprites[slotBase + 4] = 1;
                                }
                            } else {
                                sprites[slotBase + 4] = 1;
                            }
                        }
                    }
                }
                updateFakeCrystals();
                updateLevelGoal();
                updateCrystals();
                updateCarts();
                updateBombs();

                spawnOrUpdateMana((short) 0, (short) 0, (short) 0);
                updateBoss();
                updateProjectiles();
                updateEffects();
                // Only one of the 13 decalTimers counters goes down per tick, in round robin. Each
                // counter drops by 1 every 13 ticks.
                if (decalTimers[agingDecal] > 0)
                    decalTimers[agingDecal]--;
                agingDecal++;
                if (agingDecal > 12)
                    agingDecal = 0;

                advanceAnimations();
                spawnOrUpdateBonus(false, (short) 0, (short) 0);
                // Slot 16 (offset 512) and slot 15 (offset 480) run the same item logic. State 0
                // falls into state 1 on purpose, so the first frame is set and animated in the
                // same tick.
                slotBase = 512;
                if (sprites[slotBase + 3] != 0) {
                    tableBase = sprites[slotBase + 3] << 5;
                    switch (sprites[slotBase + 10]) {
                        case 0:
                            sprites[slotBase + 2] = typeTable[tableBase];
                            sprites[slotBase + 10] = 1;
                        case 1:
                            sprites[slotBase + 2] += animStep;
                            if (sprites[slotBase + 2] > typeTable[tableBase + 1]) {
                                sprites[slotBase + 2] = typeTable[tableBase];
                            }
                            // The item bobs only while findOverlap(16, 49, 49) returns 0.
                            if (findOverlap(16, 49, 49) == 0) {
                                // bob up and down
                                if (sprites[slotBase + 31] == typeTable[tableBase + 4]) {
                                    sprites[slotBase + 31] = 0;
                                    sprites[slotBase + 6]++;
                                    if (sprites[slotBase + 6] > (wobbleDeltas.length - 1)) {
                                        sprites[slotBase + 6] = 0;
                                    }
                                    sprites[slotBase + 1] += wobbleDeltas[sprites[slotBase + 6]];
                                } else {
                                    sprites[slotBase + 31]++;
                                }
                            }
                            // Offset 28 set to 1 hides the item for typeTable[+3] ticks in state
                            // 2. It then returns to state 0 and shows again.
                            if (sprites[slotBase + 28] == 1) {
                                sprites[slotBase + 28] = 0;
                                sprites[slotBase + 2] = 0;
                                sprites[slotBase + 19] = typeTable[tableBase + 3];
                                sprites[slotBase + 10] = 2;
                            }
                            break;
                        case 2:
                            if (--sprites[slotBase + 19] <= 0) {
                                sprites[slotBase + 10] = 0;
                            }
                            break;
                    }
                }
                slotBase = 480;
                if (sprites[slotBase + 3] != 0) {
                    tableBase = sprites[slotBase + 3] << 5;
                    switch (sprites[slotBase + 10]) {
                        case 0:
                            sprites[slotBase + 2] = typeTable[tableBase];
                            sprites[slotBase + 10] = 1;
                        case 1:
                            sprites[slotBase + 2] += animStep;
                            if (sprites[slotBase + 2] > typeTable[tableBase + 1]) {
                                sprites[slotBase + 2] = typeTable[tableBase];
                            }
                            if (findOverlap(15, 49, 49) == 0) {
                                // bob up and down
                                if (sprites[slotBase + 31] == typeTable[tableBase + 4]) {
                                    sprites[slotBase + 31] = 0;
                                    sprites[slotBase + 6]++;
                                    if (sprites[slotBase + 6] > (wobbleDeltas.length - 1)) {
                                        sprites[slotBase + 6] = 0;
                                    }
                                    sprites[slotBase + 1] += wobbleDeltas[sprites[slotBase + 6]];
                                } else {
                                    sprites[slotBase + 31]++;
                                }
                            }
                            if (sprites[slotBase + 28] == 1) {
                                sprites[slotBase + 28] = 0;
                                sprites[slotBase + 2] = 0;
                                sprites[slotBase + 19] = typeTable[tableBase + 3];
                                sprites[slotBase + 10] = 2;
                            }
                            break;
                        case 2:
                            if (--sprites[slotBase + 19] <= 0) {
                                sprites[slotBase + 10] = 0;
                            }
                            break;
                    }
                }

                drawHud(false);
                // A delayed tile change: after teleportRestoreTimer more ticks, teleportTile is
                // written into tileData at (teleportTileXIndex, teleportTileYIndex). A full redraw
                // is then forced so the buffers pick it up.
                if (sprites[teleportRestorePending] != 0) {
                    if (sprites[teleportRestoreTimer] == 0) {
                        sprites[teleportRestorePending] = 0;
                        tileX = sprites[teleportTileXIndex];
                        tileY = sprites[teleportTileYIndex];
                        tileData[tileX][tileY] = teleportTile;
                        fullRedraw = true;
                    } else {
                        sprites[teleportRestoreTimer]--;
                    }
                }

                // While the extra-life blink runs, extraLifeBlinkPhase takes animStep once every 9 ticks
                // (extraLifeBlinkTicks counts 0..8). After 21 such steps the blink ends and
                // extraLifeBlinkPhase is set to -1.
                if (sprites[extraLifeBlink] == 1) {
                    if (sprites[extraLifeBlinkTicks] == 8) {
                        sprites[extraLifeBlinkTicks] = 0;
                        extraLifeBlinkPhase = (short) animStep;
                        if (sprites[extraLifeBlinkSteps] == 20) {
                            sprites[extraLifeBlinkSteps] = 0;
                            sprites[extraLifeBlink] = 0;
                            extraLifeBlinkPhase = -1;
                        } else {
                            sprites[extraLifeBlinkSteps]++;
                        }
                    } else {
                        sprites[extraLifeBlinkTicks]++;
                    }
                }

                if (levelComplete) {
                    savedLives = (byte) sprites[playerSlot + 8];
                    // After the last level (maxLevel 9) the game leaves through the leaveLevel
                    // path. Otherwise the next level number is set and playStep goes back to the
                    // intro.
                    if (currentLevel == maxLevel) {
                        leaveLevel = true;
                    } else {
                        currentLevel++;
                        clearBackground(currentLevel);
                        playStep = 1;
                        // Setting background to each buffer and then to null, followed by a
                        // collection, drops all references to both map images before the next
                        // level builds new ones.
                        background = mapBuffers[0];
                        background = null;
                        gcAndPause();
                        background = mapBuffers[1];
                        background = null;
                        gcAndPause();
                        // The current screenState is kept in nextScreenState, and screenState is set
                        // to 10.
                        nextScreenState = screenState;
                        screenState = 10;
                    }
                }
            }

            // While gameOver is set, popupMessages[0] stays on screen because its timer is refilled
            // every tick. actionPending ends the level.
            if (gameOver) {
                sprites[messageShown] = 1;
                popupText = popupMessages[0];
                sprites[messageTimer] = 35;
                if (actionPending) {
                    leaveLevel = true;
                }
            }
            if (leaveLevel) {
                leaveLevel = false;
                // reachedLevel keeps the highest level number reached.
                if (currentLevel >= reachedLevel) {
                    reachedLevel = currentLevel;
                }
                background = mapBuffers[0];
                background = null;
                gcAndPause();
                background = mapBuffers[1];
                background = null;
                tileSetImage = null;
                gcAndPause();
                subStep = 0;
                playStep = 0;
                // Finishing the last level sets screenState 9. Any other exit sets screenState 2 and
                // shows an ad.
                if (levelComplete && currentLevel == maxLevel) {
                    screenState = 9;
                } else {
                    screenState = 2;
                    midlet.displayAds();
                }
                // highScoreValues is sorted in descending order, so index 4 is the lowest entry. A
                // score above it sets screenState 3 and newHighScore.
                if (gameOver && score > highScoreValues[4]) {
                    screenStep = 0;
                    newHighScore = true;
                    screenState = 3;
                }
                gameOver = false;
                nextScreenState = screenState;
                screenState = 10;
            }
        }
    }
    /*
     * The HUD is drawn into an off-screen buffer through bufferGraphics, then only the changed
     * region is copied to the screen through screenGraphics.
     */

    /**
     * Redraws at most one HUD field per call, in the order mana, ammo, health, lives, blue weapon,
     * blaster, extra-life blink, score. hudFieldValues caches each field's last drawn value, so a
     * field is repainted only when its value differs.
     */
    private void drawHud(boolean redrawAll) {
	    if (redrawAll) {
	    	screenGraphics.setClip(0, 0, screenWidth, screenHeight);
	    	screenGraphics.drawImage(buffer, 0, hudY, Graphics.LEFT | Graphics.TOP);
	    	if (backdrop != null) {
	    		posX = 0;
	    		posY = hudY + 16;
	    		screenGraphics.drawImage(backdrop, posX, posY, Graphics.LEFT | Graphics.TOP);
	    	}
	    }
	    slotBase = -1;
	    bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
	    // Bar layout: each bar is 2 px wide on a 3 px step, so four bars end at posX+11, matching the
	    // 11x6 clear.
	    if (hudFieldValues[3] != mana) {
	    	hudFieldValues[3] = mana;
	    	slotBase = 3;
	    	posX = hudFieldX[3]; posY = hudFieldY[3];
	    	bufferGraphics.setColor(2365981);
	    	bufferGraphics.fillRect(posX, posY, 11, 6);
	    	if (mana > 0) {
	    		// With loopIndex = 50, more than 150 gives 4 bars, more than 100 gives 3, more than 50
	    		// gives 2; 120 gives 3.
	    		if (mana > 200) mana = 200;
	            loopIndex = 50;
	            if (mana > 3*loopIndex) textWidth = 4;
	            else
	            	if (mana > 2*loopIndex) textWidth = 3;
	            	else
	            		if (mana > loopIndex) textWidth = 2;
                        else textWidth = 1;
	            if (mana > 3*loopIndex + loopIndex/2) {
	                // The flash starts once, when mana passes 175; the latch is cleared only after
	                // it drops back.
	                if (sprites[skullDeathReady] == 0) {
	                	sprites[skullDeathReady] = 1;
	                	sprites[alertMessage] = 0;
	                	sprites[alertMessageTimer] = 35;
	                }
	            	bufferGraphics.setColor(240, 0, 0);
	            } else {
	            	sprites[skullDeathReady] = 0;
	            	bufferGraphics.setColor(12, 66, 212);
	            }
	        	for (loopIndex=1;loopIndex<=textWidth;loopIndex++){
		        	bufferGraphics.fillRect(posX, posY, 2, 6);
		        	posX += 3;
	        	}
	        }
	    } else
	    	if (hudFieldValues[7] != ammo) {
                // Clamped before caching, so hudFieldValues[7] holds the shown two-digit value.
                if (ammo > 44) ammo = 44;
	    		hudFieldValues[7] = ammo;
	    		slotBase = 7;
	    		posX = hudFieldX[7]; posY = hudFieldY[7];
	    		this.drawNumber(posX, posY, 90, 2, ammo, bufferGraphics, true, 2);
	    	} else
	    		if (hudFieldValues[2] != sprites[playerSlot + 5]) {
	    			hudFieldValues[2] = sprites[playerSlot + 5];
	    			slotBase = 2;
	    			posX = hudFieldX[2]; posY = hudFieldY[2];
	    			bufferGraphics.setColor(2365981);
	    			bufferGraphics.fillRect(posX, posY, 11, 6);
	    			if (sprites[playerSlot + 5] > 0) {
	        			distY2 = sprites[playerSlot + 5];
	        			tableBase = sprites[playerSlot + 3]*32;
	    				maxHealth = typeTable[tableBase + 26];
	    				if (distY2 > maxHealth) sprites[playerSlot + 5] = maxHealth;
	                    // Quarters of the maximum; with maxHealth 100 and distY2 60, loopIndex is 25 and 3 bars are
	                    // drawn.
	                    loopIndex = maxHealth/4;
	                    if (distY2 > 3*loopIndex) textWidth = 4;
	                    else
	                    	if (distY2 > 2*loopIndex) textWidth = 3;
	                    	else
	                    		if (distY2 > loopIndex) textWidth = 2;
                                else textWidth = 1;
	                   	if (distY2 <= 40) bufferGraphics.setColor(242, 222, 0);
	                    else bufferGraphics.setColor(12, 198, 84);
	                	for (loopIndex=1;loopIndex<=textWidth;loopIndex++){
	    		        	bufferGraphics.fillRect(posX, posY, 2, 6);
	    		        	posX += 3;
	                	}
	    			}
	    		} else
	    			if (hudFieldValues[1] != sprites[playerSlot + 8]) {
	    				hudFieldValues[1] = sprites[playerSlot + 8];
	    				slotBase = 1;
	    				columnIndex = sprites[playerSlot + 8];
	    				posX = hudFieldX[1]; posY = hudFieldY[1];
	    				// Only one digit slot is reserved.
	    				if (columnIndex > 9) columnIndex = 9;
	    				this.drawNumber(posX, posY, 90, 2, columnIndex, bufferGraphics, true, 1);
	    			} else
	    				if (hudFieldValues[8] != hasBlueWeapon) {
	    					hudFieldValues[8] = hasBlueWeapon;
	    					slotBase = 8;
	    					frame = hudFieldIcons[8];
	    					posX = hudFieldX[8]; posY = hudFieldY[8];
	    					if (extraShotUnlocked == 0) {
	    						posX += 7; posY += 1;
	    						frame = 87;
	    					}
	    					bufferGraphics.drawImage(hudPatch, 106, 0, Graphics.LEFT | Graphics.TOP);
	    					if (hasBlueWeapon != 0) {
	    						// Clip to one frame's size, then shift the sheet by its offset so
	    						// only that frame shows.
	    						bufferGraphics.setClip(posX, posY, spriteWidths[frame], spriteHeights[frame]);
	    						posX -= spriteOffsetX[frame]; posY -= spriteOffsetY[frame];
	    						bufferGraphics.drawImage(spriteSheet, posX, posY, Graphics.LEFT | Graphics.TOP);
	    					}
	    				} else
	    					if (hudFieldValues[6] != hasBlaster) {
	    						hudFieldValues[6] = hasBlaster;
	    						slotBase = 6;
		    					posX = hudFieldX[6]; posY = hudFieldY[6];
	    						frame = hudFieldIcons[6];
	    						frame = hasBlaster == 0 ? 160 : frame;
	    						bufferGraphics.setClip(posX, posY, spriteWidths[frame], spriteHeights[frame]);
	    						posX -= spriteOffsetX[frame]; posY -= spriteOffsetY[frame];
	    						bufferGraphics.drawImage(spriteSheet, posX, posY, Graphics.LEFT | Graphics.TOP);
	    					} else
	    						if (hudFieldValues[0] != extraLifeBlinkPhase) {
	    							hudFieldValues[0] = extraLifeBlinkPhase;
	    							slotBase = 0;
			    					posX = hudFieldX[0]; posY = hudFieldY[0];
	    							frame = hudFieldIcons[0];
				    				textWidth = spriteWidths[frame];
		    						clipHeight = spriteHeights[frame];
	    							bufferGraphics.setClip(posX, posY, textWidth, clipHeight);
	    							if (extraLifeBlinkPhase <= 0){
	    								posX -= spriteOffsetX[frame]; posY -= spriteOffsetY[frame];
	    								bufferGraphics.drawImage(spriteSheet, posX, posY, Graphics.LEFT | Graphics.TOP);
	    							} else {
	    								bufferGraphics.setColor(2365981);
	    								bufferGraphics.fillRect(posX, posY, textWidth, clipHeight);
	    							}
	    						} else
	    							if (hudFieldValues[9] != score) {
	    								// On narrower viewports hudFieldValues[9] is never updated, so this
	    								// branch is entered on every call without drawing.
	    								if (bufferWidth >= 160) {
	    									hudFieldValues[9] = score;
	    									slotBase = 9;
	        	                		    loopIndex = 6;
	        	                		    textWidth = (short) ((loopIndex * (spriteWidths[90] + 2)));
	        	                			// Six digit slots, right-aligned 4 px from the
	        	                			// viewport edge.
	        	                			hudFieldX[9] = (short) (bufferWidth - textWidth - 4);
	        	                			hudFieldWidths[9] = (short) textWidth;
			    					        posX = hudFieldX[9]; posY = hudFieldY[9];
	        	                			this.drawNumber(posX, posY, 90, 2, score, bufferGraphics, true, loopIndex);
	    								}
	    							}
	         // slotBase is -1 when nothing changed, and then no screen copy is made.
	         if (slotBase != -1) {
    		posX = hudFieldX[slotBase];
    		posY = hudFieldY[slotBase] + hudY;
    		textWidth = hudFieldWidths[slotBase];
    		clipHeight = hudFieldHeights[slotBase];
    		screenGraphics.setClip(posX, posY, textWidth, clipHeight);
    		// The buffer is placed at (0, hudY), so only field slotBase's rectangle reaches the
    		// screen.
    		screenGraphics.drawImage(buffer, posX - hudFieldX[slotBase], posY - hudFieldY[slotBase], Graphics.LEFT | Graphics.TOP);
	     }
	}

    /**
     * Draws number right-aligned in digitCount slots, rightmost digit first; glyphs for 0-9 sit at
     * firstDigitFrame to firstDigitFrame+9. Negative values show as 0.
     */
    private void drawNumber(int x, int y, int firstDigitFrame, int digitGap,
			int number, Graphics gr, boolean fillBackground, int digitCount) {
	     if (number < 0) number = 0;
		 currentLabel = "" + number;
		 loopIndex = currentLabel.length();
		 digitWidth = (spriteWidths[firstDigitFrame] + digitGap);
		 if (fillBackground) {
			 gr.setColor(2365981);
			 gr.fillRect(x, y, digitCount*digitWidth, spriteHeights[firstDigitFrame]);
		 }
		 x += (digitCount - 1)*digitWidth;
		 for (frame=loopIndex-1; frame>=0; frame--){
			 charText = currentLabel.substring(frame, frame+1);
			 digitValue = Integer.parseInt(charText);
			 gr.setClip(x, y, spriteWidths[firstDigitFrame+digitValue], spriteHeights[firstDigitFrame+digitValue]);
			 // the source row is taken from the current draw row field, not the parameter
			 gr.drawImage(spriteSheet, x - spriteOffsetX[firstDigitFrame+digitValue], this.posY - spriteOffsetY[firstDigitFrame+digitValue],
					 Graphics.LEFT | Graphics.TOP);
			 x -= digitWidth;
		 }
	}
    /**
     * Runs one frame for the player, sprite 49, whose record starts at 49 << 5 = 1568. It steps
     * the state in field 10, then applies the shared death, hit, frame and cooldown rules. Tiles
     * are 20 pixels on a 64 x 13 map, so x stays below 1280. y is treated as the bottom pixel row,
     * so (y + 1) / 20 is the row under the feet: y = 59 is row 2, and row 3 is probed as ground.
     */
    private void updatePlayer() {
        slotBase = playerSlot;
        tableBase = 32;
        posX = playerX = sprites[slotBase];
        tileX = posX / 20;
        posY = playerY = sprites[slotBase + 1];
        tileY = posY / 20;
        absAction = sprites[slotBase + 4];
        // Field 11 is an offset added to the base frame in field 14 at the end. Clearing it here
        // means an offset (14 after a shot, 7 or 4 while carrying, 21 while riding) lasts only for
        // the frame that sets it.
        sprites[slotBase + 11] = 0;
        // sprites[slotBase + 10] holds the player's state
        switch (sprites[slotBase + 10]) {
        default:
            break;

        case 0:
            if (absAction == 0 || absAction == 3)
                sprites[slotBase + 4] = (short)(Math.abs(random.nextInt()) % 2 + 1);
            playerFacing = (byte)sprites[slotBase + 4];
            sprites[slotBase + 14] = typeTable[tableBase];
            sprites[slotBase + 5] = typeTable[tableBase + 26];
            // Both tables are indexed by level 0 to 16. The blue weapon is granted from level 2 and
            // the blaster from level 3.
            hasBlueWeapon = weaponAtStart[currentLevel];
            hasBlaster = blasterAtStart[currentLevel];
            hudFieldValues[8] = -1;
            // An x of 0 or a y at or past the screen bottom (240 = 12 rows) falls back to the
            // spawn point in fields 17 and 18.
            if (sprites[slotBase] == 0 || sprites[slotBase + 1] >= 240) {
                sprites[slotBase] = sprites[slotBase + 17];
                sprites[slotBase + 1] = sprites[slotBase + 18];
            }
            sprites[slotBase + 11] = 0;
            sprites[slotBase + 16] = 0;
            sprites[slotBase + 15] = 0;
            sprites[slotBase + 9] = 1;
            updateCamera(0, 0, 0, sprites[slotBase], sprites[slotBase + 1], true);
            sprites[slotBase + 10] = 1;
            // This gives sixty blink frames after spawning; the tail blanks the drawn frame while
            // field 30 counts down in state 1.
            sprites[slotBase + 30] = 60;
            sprites[extraShotTaken] = 0;
            if (mana < 50)
                mana = 50;
            releasedKey = 0;
            sprites[messageShown] = 1;
            sprites[messageTimer] = 35;
            popupText = "Level " + currentLevel;
            break;

        case 6:
            sprites[slotBase + 14] -= animStep;
            if (sprites[slotBase + 14] < typeTable[tableBase + 30]) {
                sprites[slotBase + 14] = idleFrame;
                sprites[slotBase + 10] = 1;
            }
            break;

        case 5:
            if (posY >= 240)
                sprites[slotBase + 14] = 0;
            gameOver = true;
            break;

        // The sequence runs 16, then 9, then 6, then 1. The frame runs up from table entry 30 to
        // 31, the player moves to tile (field 25, field 26), and the frame runs back down.
        case 16:
            sprites[slotBase + 14] = typeTable[tableBase + 30];
            sprites[slotBase + 16] = 0;
            sprites[slotBase + 10] = 9;
            break;

        case 9:
            sprites[slotBase + 14] += animStep;
            if (sprites[slotBase + 14] > typeTable[tableBase + 31]) {
                sprites[slotBase + 14] = typeTable[tableBase + 31];
                // Tile coordinates times 20 give pixels, e.g. tile (3, 5) gives (60, 100).
                sprites[slotBase] = (short)(sprites[slotBase + 25] * 20);
                sprites[slotBase + 1] = (short)(sprites[slotBase + 26] * 20);
                if (sprites[slotBase + 4] == 3)
                    sprites[slotBase + 4] = 1;
                updateCamera(0, 0, 0, sprites[slotBase], sprites[slotBase + 1], true);
                sprites[slotBase + 10] = 6;
            }
            break;

        // Cell kinds 3 to 6 select a destination pair at doorTargets. Kind 4 gives distY2 = 2, so
        // the tile is (sprites[doorTargets + 2], sprites[doorTargets + 3]). This state is only
        // entered from state 14, which requires kind 3 to 6.
        case 11:
            cellValue = cellKinds[tileX][tileY];
            distY2 = (cellValue - 3) * 2;
            tileX = sprites[doorTargets + distY2];
            tileY = sprites[doorTargets + distY2 + 1];
            sprites[slotBase] = (short)(tileX * 20);
            // Adding 19 puts y on the bottom pixel row of the destination tile.
            sprites[slotBase + 1] = (short)(tileY * 20 + 19);
            updateCamera(0, 0, 0, sprites[slotBase], sprites[slotBase + 1], true);
            sprites[slotBase + 14] = doorExitFrame;
            sprites[slotBase + 7] = 3;
            sprites[slotBase + 10] = 15;
            break;

        case 15:
            if (--sprites[slotBase + 7] == 0) {
                sprites[slotBase + 10] = 1;
                sprites[slotBase + 14] = idleFrame;
            }
            break;

        // The landing animation ends only when the frame equals table entry 11 exactly, so
        // animStep must land on it.
        case 3:
            sprites[slotBase + 14] += animStep;
            if (sprites[slotBase + 14] == typeTable[tableBase + 11]) {
                if (absAction == 3)
                    sprites[slotBase + 4] = 1;
                sprites[slotBase + 10] = 1;
            }
            break;

        // While dying, the body falls up to 6 pixels a frame through cells below 4, as far as row
        // 12 under the screen; a living player only passes cells below 2. It then animates to
        // entry 13 when climbing, or entry 5 when facing sideways.
        case 7:
            cellValue = tileMap[tileX][(posY + 1) / 20];
            if (cellValue < 4 && (posY + 1) / 20 < 12) {
                for (loopIndex = 1; loopIndex <= 6; loopIndex++)
                    if (cellValue < 4) {
                        sprites[slotBase + 1]++;
                        cellValue = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                    }

            } else {
                if (absAction == 3) {
                    sprites[slotBase + 14] += animStep;
                    if (sprites[slotBase + 14] == typeTable[tableBase + 13])
                        sprites[slotBase + 10] = 8;
                }
                if (absAction == 1 || absAction == 2) {
                    if (sprites[slotBase + 14] == typeTable[tableBase + 5]) {
                        sprites[slotBase + 10] = 8;
                    } else {
                        sprites[slotBase + 14] += animStep;
                    }
                }
            }
            break;

        case 14:
            sprites[slotBase + 14] = doorEnterFrame;
            if (--sprites[slotBase + 7] == 0)
                sprites[slotBase + 10] = 11;
            break;

        case 8:
            sprites[slotBase + 23] = 30;
            sprites[slotBase + 10] = 2;
            break;

        case 2:
            // The post-decrement means a loaded 30 runs the reset on the 31st frame, leaving the
            // counter at -1.
            if (sprites[slotBase + 23]-- == 0) {
                sprites[slotBase + 8]--;
                sprites[slotBase + 16] = 0;
                sprites[slotBase + 15] = 0;
                sprites[slotBase + 11] = 0;
                extraShotUnlocked = 0;
                // Halving rounds down: 7 ammo become 3. Mana restarts at 50 plus 5 per level,
                // e.g. 90 on level 8.
                ammo >>= 1;
                mana = (short)(50 + currentLevel * 5);
                loopIndex = 0;
                // This clears stateBase + 14 through stateBase + 45, which leaves messageTimer
                // (+12) and messageShown (+61) untouched.
                for (; loopIndex <= 15; loopIndex++) {
                    sprites[stateBase + 14 + loopIndex] = 0;
                    sprites[stateBase + 30 + loopIndex] = 0;
                }

                // Field 8 counts lives; at zero or below the state becomes 5 rather than
                // respawning.
                if (sprites[slotBase + 8] <= 0) {
                    sprites[slotBase + 10] = 5;
                    break;
                }
                sprites[slotBase + 10] = 0;
                // This returns instead of breaking, so on the respawn frame the shared tail is
                // skipped: no frame composition and no cooldown countdown.
                return;
            }
            break;

        case 13:
            if (--sprites[slotBase + 6] == 0)
                sprites[slotBase + 10] = 1;
            break;

        // Bit 2 of field 29 disables gravity, climbing and the ground snap, and ends riding.
        case 1:
            if ((sprites[slotBase + 29] & 2) != 0)
                sprites[slotBase + 16] = 0;
            cellValue = tileMap[tileX][(posY + 1) / 20];
            // The fall re-probes after each pixel, so it stops on the first cell of kind 2 or
            // more. The break below skips walking, firing and pickups while airborne.
            if (cellValue < 2 && (sprites[slotBase + 29] & 2) == 0) {
                // falling
                for (loopIndex = 1; loopIndex <= 6; loopIndex++)
                    if (cellValue < 2) {
                        sprites[slotBase + 1]++;
                        cellValue = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                    }

                sprites[slotBase + 15] = 0;
                sprites[slotBase + 16] = 0;
                sprites[slotBase + 14] = fallFrame;
                // cellValue is reused as a 2-pixel probe in the facing direction, so the sideways
                // drift happens only into a passable cell.
                cellValue = -2;
                if (absAction == 1)
                    cellValue = 2;
                posX = (sprites[slotBase] + cellValue) / 20;
                posY = sprites[slotBase + 1] / 20;
                if (tileMap[posX][posY] < 2) {
                    if (absAction == 1)
                        sprites[slotBase]++;
                    if (absAction == 2)
                        sprites[slotBase]--;
                }
                tileX = sprites[slotBase] / 20;
                tileY = (sprites[slotBase + 1] + 1) / 20;
                // Row 12 lies below the screen (y 240 to 259). Reaching it zeroes field 5 and
                // starts the 30-frame countdown directly. Otherwise, a solid cell below starts the
                // landing animation.
                if (tileMap[tileX][tileY] > 1 || tileY == 12)
                    if (tileY == 12) {
                        sprites[slotBase + 5] = 0;
                        sprites[slotBase + 10] = 2;
                        sprites[slotBase + 23] = 30;
                    } else {
                        sprites[slotBase + 10] = 3;
                        sprites[slotBase + 14] = typeTable[tableBase + 10];
                    }
                dirCode = -1;
                actionPending = false;
                break;
            }
            if (dirCode == 4) {
                moveStep = typeTable[tableBase + 25];
                if (sprites[slotBase + 15] != 0)
                    moveStep = carrySpeed;
                if (posX - moveStep > 0) {
                    if (tileMap[(posX - 6) / 20][tileY] < 3) {
                        // cellValue is y's offset inside its row; on a kind-2 cell, moving needs
                        // offset 13 or more. Unless bit 2 is set, y then snaps to the row's bottom
                        // pixel: y = 53 in row 2 gains 6 to reach 59.
                        cellValue = posY - tileY * 20;
                        if (tileMap[tileX][tileY] != 2 || cellValue >= 13) {
                            if ((sprites[slotBase + 29] & 2) == 0) {
                                bossY = 19 - cellValue;
                                sprites[slotBase + 1] += bossY;
                            }
                            sprites[slotBase] -= moveStep;
                            sprites[slotBase + 4] = 2;
                            playerFacing = 2;
                            // While riding, the facing is forced to 1 even when walking left.
                            if (sprites[slotBase + 16] != 0)
                                sprites[slotBase + 4] = 1;
                            sprites[slotBase + 14]++;
                            // Walking frames cycle from entry 0 to entry 1, then wrap.
                            if (sprites[slotBase + 14] > typeTable[tableBase + 1])
                                sprites[slotBase + 14] = typeTable[tableBase];
                        }
                    }
                }
            }
            if (dirCode == 2) {
                moveStep = typeTable[tableBase + 25];
                if (sprites[slotBase + 15] != 0)
                    moveStep = carrySpeed;
                if (posX + moveStep < 1280) {
                    if (tileMap[(posX + moveStep) / 20][tileY] < 3) {
                        cellValue = posY - tileY * 20;
                        if (tileMap[tileX][tileY] != 2 || cellValue >= 13) {
                            if ((sprites[slotBase + 29] & 2) == 0) {
                                bossY = 19 - cellValue;
                                sprites[slotBase + 1] += bossY;
                            }
                            sprites[slotBase] += moveStep;
                            sprites[slotBase + 4] = 1;
                            playerFacing = 1;
                            sprites[slotBase + 14]++;
                            if (sprites[slotBase + 14] > typeTable[tableBase + 1])
                                sprites[slotBase + 14] = typeTable[tableBase];
                        }
                    }
                }
            }
            if (dirCode == 1 && (sprites[slotBase + 29] & 2) == 0) {
                cellValue = tileMap[tileX][(posY - 2) / 20];
                cellIndex = tileMap[tileX][tileY];
                // For non-negative x this is x % 20 (x = 47 gives 7). Climbing needs 3 to 17,
                // keeping clear of column edges.
                distY2 = Math.abs(posX / 20 * 20 - posX);
                if (cellValue > 0 && distY2 > 2 && distY2 < 18 && cellIndex > 1 && sprites[slotBase + 16] == 0) {
                    // x snaps to the column centre, facing 3 marks climbing, and each frame moves
                    // 2 pixels.
                    sprites[slotBase] = (short)(tileX * 20 + 10);
                    sprites[slotBase + 4] = 3;
                    sprites[slotBase + 1] -= 2;
                    frame = sprites[slotBase + 14];
                    // A frame outside entries 2 to 3 (one frame of slack allowed) restarts the
                    // climb cycle.
                    if (frame < typeTable[tableBase + 2] || frame > typeTable[tableBase + 3] + 1)
                        sprites[slotBase + 14] = typeTable[tableBase + 2];
                    sprites[slotBase + 14] += animStep;
                    if (sprites[slotBase + 14] > typeTable[tableBase + 3])
                        sprites[slotBase + 14] = typeTable[tableBase + 2];
                } else {
                    dirCode = 0;
                }
                // Climbing through kinds 3 to 6 starts the transfer via states 14, 11 and 15. It
                // needs x at 6 to 30 from the left neighbour's origin when that neighbour is also
                // 3 to 6, and otherwise more than 5 from this cell's origin.
                if (cellKinds[tileX][tileY] >= 3 && cellKinds[tileX][tileY] <= 6) {
                    blocked = false;
                    if (tileX - 1 >= 0 && cellKinds[tileX - 1][tileY] >= 3 && cellKinds[tileX - 1][tileY] <= 6) {
                        cellValue = posX - (tileX - 1) * 20;
                        if (cellValue > 5 && cellValue < 31)
                            blocked = true;
                    } else {
                        cellValue = posX - tileX * 20;
                        if (cellValue > 5)
                            blocked = true;
                    }
                    if (sprites[slotBase + 16] == 0 && blocked) {
                        sprites[slotBase + 7] = 3;
                        sprites[slotBase + 10] = 14;
                    }
                }
            }
            // Releasing '1' or '3' requests a special shot; releasedKey resets only when a shot is
            // attempted with ammo available and field 12 clear.
            if (dirCode == 3 || releasedKey == GameCanvas.KEY_NUM1 || releasedKey == GameCanvas.KEY_NUM3) {
                if ((sprites[slotBase + 29] & 2) == 0 && dirCode == 3) {
                    cellValue = tileMap[tileX][(posY + 2) / 20];
                    distY2 = Math.abs(posX / 20 * 20 - posX);
                    if (cellValue < 4 && distY2 > 2 && distY2 < 18 && sprites[slotBase + 16] == 0) {
                        sprites[slotBase] = (short)(tileX * 20 + 10);
                        sprites[slotBase + 4] = 3;
                        sprites[slotBase + 1] += 2;
                        frame = sprites[slotBase + 14];
                        if (frame < typeTable[tableBase + 2] || frame > typeTable[tableBase + 3] + 1)
                            sprites[slotBase + 14] = typeTable[tableBase + 2];
                        sprites[slotBase + 14] += animStep;
                        if (sprites[slotBase + 14] > typeTable[tableBase + 3])
                            sprites[slotBase + 14] = typeTable[tableBase + 2];
                    } else {
                        dirCode = 0;
                    }
                }
                if (ammo > 0 && sprites[slotBase + 12] == 0 && sprites[slotBase + 16] == 0) {
                    if (releasedKey == GameCanvas.KEY_NUM1 || releasedKey == GameCanvas.KEY_NUM3) {
                        releasedKey = 0;
                        foundSlot = findFreeSlot(65, 73);
                        if (foundSlot != -1) {
                            sprites[freeSlotBase] = (short)posX;
                            sprites[freeSlotBase + 1] = (short)(posY - 6);
                            sprites[freeSlotBase + 4] = (short)absAction;
                            sprites[freeSlotBase + 9] = sprites[slotBase + 9];
                            sprites[freeSlotBase + 3] = 2;
                            sprites[freeSlotBase + 27] = 49;
                            sprites[freeSlotBase + 11] = -1;
                            sprites[slotBase + 12] = 15;
                            ammo--;
                        }
                    } else if (sprites[slotBase + 15] == 0 && sprites[slotBase + 4] != 3 && hasBlaster != 0 && findFreeSlot(50, 57) != -1) {
                        blocked = false;
                        // Here blocked means the cell 20 pixels ahead is open, i.e. there is room
                        // to throw.
                        if (absAction == 1 && posX + 20 < 1280 && tileMap[(posX + 20) / 20][tileY] < 4)
                            blocked = true;
                        if (absAction == 2 && posX - 20 > 0 && tileMap[(posX - 20) / 20][tileY] < 4)
                            blocked = true;
                        if (blocked) {
                            sprites[slotBase + 13] = 0;
                            sprites[slotBase + 14] = typeTable[tableBase + 8];
                            sprites[slotBase + 12] = 15;
                            // The break leaves the switch, skipping pickups and shots on the frame
                            // the throw starts.
                            sprites[slotBase + 10] = 10;
                            break;
                        }
                    }
                }
            }
            if (dirCode == 0 && sprites[slotBase + 4] != 3)
                sprites[slotBase + 14] = idleFrame;
            // The press turns sprite 48 to face the player's way, then carries, drops or rides,
            // then collects pickups. It fires only if boost is still 0.
            if (actionPending) {
                foundSlot = findOverlap(49, 48, 48);
                if (foundSlot != 0)
                    sprites[(foundSlot << 5) + 4] = (short)absAction;
                boost = 0;
                if (sprites[slotBase + 15] == 0 && sprites[slotBase + 16] == 0) {
                    sprites[slotBase + 2] = idleFrame;
                    foundSlot = findOverlap(49, 24, 29);
                    if (foundSlot != 0) {
                        otherBase = foundSlot << 5;
                        // This picks up a sprite from 24 to 29 that is in state 1 and not linked
                        // to 91. Any old link on its partner is cleared first, then both sides
                        // point at each other.
                        if (sprites[otherBase + 15] != 91 && sprites[otherBase + 10] == 1) {
                            if (sprites[otherBase + 15] != 0) {
                                linkedBase = sprites[otherBase + 15] << 5;
                                sprites[linkedBase + 15] = 0;
                            }
                            sprites[otherBase + 15] = 49;
                            sprites[slotBase + 15] = (short)foundSlot;
                            boost = 1;
                        }
                    }
                    foundSlot = findOverlap(49, 30, 31);
                    if (foundSlot != 0) {
                        sprites[(foundSlot << 5) + 28] = 1;
                        boost = 1;
                    }
                }
                if (sprites[slotBase + 15] != 0 && boost == 0) {
                    // Dropping needs a cell below kind 4. The carried sprite is relinked both ways
                    // to a sprite from 21 to 23 at that spot, if there is one, and set to state 0.
                    if (tileMap[tileX][tileY] < 4) {
                        cellValue = sprites[slotBase + 15];
                        otherBase = cellValue << 5;
                        sprites[slotBase + 15] = 0;
                        sprites[otherBase + 15] = 0;
                        foundSlot = findOverlap(49, 21, 23);
                        if (foundSlot != 0) {
                            linkedBase = foundSlot << 5;
                            sprites[otherBase + 15] = (short)foundSlot;
                            sprites[linkedBase + 15] = (short)cellValue;
                        }
                        sprites[otherBase + 10] = 0;
                        boost = 1;
                    }
                } else {
                    if (sprites[slotBase + 16] == 0 && absAction == 1 && boost == 0) {
                        for (int k = 21; k <= 23; k++) {
                            otherBase = k << 5;
                            // Riding needs nonzero field 5, the same y, x within 16 pixels left of
                            // the sprite, and an open cell 13 pixels ahead. Pressing again while
                            // riding ends the ride.
                            if (sprites[slotBase + 5] != 0 && posY == sprites[otherBase + 1]
                                    && posX > sprites[otherBase] - 16 && posX < sprites[otherBase]
                                    && posX + 13 < 1280 && tileMap[(posX + 13) / 20][tileY] < 4) {
                                sprites[slotBase + 16] = (short)k;
                                boost = 1;
                                break;
                            }
                        }

                    }
                    if (sprites[slotBase + 16] != 0 && boost == 0) {
                        sprites[slotBase + 16] = 0;
                        boost = 1;
                    }
                }
                foundSlot = findOverlap(49, 16, 16);
                if (foundSlot != 0) {
                    hasBlueWeapon = 1;
                    mana += 10;
                    sprites[(foundSlot << 5) + 28] = 1;
                    boost = 1;
                }
                foundSlot = findOverlap(49, 15, 15);
                if (foundSlot != 0) {
                    hasBlaster = 1;
                    // Ammo pickup gives 4 + level / 4, e.g. 6 on level 8.
                    ammo += 4 + currentLevel / 4;
                    sprites[(foundSlot << 5) + 28] = 1;
                    boost = 1;
                }
                if (boost == 0 && absAction != 3 && hasBlueWeapon != 0 && mana > 0) {
                    // Fields 19 and 20 are 12-frame cooldowns for the two guns, and field 22 is a
                    // 3-frame cooldown they share. Each shot costs shotCost mana, floored at
                    // 0.
                    if (sprites[slotBase + 19] <= 0 && sprites[slotBase + 22] <= 0 && posX > 5) {
                        blocked = false;
                        // Math.min keeps the right probe inside column 63. On the left, posX > 5
                        // keeps (posX - 10) / 20 at 0, since Java truncates toward zero.
                        if (absAction == 1 && tileMap[Math.min(63, (posX + 10) / 20)][tileY] < 4)
                            blocked = true;
                        if (absAction == 2 && tileMap[(posX - 10) / 20][tileY] < 4)
                            blocked = true;
                        if (blocked) {
                            foundSlot = findFreeSlot(65, 73);
                            if (foundSlot != -1) {
                                sprites[freeSlotBase + 1] = (short)(posY - 12);
                                if (absAction == 1)
                                    sprites[freeSlotBase] = (short)(posX + 12);
                                if (absAction == 2)
                                    sprites[freeSlotBase] = (short)(posX - 12);
                                sprites[freeSlotBase + 4] = (short)absAction;
                                sprites[freeSlotBase + 9] = sprites[slotBase + 9];
                                sprites[freeSlotBase + 3] = shotType;
                                sprites[freeSlotBase + 27] = 49;
                                if ((mana -= shotCost) < 0)
                                    mana = 0;
                                sprites[slotBase + 22] = 3;
                                sprites[slotBase + 19] = 12;
                                sprites[slotBase + 11] = 14;
                            }
                        }
                    }
                    // tileX > 0 means x is 20 or more, so the left probe stays at column 0 or
                    // above.
                    if (extraShotUnlocked == 1 && sprites[slotBase + 20] <= 0 && sprites[slotBase + 22] <= 0 && tileX > 0) {
                        blocked = false;
                        if (absAction == 1 && tileMap[Math.min(63, (posX + 20) / 20)][tileY] < 4)
                            blocked = true;
                        if (absAction == 2 && tileMap[(posX - 20) / 20][tileY] < 4)
                            blocked = true;
                        if (blocked) {
                            foundSlot = findFreeSlot(65, 73);
                            if (foundSlot != -1) {
                                sprites[freeSlotBase + 1] = (short)(posY - 12);
                                if (absAction == 1)
                                    sprites[freeSlotBase] = (short)(posX + 12);
                                if (absAction == 2)
                                    sprites[freeSlotBase] = (short)(posX - 12);
                                sprites[freeSlotBase + 4] = (short)absAction;
                                sprites[freeSlotBase + 9] = sprites[slotBase + 9];
                                sprites[freeSlotBase + 3] = shotType;
                                sprites[freeSlotBase + 27] = 49;
                                if ((mana -= shotCost) < 0)
                                    mana = 0;
                                sprites[slotBase + 22] = 3;
                                sprites[slotBase + 20] = 12;
                                sprites[slotBase + 11] = 14;
                            }
                        }
                    }
                }
            }
            break;

        case 12:
            sprites[slotBase + 14] += animStep;
            if (sprites[slotBase + 14] == typeTable[tableBase + 9])
                sprites[slotBase + 10] = 1;
            break;

        // Field 13 counts frames with dirCode 3 held. At fireFrame the bullet gets field 11 =
        // count * 3 (5 frames give 15). This matches only on exact equality with fireFrame.
        case 10:
            if (dirCode == 3)
                sprites[slotBase + 13]++;
            sprites[slotBase + 14] += animStep;
            if (sprites[slotBase + 14] == fireFrame) {
                foundSlot = findFreeSlot(65, 73);
                if (foundSlot != -1) {
                    sprites[freeSlotBase] = (short)posX;
                    sprites[freeSlotBase + 1] = (short)(posY - 12);
                    sprites[freeSlotBase + 4] = (short)absAction;
                    sprites[freeSlotBase + 9] = sprites[slotBase + 9];
                    sprites[freeSlotBase + 3] = 2;
                    sprites[freeSlotBase + 27] = 49;
                    sprites[freeSlotBase + 11] = (short)(sprites[slotBase + 13] * 3);
                    ammo--;
                }
                // With every bullet slot taken the throw still ends, without a bullet.
                sprites[slotBase + 10] = 12;
            }
            break;
        }
        // In states 0 and 1, a non-positive field 5 starts dying and drops any carry and ride.
        if (sprites[slotBase + 5] <= 0 && sprites[slotBase + 10] < 2) {
            if (absAction == 2 || absAction == 1)
                sprites[slotBase + 14] = typeTable[tableBase + 4];
            else
                sprites[slotBase + 14] = typeTable[tableBase + 12];
            sprites[slotBase + 16] = 0;
            sprites[slotBase + 15] = 0;
            sprites[slotBase + 10] = 7;
        }
        // Field 27 is a one-shot hit flag. In state 1 it gives one frame of state 13 plus 30 blink
        // frames.
        if (sprites[slotBase + 27] != 0) {
            sprites[slotBase + 27] = 0;
            if (sprites[slotBase + 10] == 1) {
                sprites[slotBase + 6] = 1;
                sprites[slotBase + 10] = 13;
                sprites[slotBase + 30] = 30;
            }
        }
        if (sprites[slotBase + 15] != 0 && (sprites[slotBase + 10] == 1 || sprites[slotBase + 10] == 11)) {
            sprites[slotBase + 11] = 7;
            if (absAction == 3)
                sprites[slotBase + 11] = 4;
        }
        if (sprites[slotBase + 16] != 0)
            sprites[slotBase + 11] = 21;
        sprites[slotBase + 2] = (short)(sprites[slotBase + 14] + sprites[slotBase + 11]);
        // While blinking, the drawn frame is 0 whenever animStep is nonzero.
        if (sprites[slotBase + 30] > 0 && sprites[slotBase + 10] == 1) {
            sprites[slotBase + 30]--;
            if (animStep != 0)
                sprites[slotBase + 2] = 0;
        }
        // Cooldowns tick after the shots, so a 12 set this frame allows the next shot exactly 12
        // frames later.
        if (sprites[slotBase + 22] > 0)
            sprites[slotBase + 22]--;
        if (sprites[slotBase + 19] > 0)
            sprites[slotBase + 19]--;
        if (sprites[slotBase + 20] > 0)
            sprites[slotBase + 20]--;
        if (sprites[slotBase + 12] > 0)
            sprites[slotBase + 12]--;
    }

  // Updates the enemies held in slots 32..47.
  private void updateUnits() {
    for (int slot = 32; slot <= 47; slot++) {
      slotBase = slot << 5;
      objectType = sprites[slotBase + 3];
      if (objectType != 0) {
        posX = sprites[slotBase];
        posY = sprites[slotBase + 1];
        // Tiles are 20 pixels square. An x of 1279 is column 63, the last of the 64 columns of
        // tileMap.
        tileX = posX / 20;
        tileY = posY / 20;
        tableBase = objectType << 5;
        absAction = sprites[slotBase + 4];
        clampStep = typeTable[tableBase + 25];

        // blocked is reused here as "chase slot 49". Slot 48 (base 1536) becomes the target only
        // while it is alive and this unit is already locked on it through offset 31. With flag 4
        // set, it also needs crystalsPlaced above 3, no sprite of slot 49 at this unit and
        // crystalJustPlaced at zero.
        blocked = true;
        otherBase = 1536;
        if (sprites[otherBase + 5] > 0 && sprites[slotBase + 31] == 48) {
          if ((typeTable[tableBase + 19] & 4) != 0) {
            if (sprites[crystalsPlaced] > 3) {
              foundSlot = findOverlap(slot, 49, 49);
              if (foundSlot == 0 && sprites[crystalJustPlaced] == 0) {
                blocked = false;
              }
            }
          } else {
            blocked = false;
          }
        }

        // targetX, targetY and targetBase hold the chosen target's x, y and base for the rest of
        // this pass. Falling back to slot 49 also resets the lock at offset 31 to 49.
        if (blocked) {
          targetX = playerX;
          targetY = playerY;
          targetBase = playerSlot;
          deltaX = Math.abs(posX - targetX);
          deltaY = Math.abs(posY - targetY);
          sprites[slotBase + 31] = 49;
        } else {
          targetX = sprites[otherBase];
          targetY = sprites[otherBase + 1];
          targetBase = 1536;
          deltaX = Math.abs(posX - sprites[otherBase]);
          deltaY = Math.abs(posY - sprites[otherBase + 1]);
        }

        switch (sprites[slotBase + 10]) {
          case 0: // init enemy
            sprites[slotBase + 5] = typeTable[tableBase + 26];
            if (sprites[slotBase + 4] != -1) {
              sprites[slotBase + 4] = 2;
            } else {
              // This gives 1 or 2 even for Integer.MIN_VALUE, whose absolute value stays negative
              // but leaves remainder 0.
              sprites[slotBase + 4] = (short) (Math.abs(random.nextInt()) % 2 + 1);
            }
            sprites[slotBase + 2] = standFrames[objectType];
            sprites[slotBase + 30] = 40;
            sprites[slotBase] = sprites[slotBase + 17];
            sprites[slotBase + 1] = sprites[slotBase + 18];
            sprites[slotBase + 2] = typeTable[tableBase];
            sprites[slotBase + 9] = typeTable[tableBase + 18];
            // The post-decrement checks the count before taking one off. A count of 0 or less
            // clears the slot for good, and the slot is not respawned.
            if (sprites[slotBase + 8]-- <= 0) {
              clearSlot(slot);
              continue;
            }
            sprites[slotBase + 27] = 0;
            // The unit appears in the spawn blink state, which counts down the 40 ticks set in
            // offset 30.
            sprites[slotBase + 10] = 2;
            continue;
          case 1: // normal enemy walking
            // Offset 19 is the attack cooldown, reloaded from typeTable offset 28 after each
            // attack.
            if (sprites[slotBase + 19] > 0) sprites[slotBase + 19]--;

            if (animStep == 0) {
              // animStep alternates the two kinds of contact checks between ticks. Harm to slots
              // 48 and 49 only lands while the victim's offset 30 is zero and its state is 1.
              foundSlot = findOverlap(slot, 48, 49);
              if (foundSlot != 0) {
                if (sprites[(foundSlot << 5) + 30] == 0 && sprites[(foundSlot << 5) + 10] == 1) {
                  sprites[(foundSlot << 5) + 27] = (short) slot;
                  sprites[(foundSlot << 5) + 5] -= damage[objectType];
                }
              }

              foundSlot = findOverlap(slot, 21, 23);
              if (foundSlot != 0) {
                otherBase = foundSlot << 5;
                otherX = sprites[otherBase];
                otherY = sprites[otherBase + 1];
                cellValue = Math.abs(otherX - posX);
                distY2 = Math.abs(otherY - posY);
                frame = spriteHeights[sprites[slotBase + 2]];
                if (objectType != 9 && absAction == 3) {
                  // A stomp counts only if this unit is below the other sprite, within 7 pixels
                  // horizontally, and more than half its sprite height away. Bit 4 in offset 29
                  // records it so the hit state can tell a stomp apart.
                  if (posY > otherY && cellValue < 7 && distY2 > frame >> 1) {
                    sprites[slotBase + 29] |= 4;
                    sprites[slotBase + 5] -= 3;
                    sprites[slotBase + 27] = (short) foundSlot;
                    sprites[otherBase + 5] -= 5;
                  }
                }
              }
            } else {
              foundSlot = findOverlap(slot, 24, 29);
              if (foundSlot != 0) {
                otherBase = foundSlot << 5;
                otherX = sprites[otherBase] / 20;
                // The +1 probes the tile just under the feet. A y of 39 reads row 2, not row 1.
                otherY = (sprites[otherBase + 1] + 1) / 20;
                if (sprites[otherBase + 15] == 0 && sprites[otherBase + 1] < posY
                    && (absAction == 3 || absAction == 4) && tileMap[otherX][otherY] < 4) {
                  sprites[slotBase + 5] -= 80;
                  sprites[slotBase + 27] = (short) foundSlot;
                } else if (sprites[otherBase + 15] == 0) {
                  sprites[otherBase + 27] = (short) slot;
                }
              }
            }

            // A recorded attacker puts the frame aside in offset 14 and blanks it for one tick.
            // State 4 restores the frame on the next tick, so a hit shows as a flicker.
            if (sprites[slotBase + 27] != 0) {
              sprites[slotBase + 14] = sprites[slotBase + 2];
              sprites[slotBase + 2] = 0;
              sprites[slotBase + 31] = sprites[slotBase + 27];
              sprites[slotBase + 10] = 4;
              continue;
            }

            // The empty branch is the common case. A door is taken only on cellKinds 3 to 6, far
            // enough from the target, with randomRoll within actionChance, and with flag 0x1000
            // clear.
            if ((typeTable[tableBase + 19] & 0x1000) != 0
                || cellKinds[tileX][tileY] < 3
                || cellKinds[tileX][tileY] > 6
                || deltaX <= 50 + randomRoll
                || deltaY <= 60
                || randomRoll > actionChance[objectType]) {
            } else {
              sprites[slotBase + 2] = typeDoorEnterFrames[objectType];
              sprites[slotBase + 7] = 5;
              sprites[slotBase + 10] = 11;
              continue;
            }

            if ((sprites[slotBase + 29] & 2) == 0) {
              // Without the support flag (bit 2 of offset 29), a tile value below 2 under the feet
              // makes the unit fall. It falls at most 6 pixels per tick.
              cellValue = tileMap[tileX][(posY + 1) / 20];
              if (cellValue < 2) {
                for (frame = 1; frame <= 6; frame++) {
                  if (cellValue < 2) {
                    sprites[slotBase + 1]++;
                    cellValue = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                  }
                }
                tileY = (sprites[slotBase + 1] + 1) / 20;
                // Row 12 is the extra bottom row of tileMap. Landing there, or landing with no hit
                // points, hides the unit for the respawn delay in typeTable offset 15.
                if (tileMap[tileX][tileY] > 1 || tileY == 12) {
                  if (tileY != 12 && sprites[slotBase + 5] > 0) {
                    sprites[slotBase + 2] = typeTable[tableBase];
                    if (absAction == 4) sprites[slotBase + 4] = 1;
                  } else {
                    sprites[slotBase + 30] = typeTable[tableBase + 15];
                    sprites[slotBase + 10] = 3;
                  }
                }
                continue;
              } else if ((typeTable[tableBase + 19] & 0x2000) != 0
                  && cellKinds[tileX][tileY] == 10
                  && deltaX > 40
                  && randomRoll < 5
                  && tileMap[tileX - 1][tileY] < 4
                  && tileMap[tileX + 1][tileY] < 4) {
                sprites[slotBase + 10] = 16;
                sprites[slotBase + 6] = 7;
                sprites[slotBase + 2] = typeTable[tableBase + 12];
                continue;
              } else if ((typeTable[tableBase + 19] & 0x4000) == 0
                  && sprites[slotBase + 19] == 0
                  && sprites[targetBase + 15] == 0
                  && sprites[targetBase + 5] > 0) {
                if ((typeTable[tableBase + 19] & 0x100) != 0
                    && (absAction == 2 || absAction == 1)
                    && deltaY < 5
                    && deltaX < attackRanges[objectType]) {
                  if (absAction == 2 && targetX < posX) {
                    sprites[slotBase + 10] = 13;
                    continue;
                  }
                  if (absAction == 1 && targetX > posX) {
                    sprites[slotBase + 10] = 13;
                    continue;
                  }
                }
                // A ranged attack also needs a level above 0, and facing toward the target with an open
                // tile (below 4) in front. The tileX bounds checks keep the neighbour index inside
                // 0 to 63.
                if (randomRoll <= actionChance[objectType] && currentLevel > 0
                    && deltaX < attackRanges[objectType]
                    && deltaY < 20
                    && (absAction == 1 || absAction == 2)) {
                  blocked = false;
                  if (posX < targetX && absAction == 1 && tileX + 1 < 64 && tileMap[tileX + 1][tileY] < 4) {
                    blocked = true;
                  }
                  if (posX > targetX && absAction == 2 && tileX - 1 >= 0 && tileMap[tileX - 1][tileY] < 4) {
                    blocked = true;
                  }
                  if (blocked) {
                    sprites[slotBase + 10] = 13;
                    continue;
                  }
                }
              }

              if (absAction == 1) {
                // This probes 6 pixels ahead. The 1280 check keeps the column index at 63 or less,
                // and failing any probe turns the unit around.
                cellValue = (posX + 6) / 20;
                if (posX + 6 < 1280
                    && tileMap[cellValue][tileY] < 3
                    && tileMap[cellValue][(sprites[slotBase + 1] + 1) / 20] > 1) {
                  // With flag 0x800, a trigger cell ahead makes the unit turn back if the cell
                  // behind is free. Otherwise it stands still this tick.
                  if ((typeTable[tableBase + 19] & 0x800) != 0
                      && tileX + 1 < 64
                      && cellTriggers[tileX + 1][tileY] == 1) {
                    if (tileX - 1 > 0
                        && cellTriggers[tileX - 1][tileY] != 1
                        && tileMap[tileX - 1][tileY] < 4) {
                      sprites[slotBase + 4] = 2;
                      continue;
                    } else {
                      sprites[slotBase + 2] = standFrames[objectType];
                      continue;
                    }
                  }
                  if ((typeTable[tableBase + 19] & 0x40) != 0
                      && targetX > posX
                      && deltaY < 10
                      && deltaX < typeTable[tableBase + 24]) {
                    // Flag 0x40 gives a 1.5x burst when the target is close ahead, so a step of 4
                    // becomes 6.
                    clampStep = (short) (clampStep + (clampStep >> 1));
                  }
                  sprites[slotBase] += clampStep;
                  // Stepping past the right edge is undone before turning, so x never stays above
                  // 1280.
                  if (sprites[slotBase] > 1280) {
                    sprites[slotBase] -= clampStep;
                    sprites[slotBase + 4] = 2;
                  }
                  sprites[slotBase + 6]++;
                  // The frame advances every typeTable[tableBase + 20] ticks and wraps from
                  // offset 1 back to offset 0 of the level row.
                  if (sprites[slotBase + 6] >= typeTable[tableBase + 20]) {
                    sprites[slotBase + 6] = 0;
                    sprites[slotBase + 2]++;
                    if (sprites[slotBase + 2] > typeTable[tableBase + 1]) {
                      sprites[slotBase + 2] = typeTable[tableBase];
                    }
                  }
                  if (deltaY < 20 && posX > targetX && randomBit == 1) {
                    // The unit turns back toward the target only when it has walked past it on the
                    // same row. This happens either for the unit whose slot is randomRoll, within
                    // range, or under flag 0x80.
                    if (slot == randomRoll && deltaX < 120 && (typeTable[tableBase + 19] & 0x1000) == 0
                        || (typeTable[tableBase + 19] & 0x80) != 0 && randomRoll < 4 && deltaX < 80 && deltaX > 30) {
                      sprites[slotBase + 4] = 2;
                    }
                  } else if ((typeTable[tableBase + 19] & 4) != 0) {
                    posX = sprites[slotBase];
                    tileX = posX / 20;
                    // cellValue is x mod 20. Ladder choices happen only within 8 to 11 pixels of a
                    // column's left edge, so the unit climbs near the tile centre; x 48 gives 8.
                    cellValue = posX - tileX * 20;
                    if (cellValue >= 8 && cellValue <= 11) {
                      boost = 0;
                      tileKind = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                      if (tileKind < 4) {
                        // Directions 3 and 4 move up and down. A lower tile value below 4 leads to
                        // direction 4, and tile value 2 above leads to direction 3.
                        if (posY < targetY && (posX == targetX || deltaX < 50)) {
                          sprites[slotBase + 4] = 4;
                        } else {
                          boost = 4;
                        }
                      } else {
                        tileKind = tileMap[tileX][(sprites[slotBase + 1] - 1) / 20];
                        if (tileKind == 2) {
                          if (posY > targetY && (posX == targetX || deltaX < 50)) {
                            sprites[slotBase + 4] = 3;
                          } else {
                            boost = 3;
                          }
                        }
                      }
                      // Without a climb the unit may take a random-looking direction from
                      // randomDir. Any value other than 1, 2 or the ladder direction is ignored.
                      if (boost != 0 && (posY != targetY || slot == randomRoll)
                          && (randomDir == 1 || randomDir == 2 || randomDir == boost)) {
                        sprites[slotBase + 4] = (short) randomDir;
                      }
                    }
                  }
                } else {
                  sprites[slotBase + 4] = 2;
                }
              }

              if (absAction == 2) {
                cellValue = (posX - 6) / 20;
                // This mirrors the rightward walk. The probe is 6 pixels to the left, and the > 0
                // check keeps the column index at 0 or more.
                if (posX - 6 > 0
                    && tileMap[cellValue][tileY] < 3
                    && tileMap[cellValue][(sprites[slotBase + 1] + 1) / 20] > 1) {
                  if ((typeTable[tableBase + 19] & 0x800) != 0
                      && tileX - 1 >= 0
                      && cellTriggers[tileX - 1][tileY] == 1) {
                    if (tileX + 1 < 64
                        && cellTriggers[tileX + 1][tileY] != 1
                        && tileMap[tileX + 1][tileY] < 4) {
                      sprites[slotBase + 4] = 1;
                      continue;
                    } else {
                      sprites[slotBase + 2] = standFrames[objectType];
                      continue;
                    }
                  }
                  if ((typeTable[tableBase + 19] & 0x40) != 0
                      && targetX < posX
                      && deltaY < 10
                      && deltaX < typeTable[tableBase + 24]) {
                    clampStep = (short) (clampStep + (clampStep >> 1));
                  }
                  sprites[slotBase] -= clampStep;
                  if (sprites[slotBase] < 0) {
                    sprites[slotBase] += clampStep;
                    sprites[slotBase + 4] = 1;
                  }
                  sprites[slotBase + 6]++;
                  if (sprites[slotBase + 6] >= typeTable[tableBase + 20]) {
                    sprites[slotBase + 6] = 0;
                    sprites[slotBase + 2]++;
                    if (sprites[slotBase + 2] > typeTable[tableBase + 1]) {
                      sprites[slotBase + 2] = typeTable[tableBase];
                    }
                  }
                  if (deltaY < 20 && posX < targetX) {
                    if (slot == randomRoll && deltaX < 160 && (typeTable[tableBase + 19] & 0x1000) == 0
                        || (typeTable[tableBase + 19] & 0x80) != 0 && randomRoll < 5 && deltaX < 80 && deltaX > 40) {
                      sprites[slotBase + 4] = 1;
                    }
                  } else if ((typeTable[tableBase + 19] & 4) != 0) {
                    posX = sprites[slotBase];
                    tileX = posX / 20;
                    cellValue = posX - tileX * 20;
                    if (cellValue >= 8 && cellValue <= 11) {
                      boost = 0;
                      tileKind = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                      if (tileKind < 4) {
                        if (posY < targetY && (posX == targetX || deltaX < 50)) {
                          sprites[slotBase + 4] = 4;
                        } else {
                          boost = 4;
                        }
                      } else {
                        tileKind = tileMap[tileX][(sprites[slotBase + 1] - 1) / 20];
                        if (tileKind == 2) {
                          if (posY > targetY && (posX == targetX || deltaX < 50)) {
                            sprites[slotBase + 4] = 3;
                          } else {
                            boost = 3;
                          }
                        }
                      }
                      if (boost != 0 && (posY != targetY || slot == randomRoll)
                          && (randomDir == 1 || randomDir == 2 || randomDir == boost)) {
                        sprites[slotBase + 4] = (short) randomDir;
                      }
                    }
                  }
                } else {
                  sprites[slotBase + 4] = 1;
                }
              }

              if (absAction == 3) {
                sprites[slotBase + 2] += animStep;
                frame = sprites[slotBase + 2];
                // Climbing frames are clamped to the range between typeTable offsets 2 and 3.
                // Anything outside restarts at offset 2.
                if (frame < typeTable[tableBase + 2] || frame > typeTable[tableBase + 3]) {
                  frame = typeTable[tableBase + 2];
                }
                sprites[slotBase + 2] = (short) frame;
                // Climbing moves 2 pixels per tick. Turns are only decided when y mod 20 is 19,
                // the bottom pixel of a row.
                sprites[slotBase + 1] -= 2;
                posY = sprites[slotBase + 1];
                tileY = posY / 20;
                tileKind = tileMap[tileX][tileY];
                cellValue = posY - posY / 20 * 20;
                if (cellValue == 19) {
                  if (tileKind == 1) {
                    if (deltaY < 20 && deltaX < 120 + randomRoll) {
                      if (posX >= targetX) sprites[slotBase + 4] = 2;
                      if (posX <= targetX) sprites[slotBase + 4] = 1;
                    } else if (randomBit == 0) {
                      sprites[slotBase + 4] = 2;
                    } else {
                      sprites[slotBase + 4] = 1;
                    }
                  } else if (tileKind == 2) {
                    if (posY == targetY && deltaX < 120 + randomRoll) {
                      if (posX > targetX) sprites[slotBase + 4] = 2;
                      if (posX < targetX) sprites[slotBase + 4] = 1;
                    } else if (posY < targetY && deltaX > 20
                        && (randomDir == 1 || randomDir == 2 || randomDir == 3)) {
                      sprites[slotBase + 4] = (short) randomDir;
                    }
                  }
                }
              }

              if (absAction == 4) {
                sprites[slotBase + 2] += animStep;
                frame = sprites[slotBase + 2];
                if (frame < typeTable[tableBase + 2] || frame > typeTable[tableBase + 3]) {
                  frame = typeTable[tableBase + 2];
                }
                sprites[slotBase + 2] = (short) frame;
                sprites[slotBase + 1] += 2;
                posY = sprites[slotBase + 1];
                tileY = posY / 20;
                tileKind = tileMap[tileX][tileY];
                cellValue = posY - posY / 20 * 20;
                if (cellValue == 19 && tileKind == 2) {
                  if (deltaY < 20 && deltaX < 120 + randomRoll) {
                    if (posX >= targetX) {
                      sprites[slotBase + 4] = 2;
                    }
                    if (posX <= targetX) {
                      sprites[slotBase + 4] = 1;
                    }
                  } else if (tileMap[tileX][(posY + 1) / 20] == 3) {
                    sprites[slotBase + 4] = (short) randomDir;
                  } else if (randomBit == 0) {
                    sprites[slotBase + 4] = 2;
                  } else {
                    sprites[slotBase + 4] = 1;
                  }
                }
              }
            } else {
              sprites[slotBase + 2] = standFrames[objectType];
            }
            continue;
          case 2: // spawn blink
            if (animStep != 0) {
              sprites[slotBase + 2] = standFrames[objectType];
            } else {
              sprites[slotBase + 2] = 0;
            }
            // The frame alternates with animStep while offset 30 counts down. Breaking out of the
            // switch at zero sets state 1.
            sprites[slotBase + 30]--;
            if (sprites[slotBase + 30] == 0) {
              sprites[slotBase + 2] = typeTable[tableBase];
              break;
            }
            continue;
          case 3: // hidden wait
            sprites[slotBase + 2] = 0;
            // After the wait the slot restarts at state 0. There offset 8 decides whether it
            // respawns.
            if (--sprites[slotBase + 30] == 0) {
              sprites[slotBase + 10] = 0;
            }
            continue;
          case 4: // hit start
            sprites[slotBase + 2] = sprites[slotBase + 14];
            sprites[slotBase + 10] = 5;
            continue;
          case 5: // hit
            blocked = true;
            // A unit hit while climbing drops up to 6 pixels per tick onto a tile of 4 or more.
            // blocked is true only once the last probe reached such a tile, so the hit is resolved
            // after landing.
            if (absAction == 3 || absAction == 4) {
              cellValue = tileMap[tileX][(posY + 1) / 20];
              for (frame = 1; frame <= 6; frame++) {
                if (cellValue < 4) {
                  sprites[slotBase + 1]++;
                  cellValue = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                  blocked = false;
                } else {
                  blocked = true;
                }
              }
            }
            if (blocked) {
              sprites[slotBase + 10] = 1;

              // With no hit points left the unit dies. Flag 0x20 instead gives knockback to
              // walkers, unless hit points are exactly -999.
              if (sprites[slotBase + 5] <= 0) {
                sprites[slotBase + 2] = typeTable[tableBase + 4];
                sprites[slotBase + 10] = 6;
                if ((typeTable[tableBase + 19] & 0x20) != 0) {
                  if ((absAction == 1 || absAction == 2) && sprites[slotBase + 5] != -999) {
                    sprites[slotBase + 10] = 7;
                  }
                }
                continue;
              }
              // Offset 5 started at typeTable offset 26. Recovery depends on the fraction left:
              // 100 of 200 is at least half, 40 is below a quarter.
              cellValue = typeTable[tableBase + 26];
              distY2 = sprites[slotBase + 5];
              if ((typeTable[tableBase + 19] & 0x1000) != 0) {
                if ((absAction == 3 || absAction == 4) && slot == randomRoll) {
                  sprites[slotBase + 4] = 3;
                } else if (distY2 > cellValue / 4) {
                  if (posX > targetX) {
                    sprites[slotBase + 4] = 2;
                  }
                  if (posX < targetX) {
                    sprites[slotBase + 4] = 1;
                  }
                } else {
                  // randomBit + 1 maps randomBit 0 to direction 1 and 1 to direction 2.
                  sprites[slotBase + 4] = (short) (randomBit + 1);
                }
              } else if (distY2 >= cellValue / 2) {
                if ((absAction == 3 || absAction == 4) && deltaX < 20) {
                  if ((sprites[slotBase + 29] & 4) != 0) {
                    // This clears the stomp bit 4 set in the walking state, leaving the other bits
                    // of offset 29.
                    sprites[slotBase + 29] = (short) (sprites[slotBase + 29] & 0xfffb);
                    if (slot == randomRoll) {
                      sprites[slotBase + 4] = 3;
                    } else {
                      sprites[slotBase + 4] = (short) (randomBit + 1);
                    }
                  } else {
                    sprites[slotBase + 4] = 3;
                  }
                } else if (deltaX >= 20 + randomRoll && sprites[slotBase + 27] != 49) {
                  sprites[slotBase + 4] = (short) (randomBit + 1);
                } else {
                  if (posX > targetX) sprites[slotBase + 4] = 2;
                  if (posX < targetX) sprites[slotBase + 4] = 1;
                }
              } else if ((absAction == 3 || absAction == 4) && randomRoll < 5) {
                sprites[slotBase + 4] = 3;
              } else {
                sprites[slotBase + 4] = (short) (randomBit + 1);
              }
              sprites[slotBase + 27] = 0;
            }
            continue;
          case 6: // dying
            if (sprites[slotBase + 7] == typeTable[tableBase + 21]) {
              sprites[slotBase + 7] = 0;
              sprites[slotBase + 2]++;
              if (sprites[slotBase + 2] >= typeTable[tableBase + 5]) {
                sprites[slotBase + 2] = typeTable[tableBase + 5];
                sprites[slotBase + 10] = 10;
              }
            } else {
              sprites[slotBase + 7]++;
            }
            continue;
          case 7: { // knockback start
            // The unit faces the attacker recorded in offset 27 and is pushed the other way. This
            // state then falls through into state 8 on purpose.
            otherBase = sprites[slotBase + 27] << 5;
            otherX = sprites[otherBase];
            if (posX > otherX) sprites[slotBase + 4] = 2;
            if (posX < otherX) sprites[slotBase + 4] = 1;
            absAction = sprites[slotBase + 4];
            sprites[slotBase + 28] = 0;
            sprites[slotBase + 6] = 10;
            sprites[slotBase + 10] = 8;
          }
          case 8: // knockback
            if (sprites[slotBase + 7] == typeTable[tableBase + 21]) {
              sprites[slotBase + 7] = 0;
              if (sprites[slotBase + 2] < typeTable[tableBase + 5]) {
                sprites[slotBase + 2]++;
              }
            } else {
              sprites[slotBase + 7]++;
            }

            sprites[slotBase + 6]--;
            // A unit facing right (1) slides 6 pixels left per tick, and one facing left (2)
            // slides right, for 10 ticks.
            if (absAction == 1) cellValue = -6;
            if (absAction == 2) cellValue = 6;
            posX = sprites[slotBase];
            // Column 0 or 63, tested first so that no column past 63 is read, or a wall tile (4)
            // stops the slide at once. -1 in offset 28 then skips the pathDeltas steps.
            if (posX / 20 == 0
                || posX / 20 == 63
                || tileMap[(posX + cellValue) / 20][sprites[slotBase + 1] / 20] == 4) {
              sprites[slotBase + 6] = 0;
              sprites[slotBase + 28] = -1;
            }

            if (sprites[slotBase + 6] <= 0) {
              // Offset 28 walks pathDeltas one entry per tick while it stays below the table
              // length.
              if (sprites[slotBase + 28] != -1
                  && sprites[slotBase + 28] < pathDeltas.length) {
                if (absAction == 1) sprites[slotBase] -= pathDeltas[sprites[slotBase + 28]];
                if (absAction == 2) sprites[slotBase] += pathDeltas[sprites[slotBase + 28]];
                sprites[slotBase + 28]++;
              }
              posX = sprites[slotBase];
              for (int step = 1; step <= 8; step++) {
                // The unit settles up to 8 pixels per tick. It enters state 10 once its feet hit
                // row 240 or a tile of 4 or more.
                if (sprites[slotBase + 1] + 1 >= 240 || tileMap[posX / 20][(sprites[slotBase + 1] + 1) / 20] >= 4) {
                  sprites[slotBase + 10] = 10;
                  break;
                }
                sprites[slotBase + 1]++;
              }
            } else {
              sprites[slotBase] += cellValue;
            }
            continue;
          case 9:
          case 10: // dead
            frame = corpseFrameLeft[objectType];
            if (absAction != 2) frame = corpseFrameRight[objectType];
            // Drops happen only when the feet are above the bottom of the map, and the body decal
            // only when tile value above 1 is underneath. A kill recorded from slot 48 spawns
            // nothing.
            if (posY + 1 < 240) {
              blocked = true;
              if (tileMap[posX / 20][(posY + 1) / 20] <= 1) blocked = false;
              if (frame != 0 && blocked) {
                addDecal(posX, posY, frame, false);
              }
              if (sprites[slotBase + 27] != 48) {
                if (blocked) spawnOrUpdateBonus(true, (short) posX, (short) posY);
                spawnOrUpdateMana((short) posX, (short) (posY - 2), manaDrops[objectType]);
              }
            }
            addScore(killScore[objectType]);
            sprites[killCount]++;
            // The dead unit waits typeTable offset 15 ticks hidden before state 0 runs again.
            sprites[slotBase + 30] = typeTable[tableBase + 15];
            sprites[slotBase + 10] = 3;
            continue;
          case 11: // door enter
            if (--sprites[slotBase + 7] == 0) {
              cellValue = cellKinds[tileX][tileY];
              // Door kinds 3 to 6 index pairs of tile coordinates after doorTargets. Kind 5 reads
              // the x at doorTargets + 4 and the y at doorTargets + 5.
              distY2 = (cellValue - 3) << 1;
              tileX = sprites[doorTargets + distY2];
              tileY = sprites[doorTargets + distY2 + 1];
              sprites[slotBase] = (short) (tileX * 20);
              // +19 puts the feet on the bottom pixel of the target row, matching the y mod 20 ==
              // 19 checks.
              sprites[slotBase + 1] = (short) (tileY * 20 + 19);
              sprites[slotBase + 2] = typeDoorExitFrames[objectType];
              sprites[slotBase + 7] = 5;
              sprites[slotBase + 10] = 12;
            }
            continue;
          case 12: // door exit
            if (--sprites[slotBase + 7] == 0) {
              // On exit the unit faces the target when it is close. Otherwise it takes direction
              // randomBit + 1.
              if (deltaY >= 20 || deltaX >= 40 + randomRoll) {
                sprites[slotBase + 4] = (short) (randomBit + 1);
              } else {
                if (posX > targetX) sprites[slotBase + 4] = 2;
                if (posX < targetX) sprites[slotBase + 4] = 1;
              }
              sprites[slotBase + 2] = standFrames[objectType];
              break;
            }
            continue;
          case 13:
            if ((typeTable[tableBase + 19] & 0x10) != 0) {
              sprites[slotBase + 2] = typeTable[tableBase + 10];
            }
            // State 13 sets the attack start frame once and falls through into state 14.
            sprites[slotBase + 10] = 14;
          case 14: // attack pose
            blocked = false;
            if ((typeTable[tableBase + 19] & 0x10) != 0) {
              // With flag 0x10 the attack fires when the frame reaches typeTable offset 11.
              // Without it the attack fires at once and the unit walks again.
              if (sprites[slotBase + 7] == typeTable[tableBase + 22]) {
                sprites[slotBase + 7] = 0;
                sprites[slotBase + 2]++;
                if (sprites[slotBase + 2] == typeTable[tableBase + 11]) {
                  blocked = true;
                  sprites[slotBase + 10] = 15;
                }
              } else {
                sprites[slotBase + 7]++;
              }
            } else {
              blocked = true;
              sprites[slotBase + 10] = 1;
            }
            if (blocked) {
              sprites[slotBase + 19] = typeTable[tableBase + 28];
              // Flag 0x100 makes a melee hit on slot 48 or 49 at this unit. Otherwise a free slot
              // from 65 to 73 is sought.
              if ((typeTable[tableBase + 19] & 0x100) != 0) {
                foundSlot = findOverlap(slot, 48, 49);
                if (foundSlot != 0) {
                  otherBase = foundSlot << 5;
                  sprites[otherBase + 27] = (short) slot;
                  sprites[otherBase + 5] -= typeTable[tableBase + 30];
                }
              } else {
                foundSlot = findFreeSlot(65, 73);
                if (foundSlot != -1) {
                  cellValue = shotOffsetX[objectType];
                  if (absAction == 2) cellValue = -cellValue;
                  sprites[freeSlotBase] = (short) (posX + cellValue);
                  sprites[freeSlotBase + 1] = (short) (posY - shotOffsetY[objectType]);
                  sprites[freeSlotBase + 4] = (short) absAction;
                  sprites[freeSlotBase + 9] = sprites[slotBase + 9];
                  sprites[freeSlotBase + 3] = typeTable[tableBase + 27];
                  sprites[freeSlotBase + 27] = (short) slot;
                }
              }
            }
            continue;
          case 15:
            sprites[slotBase + 2] = standFrames[objectType];
            break;
          case 16:
            sprites[slotBase + 2] += animStep;
            if (sprites[slotBase + 2] == typeTable[tableBase + 13]) {
              sprites[slotBase + 2] = typeTable[tableBase + 12];
              if (--sprites[slotBase + 6] == 0) {
                blocked = true;
                // The block is placed only if no sprite in slots 21 to 49 is within 30 pixels
                // horizontally. Setting cellValue to 30 makes this unit's own slot never count.
                for (frame = 21; frame <= 49; frame++) {
                  otherX = sprites[frame << 5];
                  cellValue = Math.abs(posX - otherX);
                  if (frame == slot) cellValue = 30;
                  if (cellValue < 30) {
                    blocked = false;
                    break;
                  }
                }
                if (blocked) {
                  // The cell becomes a wall tile (4), and fullRedraw makes the whole map be drawn
                  // again.
                  tileData[tileX][tileY] = blockTile;
                  tileMap[tileX][tileY] = 4;
                  cellKinds[tileX][tileY] = (byte) (11 + brokenTileB);
                  fullRedraw = true;
                  if (posX >= targetX) {
                    absAction = 2;
                    // The unit steps one tile off the new block, toward the far side from the
                    // target. It goes the other way if that side is a wall or the map edge.
                    if (posX - 20 <= 0 || tileMap[tileX - 1][tileY] >= 4) {
                      cellValue = 20;
                    } else {
                      cellValue = -20;
                    }
                  } else {
                    absAction = 1;
                    if (posX + 20 < 1280 && tileMap[tileX + 1][tileY] < 4) {
                      cellValue = 20;
                    } else {
                      cellValue = -20;
                    }
                  }
                  sprites[slotBase] += (short) cellValue;
                  sprites[slotBase + 4] = (short) absAction;
                  sprites[slotBase + 2] = standFrames[objectType];
                }
                break;
              }
            }
            continue;
          default:
            continue;
        }
        sprites[slotBase + 10] = 1;
      }
    }
    // crystalJustPlaced only holds for the pass that follows a change to it. It is reset once all
    // 16 slots have run.
    sprites[crystalJustPlaced] = 0;
  }

	private void updateBoss() {
		// each sprite slot takes 32 entries in sprites; this is slot 13
		slotBase = 416;
		if ((objectType = sprites[slotBase + 3]) != 0) {
			tableBase = objectType << 5;
			switch (sprites[slotBase + 10]) {
			case 0:
				sprites[slotBase + 11] = typeTable[tableBase + 6];
				sprites[slotBase + 14] = 0;
				sprites[slotBase + 10] = 1;
			// Case 0 falls through on purpose, so a fresh sprite also runs its first state-1 frame
			// in the same call.
			case 1:
				// The frame shows only when animStep is 0, so the sprite blinks.
				if (animStep == 0)
					sprites[slotBase + 2] = typeTable[tableBase];
				else
					sprites[slotBase + 2] = 0;
				// Entry 11 keeps counting down past zero, so once it expires this branch runs
				// every frame. That lets entry 6 count 80 frames before slot 2 is cleared and the
				// cycle restarts.
				if (--sprites[slotBase + 11] <= 0) {
					if (sprites[slotBase + 14] == 0) {
						// Slot 2 is used for the spawned object only if it is empty. Otherwise the
						// spawn is retried on later frames.
						otherBase = 64;
						if (sprites[otherBase + 3] == 0) {
							sprites[otherBase + 3] = 13;
							sprites[otherBase] = sprites[slotBase];
							sprites[otherBase + 1] = sprites[slotBase + 1];
							sprites[otherBase + 2] = 276;
							sprites[slotBase + 14] = 1;
						}
					} else if (++sprites[slotBase + 6] >= 80) {
						sprites[slotBase + 6] = 0;
						clearSlot(2);
						sprites[slotBase + 10] = 0;
					}
				}
				if (sprites[slotBase + 28] == 1) {
					if (sprites[slotBase + 14] == 1)
						clearSlot(2);
					// drop downwards until a solid cell is reached
					for (cellValue = 0, loopIndex = 0; loopIndex < 240;) {
						if (cellValue >= 2) {
							sprites[slotBase + 2] = typeTable[tableBase + 3];
							sprites[slotBase + 10] = 2;
							break;
						}
						++sprites[slotBase + 1];
						cellValue = this.tileMap[sprites[slotBase] / 20][(sprites[slotBase + 1] + 1) / 20];
						loopIndex++;
					}
				}
				return;
			case 2:
				sprites[slotBase + 10] = 3;
				return;
			default:
				return;
			}
		} 
		
	}

	private void drawWipe() {
		this.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		this.screenGraphics.setColor(2363392);
		for (loopIndex = 0; loopIndex < screenHeight; loopIndex += 20)
			this.screenGraphics.drawLine(0, loopIndex + this.wipeOffset, screenWidth,
					loopIndex + this.wipeOffset);
		this.wipeOffset++;
		// The line offset runs from 0 to 19, one step per call. When it wraps, screenState takes the
		// value of nextScreenState.
		if (this.wipeOffset == 20) {
			this.wipeOffset = 0;
			screenState = nextScreenState;
		}
	}

	private void loadLevel() {
		try {
			this.resourceStream = getClass().getResourceAsStream("/level" + currentLevel);
			// If the resource is missing, the exception is swallowed and levelData keeps the
			// previous level's bytes.
			this.resourceStream.read(levelData);
			this.resourceStream.close();
		} catch (Exception ex) {
		}
		bossY = 0;
		for (posY = 0; posY < 12; posY++) {
			for (posX = 0; posX < 64; posX++) {
				this.cellTriggers[posX][posY] = this.cellKinds[posX][posY] = 0;
				this.tileData[posX][posY] = levelData[bossY];
				// A tile byte above 127 reads as negative, so it is lifted to 0..255 in two steps:
				// byte -56 gives 72, then 200.
				if (this.tileData[posX][posY] < 0) {
					this.cellValue = (short) (128 + this.tileData[posX][posY]);
					this.tileData[posX][posY] = (short) (128 + this.cellValue);
				}
				this.cellValue = this.tileData[posX][posY];
				this.tileMap[posX][posY] = 0;
				// A tile number in [firstSolidTile, lastSolidTile] makes the cell solid.
				if (this.cellValue >= this.firstSolidTile && this.cellValue <= this.lastSolidTile)
					this.tileMap[posX][posY] = 4;
				bossY++;
			}
		}
		// object records of three bytes (type, x, y), ended by type -1
		while (true) {
			this.cellValue = levelData[bossY];
			posX = levelData[bossY + 1];
			posY = levelData[bossY + 2];
			if ((this.cellValue > 0) && (this.cellValue <= 29)) {
				objectType = (this.cellValue << 5);
				// The object type picks the slot range it may use. findFreeSlot also sets
				// freeSlotBase to that slot's base, which the writes below rely on.
				foundSlot = findFreeSlot(this.typeFirstSlot[this.cellValue], this.typeLastSlot[this.cellValue]);
				if (foundSlot >= 0) {
					sprites[(freeSlotBase + 17)] = ((short) (posX * 20));
					sprites[(freeSlotBase + 18)] = ((short) (posY * 20));
					// If flag 0x2 is clear, the object stands on the cell's bottom row. Types 1
					// and 6 are also centred, so cell (3,5) gives (70,119).
					if ((typeTable[(objectType + 19)] & 0x2) == 0) {
						if ((this.cellValue == 1) || (this.cellValue == 6))
							sprites[(freeSlotBase + 17)] += 10;
						sprites[(freeSlotBase + 18)] += 19;
					}
					sprites[freeSlotBase] = sprites[(freeSlotBase + 17)];
					sprites[(freeSlotBase + 1)] = sprites[(freeSlotBase + 18)];
					sprites[(freeSlotBase + 3)] = ((short) this.cellValue);
					sprites[(freeSlotBase + 8)] = typeTable[(objectType + 14)];
					if (this.cellValue == 1)
						sprites[(freeSlotBase + 8)] = savedLives;
					if (this.cellValue == 20)
						sprites[(freeSlotBase + 28)] = 2;
				}
			}
			if (this.cellValue == 67)
				this.cellTriggers[posX][posY] = 2;
			if (this.cellValue == 68)
				this.tileMap[posX][posY] = 1;
			if (this.cellValue == 69)
				this.tileMap[posX][posY] = 2;
			if (this.cellValue == 70)
				this.tileMap[posX][posY] = 3;
			if (this.cellValue == 37) {
				sprites[(this.stateBase + 55)] = 1;
				sprites[(this.stateBase + 56)] = ((short) posX);
				sprites[(this.stateBase + 57)] = ((short) posY);
				this.tileMap[posX][posY] = 4;
				// This marker blocks two cells side by side, so x must be below 63.
				this.tileMap[(posX + 1)][posY] = 4;
			}
			if (this.cellValue == 38) {
				sprites[(this.stateBase + 52)] = 1;
				sprites[(this.stateBase + 53)] = ((short) posX);
				sprites[(this.stateBase + 54)] = ((short) posY);
			}
			if (this.cellValue == 39) {
				sprites[this.hasExit] = 1;
				sprites[this.exitTileX] = ((short) posX);
				sprites[this.exitTileY] = ((short) posY);
			}
			if (this.cellValue == 40)
				sprites[(this.stateBase + 51)] = 1;
			if (this.cellValue == 44) {
				sprites[(this.stateBase + 49)] = ((short) posX);
				sprites[(this.stateBase + 50)] = ((short) posY);
			}
			if (this.cellValue == 61)
				this.cellKinds[(posX + 1)][posY] = this.cellKinds[posX][posY] = 3;
			if (this.cellValue == 62) {
				sprites[this.doorTargets] = ((short) posX);
				sprites[(this.doorTargets + 1)] = ((short) posY);
			}
			if (this.cellValue == 63)
				this.cellKinds[(posX + 1)][posY] = this.cellKinds[posX][posY] = 4;
			if (this.cellValue == 64) {
				sprites[(this.doorTargets + 2)] = ((short) posX);
				sprites[(this.doorTargets + 3)] = ((short) posY);
			}
			if (this.cellValue == 65)
				this.cellKinds[(posX + 1)][posY] = this.cellKinds[posX][posY] = 5;
			if (this.cellValue == 66) {
				sprites[(this.doorTargets + 4)] = ((short) posX);
				sprites[(this.doorTargets + 5)] = ((short) posY);
			}
			if (this.cellValue == 71)
				this.cellKinds[(posX + 1)][posY] = this.cellKinds[posX][posY] = 6;
			if (this.cellValue == 72) {
				sprites[(this.doorTargets + 6)] = ((short) posX);
				sprites[(this.doorTargets + 7)] = ((short) posY);
			}
			if (this.cellValue == 52) {
				sprites[this.teleportAX] = ((short) posX);
				sprites[this.teleportAY] = ((short) posY);
			}
			if (this.cellValue == 53) {
				sprites[this.teleportATargetX] = ((short) posX);
				sprites[this.teleportATargetY] = ((short) posY);
			}
			if (this.cellValue == 54) {
				sprites[this.teleportBX] = ((short) posX);
				sprites[this.teleportBY] = ((short) posY);
			}
			if (this.cellValue == 55) {
				sprites[this.teleportBTargetX] = ((short) posX);
				sprites[this.teleportBTargetY] = ((short) posY);
			}
			if (this.cellValue == 45)
				this.cellKinds[posX][posY] = ((byte) (11 + this.brokenTileA));
			if (this.cellValue == 46)
				this.cellKinds[posX][posY] = ((byte) (11 + this.brokenTileB));
			if (this.cellValue == 41)
				this.cellKinds[posX][posY] = 7;
			if (this.cellValue == 42) {
				sprites[this.extraLifeTileX] = ((short) posX);
				sprites[this.extraLifeTileY] = ((short) posY);
			}
			if (this.cellValue == 43)
				this.cellKinds[posX][posY] = 10;
			if (this.cellValue == 48)
				this.cellKinds[posX][posY] = 8;
			if (this.cellValue == 49) {
				sprites[this.doorXIndex] = ((short) posX);
				sprites[this.doorYIndex] = ((short) posY);
			}
			if (this.cellValue == 50)
				this.cellKinds[posX][posY] = 9;
			if (this.cellValue == 51) {
				sprites[this.warriorTileX] = ((short) posX);
				sprites[this.warriorTileY] = ((short) posY);
			}
			// The terminator record still consumes three bytes and has its x and y read, so the
			// list must end with type -1 inside the 1160-byte buffer.
			bossY += 3;
			if (this.cellValue == -1)
				break;
		}
		// The tile image is reloaded only when the set number changed or none is loaded. The old
		// reference is dropped first.
		if ((loadedTileSet != tileSet) || (this.tileSetImage == null)) {
			if (loadedTileSet != tileSet) {
				if (this.tileSetImage != null)
					this.tileSetImage = null;
				gcAndPause();
			}
			try {
				this.tileSetImage = Image.createImage("/t" + tileSet + ".png");
				gcAndPause();
				loadedTileSet = tileSet;
			} catch (Exception ex) {
			}
		}
		drawHud(true);
	}

	private void updateCamera(int step, int extraStep, int scrollDir, int focusX, int focusY, boolean reset) {
		if (reset) {
			fullRedraw = true;
			cameraX = (cameraY = 0);
			// A reset forces a full-width step and right scroll, so the camera snaps straight to
			// the clamped target. With boardWidth 176 and focusX 300, it lands at 256.
			step = 1280;
			scrollDir = 1;
		}
		// Scrolling right keeps the focus at least a quarter of the view from the left edge.
		// Scrolling left keeps it within three quarters. Both are clamped to the 1280-pixel map.
		if ((scrollDir == 1) && (cameraX < focusX - this.boardWidth / 4)) {
			cameraX += step;
			// The extra step applies only when the focus moved since the last call.
			if ((this.lastFocusX - focusX != 0))
				cameraX += extraStep;
			if (cameraX + this.boardWidth / 4 > focusX)
				cameraX = (focusX - this.boardWidth / 4);
			if (cameraX + this.boardWidth > 1280)
				cameraX = (1280 - this.boardWidth);
		}
		if ((scrollDir == 2) && (cameraX + this.boardWidth > focusX + this.boardWidth / 4)) {
			cameraX -= step;
			if ((this.lastFocusX - focusX != 0))
				cameraX -= extraStep;
			if (cameraX + this.boardWidth / 4 * 3 < focusX)
				cameraX = (focusX - this.boardWidth / 4 * 3);
			if (cameraX < 0)
				cameraX = 0;
		}
		// Vertically, the focus is placed three quarters down a view of boardHeight pixels, clamped
		// to the 240-pixel map.
		cameraY = (focusY - this.boardHeight / 4 * 3);
		if (cameraY + this.boardHeight > 240)
			cameraY = (240 - this.boardHeight);
		if (cameraY < 0)
			cameraY = 0;
		this.lastFocusX = focusX;
	}

	// returns the first slot in [firstSlot, lastSlot] whose box overlaps the box of slot, or 0
	private int findOverlap(int slot, int firstSlot, int lastSlot) {
		// The box and test fields serve only as scratch values here. A box spans from position minus
		// anchor to that plus width or height. Edges are inclusive, so touching boxes count.
		this.boxBase = (slot << 5);
		if ((this.boxFrame = sprites[(this.boxBase + 2)]) == 0)
			return 0;
		this.boxLeft = (sprites[this.boxBase] - anchorX[this.boxFrame]);
		this.boxTop = (sprites[(this.boxBase + 1)] - anchorY[this.boxFrame]);
		this.boxRight = (this.boxLeft + spriteWidths[this.boxFrame]);
		this.boxBottom = (this.boxTop + spriteHeights[this.boxFrame]);
		for (this.testSlot = firstSlot; this.testSlot <= lastSlot; this.testSlot++) {
			this.testBase = (this.testSlot << 5);
			if ((this.boxFrame = sprites[(this.testBase + 2)]) != 0) {
				this.testTop = (sprites[(this.testBase + 1)] - anchorY[this.boxFrame]);
				if (this.boxBottom >= this.testTop) {
					this.testBottom = (this.testTop + spriteHeights[this.boxFrame]);
					if (this.boxTop <= this.testBottom) {
						this.testLeft = (sprites[this.testBase] - anchorX[this.boxFrame]);
						if (this.boxRight >= this.testLeft) {
							this.testRight = (this.testLeft + spriteWidths[this.boxFrame]);
							if (this.boxLeft <= this.testRight)
								return this.testSlot;
						}
					}
				}
			}
		}
		// A hit in slot 0 cannot be told apart from no hit.
		return 0;
	}

	/**
	 * A slot is free when its type entry (offset 3) is 0. Returns -1 if none in the range is free.
	 */
	private int findFreeSlot(int firstSlot, int lastSlot) {
		this.foundSlot = -1;
		for (int i = firstSlot; i <= lastSlot; i++)
			if (sprites[((i << 5) + 3)] == 0) {
				this.foundSlot = i;
				this.freeSlotBase = (this.foundSlot << 5);
				break;
			}
		return this.foundSlot;
	}

	private void clearSlot(int index) {
		index <<= 5;
		for (int i = 0; i < 32; i++)
			sprites[(index++)] = 0;
	}

    private void updateProjectiles() {
        for (int slotIndex = 65; slotIndex <= 73; slotIndex++) {
            // Each slot is 32 shorts; slot 65 starts at offset 2080.
            slotBase = slotIndex << 5;
            objectType = sprites[slotBase + 3];
            if (objectType != 0) {
                tableBase = objectType * shotStride;
                absAction = sprites[slotBase + 4];
                switch (sprites[slotBase + 10]) {
                    case 0:
                        // The type's range is loaded only when field 11 is 0, so a nonzero range
                        // set at spawn is kept.
                        if (sprites[slotBase + 11] == 0) {
                            sprites[slotBase + 11] = shotTypes[tableBase + 8];
                        }
                        frame = shotTypes[tableBase];
                        // Direction 1 uses frames at +2..+3 of the type entry; every other
                        // direction uses +0..+1.
                        if (absAction == 1) {
                            frame = shotTypes[tableBase + 2];
                        }
                        sprites[slotBase + 2] = (short) frame;
                        sprites[slotBase + 10] = 1;
                        break;
                    case 1:
                        // Field 7 counts from 0 up to the delay, so the frame advances every delay
                        // + 1 ticks. Example: a delay of 3 advances every 4 ticks.
                        if (sprites[slotBase + 7] == shotTypes[tableBase + 4]) {
                            sprites[slotBase + 7] = 0;
                            sprites[slotBase + 2]++;
                            if (absAction == 2) {
                                if (sprites[slotBase + 2] > shotTypes[tableBase + 1]) {
                                    sprites[slotBase + 2] = shotTypes[tableBase];
                                }
                            } else if (sprites[slotBase + 2] > shotTypes[tableBase + 3]) {
                                sprites[slotBase + 2] = shotTypes[tableBase + 2];
                            }
                        } else {
                            sprites[slotBase + 7]++;
                        }
                        cellValue = shotTypes[tableBase + 5];
                        // Bit 0 of the type flags selects the lobbed path: fly straight while
                        // range remains, then drift by the pathDeltas table, then fall. Without it, the
                        // shot moves straight until its range runs out or it leaves x 0..1279.
                        if ((shotTypes[tableBase + 7] & 1) != 0) {
                            if (sprites[slotBase + 11] < 0) {
                                sprites[slotBase + 12] = -1;
                            } else {
                                sprites[slotBase + 11]--;
                                if (absAction == 2) {
                                    cellValue = -cellValue;
                                }
                                posX = sprites[slotBase];
                                // stop on the map edge or a solid tile ahead
                                if (posX + cellValue < 0 || (posX + cellValue) / 20 > 63 || tileMap[(posX + cellValue) / 20][sprites[slotBase + 1] / 20] == 4) {
                                    sprites[slotBase + 11] = 0;
                                    sprites[slotBase + 12] = -1;
                                }
                            }
                            // While range remains, the shot moves straight and skips both drift
                            // and falling this tick.
                            if (sprites[slotBase + 11] > 0) {
                                sprites[slotBase] += cellValue;
                                break;
                            }
                            // A drift index of -1 switches drift off. Once the index runs past the
                            // end of pathDeltas, drift stops and only falling continues.
                            if (sprites[slotBase + 12] != -1 && sprites[slotBase + 12] < pathDeltas.length) {
                                if (absAction == 1) {
                                    sprites[slotBase] += pathDeltas[sprites[slotBase + 12]];
                                }
                                if (absAction == 2) {
                                    sprites[slotBase] -= pathDeltas[sprites[slotBase + 12]];
                                }
                                sprites[slotBase + 12]++;
                            }
                            posX = sprites[slotBase];
                            // fall up to 6 pixels; on landing spawn a bomb
                            int fallStep = 1;
                            while (fallStep <= 6) {
                                // The y + 1 < 240 test keeps the row index at 11 or less, because
                                // there are 12 rows of 20 pixels. Tile types below 4 can be fallen
                                // through, and 4 is solid.
                                if (sprites[slotBase + 1] + 1 < 240 && tileMap[posX / 20][(sprites[slotBase + 1] + 1) / 20] < 4) {
                                    sprites[slotBase + 1]++;
                                    fallStep++;
                                    continue;
                                }
                                if (sprites[slotBase + 1] + 1 < 240) {
                                    // A bomb is spawned only when landing inside the map. Reaching
                                    // the bottom edge ends the shot with no bomb.
                                    foundSlot = findFreeSlot(50, 57);
                                    if (foundSlot != -1) {
                                        sprites[freeSlotBase] = sprites[slotBase];
                                        sprites[freeSlotBase + 1] = sprites[slotBase + 1];
                                        sprites[freeSlotBase + 9] = sprites[slotBase + 9];
                                        sprites[freeSlotBase + 3] = -1;
                                        sprites[freeSlotBase + ownerField] = sprites[slotBase + 27];
                                    }
                                }
                                sprites[slotBase + 10] = 2;
                                break;
                            }
                            break;
                        }
                        if (absAction == 2) {
                            sprites[slotBase] -= cellValue;
                        }
                        if (absAction == 1) {
                            sprites[slotBase] += cellValue;
                        }
                        // The range is decremented before the bounds test. The shot ends on the
                        // tick its range reaches 0 or its x leaves 0..1279.
                        if (--sprites[slotBase + 11] > 0 && sprites[slotBase] >= 0 && sprites[slotBase] < 1280) {
                            break;
                        }
                        sprites[slotBase + 10] = 2;
                        break;
                    case 2:
                        clearSlot(slotIndex);
                        // Uses continue rather than break, so a slot cleared this tick skips all
                        // the collision checks below.
                        continue;
                    default:
                        break;
                }
                int hit = 0;
                tileX = sprites[slotBase] / 20;
                tileY = sprites[slotBase + 1] / 20;
                if (tileX < 64 && tileMap[tileX][tileY] == 4) {
                    hit = 1;
                    cellValue = tileData[tileX][tileY];
                    if (tileAfterHit[cellValue] != 0) {
                        tileData[tileX][tileY] = tileAfterHit[cellValue];
                        fullRedraw = true;
                    }
                    if (sprites[slotBase + 9] == 1) {
                        // Teleport pads react only to shots whose field 9 is 1, and only while the
                        // player's field 10 is 1. The player gets the pad's destination in fields
                        // 25 and 26 and state 16. The pad tile is removed and a 10-tick timer
                        // starts.
                        if (tileX == sprites[teleportAX] && tileY == sprites[teleportAY]) {
                            if (sprites[playerSlot + 10] == 1) {
                                sprites[playerSlot + 25] = sprites[teleportATargetX];
                                sprites[playerSlot + 26] = sprites[teleportATargetY];
                                sprites[playerSlot + 10] = 16;
                                tileData[tileX][tileY] = emptyTile;
                                sprites[teleportRestorePending] = 1;
                                sprites[teleportRestoreTimer] = 10;
                                sprites[teleportTileXIndex] = (short) tileX;
                                sprites[teleportTileYIndex] = (short) tileY;
                                fullRedraw = true;
                            }
                        } else if (tileX == sprites[teleportBX] && tileY == sprites[teleportBY] && sprites[playerSlot + 10] == 1) {
                            sprites[playerSlot + 25] = sprites[teleportBTargetX];
                            sprites[playerSlot + 26] = sprites[teleportBTargetY];
                            sprites[playerSlot + 10] = 16;
                            tileData[tileX][tileY] = emptyTile;
                            sprites[teleportRestorePending] = 1;
                            sprites[teleportRestoreTimer] = 10;
                            sprites[teleportTileXIndex] = (short) tileX;
                            sprites[teleportTileYIndex] = (short) tileY;
                            fullRedraw = true;
                        }
                    }
                    cellValue = cellKinds[tileX][tileY];
                    // Values of 11 and up are breakable bricks that store the uncovered tile plus
                    // 11. Example: 14 uncovers tile 3, and that cell's type becomes 0, which is
                    // passable.
                    if (cellValue >= 11) {
                        // breakable brick: the tile underneath is stored as value - 11
                        cellKinds[tileX][tileY] = 0;
                        cellIndex = tileData[tileX][tileY];
                        // On stage 2, breaking the special tile leaves brick type 10 in the cell
                        // instead of 0.
                        if (tileSet == 2 && cellIndex == blockTile) {
                            cellKinds[tileX][tileY] = 10;
                        }
                        tileData[tileX][tileY] = (short) (cellValue - 11);
                        tileMap[tileX][tileY] = 0;
                        fullRedraw = true;
                    } else if (cellValue == 7) {
                        tileData[tileX][tileY] = emptyTile;
                        cellKinds[tileX][tileY] = 0;
                        foundSlot = findFreeSlot(58, 64);
                        if (foundSlot != -1) {
                            sprites[freeSlotBase + 28] = 4;
                            sprites[freeSlotBase + 3] = -1;
                            // The bonus appears at the bottom pixel row of its tile. Example: tile
                            // (5, 3) gives (100, 79).
                            posX = sprites[extraLifeTileX] * 20;
                            posY = sprites[extraLifeTileY] * 20 + 19;
                            sprites[freeSlotBase] = (short) posX;
                            sprites[freeSlotBase + 1] = (short) posY;
                            sprites[messageShown] = 1;
                            sprites[messageTimer] = 35;
                            popupText = popupMessages[1];
                        }
                        fullRedraw = true;
                    } else if (cellValue == 8) {
                        tileData[tileX][tileY] = emptyTile;
                        cellKinds[tileX][tileY] = 0;
                        tileMap[sprites[doorXIndex]][sprites[doorYIndex]] = 0;
                        tileData[sprites[doorXIndex]][sprites[doorYIndex]] = openDoorTile;
                        fullRedraw = true;
                        sprites[messageShown] = 1;
                        sprites[messageTimer] = 35;
                        popupText = popupMessages[2];
                    } else if (cellValue == 9) {
                        tileData[tileX][tileY] = emptyTile;
                        cellKinds[tileX][tileY] = 0;
                        sprites[warriorFreed] = 1;
                        sprites[warriorTileX] = (short) posX;
                        sprites[warriorTileY] = (short) posY;
                        fullRedraw = true;
                        addScore(killScore[15]);
                        sprites[messageShown] = 1;
                        sprites[messageTimer] = 35;
                        popupText = popupMessages[5];
                    }
                }
                if (sprites[slotBase + 9] == 8) {
                    foundSlot = findOverlap((byte) slotIndex, 48, 49);
                    // A result of 0 is treated as no overlap. A target is hit only if its field 30
                    // is 0 and its field 10 is 1. Damage comes off field 5, and field 27 takes the
                    // shooter's credit.
                    if (foundSlot != 0 && sprites[(foundSlot << 5) + 30] == 0 && sprites[(foundSlot << 5) + 10] == 1) {
                        otherBase = foundSlot << 5;
                        sprites[otherBase + 5] -= shotTypes[tableBase + 6];
                        sprites[otherBase + 27] = sprites[slotBase + 27];
                        hit = 1;
                    }
                }
                if (sprites[slotBase + 9] == 1 || sprites[slotBase + 9] == 7) {
                    foundSlot = findOverlap((byte) slotIndex, 32, 47);
                    if (foundSlot != 0) {
                        otherBase = foundSlot << 5;
                        if (sprites[otherBase + 30] == 0 && sprites[otherBase + 10] != 16) {
                            sprites[otherBase + 5] -= shotTypes[tableBase + 6];
                            sprites[otherBase + 27] = sprites[slotBase + 27];
                            hit = 1;
                        }
                    }
                }
                if (hit == 0) {
                    foundSlot = findOverlap((byte) slotIndex, 65, 73);
                    // Excluding slotIndex stops a shot matching itself, since it lies in the
                    // searched range. Two shots that meet remove each other.
                    if (foundSlot != 0 && foundSlot != slotIndex) {
                        clearSlot(foundSlot);
                        hit = 1;
                    }
                    // Platforms in slots 17..20 absorb the shot but take no damage.
                    foundSlot = findOverlap((byte) slotIndex, 17, 20);
                    if (foundSlot != 0) {
                        hit = 1;
                    }
                }
                if (hit == 1) {
                    // Type word +9 is the effect spawned on impact, and 0 means none. If slots
                    // 74..81 are all busy, the shot is still removed without an effect.
                    if (shotTypes[tableBase + 9] != 0) {
                        foundSlot = findFreeSlot(74, 81);
                        if (foundSlot != -1) {
                            sprites[freeSlotBase] = sprites[slotBase];
                            sprites[freeSlotBase + 1] = sprites[slotBase + 1];
                            sprites[freeSlotBase + 9] = sprites[slotBase + 9];
                            sprites[freeSlotBase + 3] = shotTypes[tableBase + 9];
                            sprites[freeSlotBase + 27] = sprites[slotBase + 27];
                        }
                    }
                    clearSlot(slotIndex);
                }
            }
        }
    }

    private void updateEffects() {
        for (int slotIndex = 74; slotIndex <= 81; slotIndex++) {
            slotBase = slotIndex << 5;
            if (sprites[slotBase + 3] != 0) {
                // Effect types take 4 shorts each: first frame, last frame, frame delay and
                // damage. Example: type 3 starts at offset 12.
                tableBase = sprites[slotBase + 3] << 2;
                switch (sprites[slotBase + 10]) {
                    case 0:
                        sprites[slotBase + 2] = effectTypes[tableBase];
                        // Damage is applied only in state 0, on the effect's first tick, so each
                        // effect hurts a target at most once.
                        if (sprites[slotBase + 9] == 8) {
                            foundSlot = findOverlap((byte) slotIndex, 49, 49);
                            if (foundSlot != 0 && sprites[(foundSlot << 5) + 30] == 0 && sprites[(foundSlot << 5) + 10] == 1) {
                                otherBase = foundSlot << 5;
                                sprites[otherBase + 5] -= effectTypes[tableBase + 3];
                                sprites[otherBase + 27] = sprites[slotBase + 27];
                            }
                        }
                        if (sprites[slotBase + 9] == 1 || sprites[slotBase + 9] == 7) {
                            foundSlot = findOverlap((byte) slotIndex, 32, 47);
                            if (foundSlot != 0) {
                                otherBase = foundSlot << 5;
                                if (sprites[otherBase + 30] == 0) {
                                    sprites[otherBase + 5] -= effectTypes[tableBase + 3];
                                    sprites[otherBase + 27] = (short) slotIndex;
                                }
                            }
                            foundSlot = findOverlap((byte) slotIndex, 30, 31);
                            if (foundSlot != 0) {
                                // Field 28 set to 1 triggers objects in slots 30..31 that the
                                // effect overlaps.
                                sprites[(foundSlot << 5) + 28] = 1;
                            }
                        }
                        sprites[slotBase + 10] = 1;
                        break;
                    case 1:
                        if (sprites[slotBase + 7] == effectTypes[tableBase + 2]) {
                            sprites[slotBase + 7] = 0;
                            sprites[slotBase + 2]++;
                            // The effect plays from its first frame to its last once, then frees
                            // its slot.
                            if (sprites[slotBase + 2] > effectTypes[tableBase + 1]) {
                                clearSlot(slotIndex);
                            }
                            break;
                        }
                        sprites[slotBase + 7]++;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updateBombs() {
        for (int slotIndex = 50; slotIndex <= 57; slotIndex++) {
            slotBase = slotIndex << 5;
            if (sprites[slotBase + 3] != 0) {
                switch (sprites[slotBase + 10]) {
                    case 0:
                        sprites[slotBase + 2] = bombFirstFrame;
                        sprites[slotBase + 10] = 1;
                        // falls through to start animating at once
                    case 1:
                        if (sprites[slotBase + 7] == bombFrameDelay) {
                            sprites[slotBase + 7] = 0;
                            sprites[slotBase + 2]++;
                            if (sprites[slotBase + 2] > bombLastFrame) {
                                sprites[slotBase + 2] = bombFirstFrame;
                            }
                        } else {
                            sprites[slotBase + 7]++;
                        }
                        break;
                    default:
                        break;
                }
                // The bomb marks its tile with occupancy 1 every tick it exists.
                cellTriggers[sprites[slotBase] / 20][sprites[slotBase + 1] / 20] = 1;
                // explode when the fuse runs out or something touches it
                blocked = false;
                // This is an equality test on a timer that increments after the check. Starting
                // from 0 with bombFuse at 500, the bomb goes off on its 501st update.
                if (sprites[slotBase + bombTimerField] == bombFuse) {
                    blocked = true;
                }
                foundSlot = findOverlap((byte) slotIndex, 32, 47);
                if (foundSlot != 0) {
                    blocked = true;
                }
                foundSlot = findOverlap((byte) slotIndex, 30, 31);
                if (foundSlot != 0) {
                    blocked = true;
                }
                if (blocked) {
                    // If no effect slot is free, the bomb is still removed, but no explosion
                    // appears.
                    foundSlot = findFreeSlot(74, 81);
                    if (foundSlot != -1) {
                        sprites[freeSlotBase] = sprites[slotBase];
                        sprites[freeSlotBase + 1] = sprites[slotBase + 1];
                        sprites[freeSlotBase + 9] = sprites[slotBase + 9];
                        sprites[freeSlotBase + 3] = bombEffect;
                        sprites[freeSlotBase + 27] = sprites[slotBase + ownerField];
                    }
                    // The tile is found from the slot's position, so this clear runs before the
                    // slot is cleared.
                    cellTriggers[sprites[slotBase] / 20][sprites[slotBase + 1] / 20] = 0;
                    cellTriggers[sprites[slotBase] / 20][sprites[slotBase + 1] / 20] = 0;
                    clearSlot(slotIndex);
                }
                sprites[slotBase + bombTimerField]++;
            }
        }
    }

    private void updateLifts() {
        tableBase = 224;
        for (int slotIndex = 17; slotIndex <= 20; slotIndex++) {
            slotBase = slotIndex << 5;
            if (sprites[slotBase + 3] != 0) {
                moveStep = 0;
                posX = sprites[slotBase];
                tileX = posX / 20;
                posY = sprites[slotBase + 1];
                tileY = posY / 20;
                absAction = sprites[slotBase + 4];
                switch (sprites[slotBase + 10]) {
                    case 0:
                        // collect the stop rows of this column
                        cellTriggers[tileX][tileY] = 2;
                        columnIndex = 0;
                        frame = 0;
                        while (frame < 12) {
                            if (cellTriggers[tileX][frame] == 2) {
                                sprites[slotBase + 21 + columnIndex] = (short) frame;
                                if (tileY == frame) {
                                    sprites[slotBase + 11] = (short) columnIndex;
                                }
                                columnIndex++;
                            }
                            frame++;
                        }
                        sprites[slotBase + 12] = (short) (columnIndex - 1);
                        // Example: base frame 40 on stage 2 gives frame 41.
                        sprites[slotBase + 2] = (short) (typeTable[tableBase] + (tileSet - 1));
                        // falls through to pick the first target row
                    case 1:
                        if (absAction == 0) {
                            sprites[slotBase + 11]--;
                            if (sprites[slotBase + 11] < 0) {
                                sprites[slotBase + 11] = 1;
                                sprites[slotBase + 4] = 1;
                            }
                            sprites[slotBase + 20] = sprites[slotBase + 21 + sprites[slotBase + 11]];
                        } else {
                            sprites[slotBase + 11]++;
                            if (sprites[slotBase + 11] > sprites[slotBase + 12]) {
                                sprites[slotBase + 11] = (short) (sprites[slotBase + 12] - 1);
                                sprites[slotBase + 4] = 0;
                            }
                            sprites[slotBase + 20] = sprites[slotBase + 21 + sprites[slotBase + 11]];
                        }
                        sprites[slotBase + 10] = 2;
                        break;
                    case 2:
                        if (absAction == 0) {
                            moveStep = -typeTable[tableBase + 3];
                        }
                        if (absAction == 1) {
                            moveStep = typeTable[tableBase + 3];
                        }
                        break;
                    case 3:
                        // Field 19 counts the wait at a stop. Reaching type word +2 resets it and
                        // picks the next stop.
                        sprites[slotBase + 19]++;
                        if (sprites[slotBase + 19] == typeTable[tableBase + 2]) {
                            sprites[slotBase + 19] = 0;
                            sprites[slotBase + 10] = 1;
                        }
                        break;
                    default:
                        break;
                }
                // In the wait state the platform does not move, so riders are left alone.
                if (sprites[slotBase + 10] != 3) {
                    // carry the player and riders standing on the platform
                    cellValue = posX + typeTable[tableBase + 4];
                    otherBase = playerSlot;
                    if (sprites[slotBase + 1] - 1 == sprites[otherBase + 1] && sprites[otherBase] > posX && sprites[otherBase] < cellValue) {
                        sprites[otherBase + 1] = (short) (sprites[slotBase + 1] - 1 + moveStep);
                        // Bit 2 of field 29 marks an object carried this tick.
                        sprites[otherBase + 29] |= 2;
                    }
                    frame = 21;
                    while (frame <= 23) {
                        otherBase = frame << 5;
                        // Slots 21..23 ride when their field 5 is nonzero. Slots 32..47 ride only
                        // with field 5 above 0 and bit 0x400 set in word 19 of their type block.
                        if (sprites[otherBase + 5] != 0 && sprites[slotBase + 1] - 1 == sprites[otherBase + 1] && sprites[otherBase] > posX && sprites[otherBase] < cellValue) {
                            sprites[otherBase + 1] = (short) (sprites[slotBase + 1] - 1 + moveStep);
                            sprites[otherBase + 29] |= 2;
                        }
                        frame++;
                    }
                    frame = 32;
                    while (frame <= 47) {
                        otherBase = frame << 5;
                        if (sprites[otherBase + 5] > 0 && sprites[slotBase + 1] - 1 == sprites[otherBase + 1] && sprites[otherBase] > posX && sprites[otherBase] < cellValue) {
                            boost = sprites[otherBase + 3] << 5;
                            if ((typeTable[boost + 19] & 0x400) != 0) {
                                sprites[otherBase + 1] = (short) (sprites[slotBase + 1] - 1 + moveStep);
                                sprites[otherBase + 29] |= 2;
                            }
                        }
                        frame++;
                    }
                }
                sprites[slotBase + 1] += moveStep;
                tileY = sprites[slotBase + 1] / 20;
                // wait once the target row is reached exactly
                if (tileY == sprites[slotBase + 20] && sprites[slotBase + 10] == 2 && sprites[slotBase + 1] - tileY * 20 == 0) {
                    sprites[slotBase + 10] = 3;
                }
            }
        }
    }

    // Updates the sprites in slots 21 to 23 (each slot holds 32 shorts).
    private void updateCarts() {
        tableBase = 160;
        for (int slot = 21; slot <= 23; slot++) {
            slotBase = slot << 5;
            if (sprites[slotBase + 3] != 0) {
                blocked = false;
                switch (sprites[slotBase + 10]) {
                    // State 0 falls through, so a new sprite also runs its state 1 step on the
                    // same tick.
                    case 0:
                        sprites[slotBase + 5] = 70;
                        sprites[slotBase + 2] = typeTable[tableBase];
                        sprites[slotBase + 10] = 1;
                    case 1:
                        if ((sprites[slotBase + 29] & 2) != 0) {
                            // This snaps x to the centre of its 20-pixel column; for example, 57
                            // becomes 50.
                            sprites[slotBase] = (short) (sprites[slotBase] / 20 * 20 + 10);
                            blocked = true;
                        } else {
                            // The edge test comes first so that the column (x + 7) / 20 never
                            // exceeds 63.
                            if (sprites[slotBase] + 7 >= 1280 || tileMap[(sprites[slotBase] + 7) / 20][sprites[slotBase + 1] / 20] == 4) {
                                sprites[slotBase] = (short) (sprites[slotBase] / 20 * 20 + 10);
                                blocked = true;
                            }
                            cellValue = tileMap[sprites[slotBase] / 20][(sprites[slotBase + 1] + 1) / 20];
                            // A tile value below 2 under the sprite starts a fall. The sprite
                            // detaches from the player and switches to its falling frames.
                            if (cellValue < 2) {
                                frame = sprites[playerSlot + 16];
                                if (frame == slot) {
                                    sprites[playerSlot + 16] = 0;
                                }
                                if (sprites[slotBase + 15] != 0) {
                                    sprites[(sprites[slotBase + 15] << 5) + 15] = 0;
                                }
                                sprites[slotBase + 2] = typeTable[tableBase + 7];
                                sprites[slotBase + 10] = 2;
                                blocked = true;
                            }
                        }
                        break;
                    case 2:
                        // The counter runs from 0 to N inclusive, so with N = 3 the frame advances
                        // every 4 ticks. After the frame at tableBase + 8 it wraps to tableBase +
                        // 7.
                        if (sprites[slotBase + 7] >= typeTable[tableBase + 9]) {
                            sprites[slotBase + 7] = 0;
                            sprites[slotBase + 2]++;
                            if (sprites[slotBase + 2] > typeTable[tableBase + 8]) {
                                sprites[slotBase + 2] = typeTable[tableBase + 7];
                            }
                        } else {
                            sprites[slotBase + 7]++;
                        }
                        tileX = sprites[slotBase] / 20;
                        frame = 1;
                        while (frame <= 6) {
                            // The sprite falls up to 6 pixels per tick, testing each pixel, and
                            // passes through tile values below 3. A tile of 3 or more switches it
                            // to state 3.
                            if (sprites[slotBase + 1] + 1 < 240 && tileMap[tileX][(sprites[slotBase + 1] + 1) / 20] < 3) {
                                sprites[slotBase + 1]++;
                                // Each pixel step calls findOverlap over slots 32 to 47. A found
                                // sprite lower on screen (larger y) gets this slot in field 27 and
                                // loses 250 from field 5.
                                foundSlot = findOverlap(slot, 32, 47);
                                if (foundSlot != 0) {
                                    otherBase = foundSlot << 5;
                                    if (sprites[slotBase + 1] < sprites[otherBase + 1]) {
                                        sprites[otherBase + 27] = (short) slot;
                                        sprites[otherBase + 5] -= 250;
                                    }
                                }
                            } else if (sprites[slotBase + 1] + 1 < 240) {
                                sprites[slotBase + 2] = typeTable[tableBase + 2];
                                sprites[slotBase + 10] = 3;
                            } else {
                                // Reaching y + 1 = 240 removes the sprite.
                                clearSlot(slot);
                            }
                            frame++;
                        }
                        break;
                    case 3:
                        if (sprites[slotBase + 7] >= typeTable[tableBase + 6]) {
                            sprites[slotBase + 7] = 0;
                            sprites[slotBase + 2]++;
                            if (sprites[slotBase + 2] > typeTable[tableBase + 3]) {
                                addDecal(sprites[slotBase], sprites[slotBase + 1], typeTable[tableBase + 4], false);
                                clearSlot(slot);
                            }
                            break;
                        }
                        sprites[slotBase + 7]++;
                        break;
                    default:
                        break;
                }
                // Field 5 starts at 70 in state 0. At 0 or below, the sprite detaches and plays
                // its state 3 frames.
                if (sprites[slotBase + 5] > 0) {
                    frame = sprites[playerSlot + 16];
                    if (blocked) {
                        if (frame == slot) {
                            sprites[playerSlot + 16] = 0;
                        }
                    } else if (frame == slot) {
                        // While the player's field 16 names this slot, the sprite sits 13 pixels
                        // right of the player. It animates only on ticks where x differs from the
                        // value kept in field 19.
                        sprites[slotBase] = (short) (sprites[playerSlot] + 13);
                        posX = sprites[slotBase];
                        if (posX != sprites[slotBase + 19]) {
                            if (sprites[slotBase + 20] >= typeTable[tableBase + 5]) {
                                sprites[slotBase + 20] = 0;
                                sprites[slotBase + 2]++;
                                if (sprites[slotBase + 2] == typeTable[tableBase + 1]) {
                                    sprites[slotBase + 2] = typeTable[tableBase];
                                }
                            } else {
                                sprites[slotBase + 20]++;
                            }
                        }
                        sprites[slotBase + 19] = (short) posX;
                    }
                } else {
                    if (sprites[playerSlot + 16] == slot) {
                        sprites[playerSlot + 16] = 0;
                    }
                    sprites[slotBase + 2] = typeTable[tableBase + 2];
                    sprites[slotBase + 10] = 3;
                }
            }
        }
    }

    // Updates the sprites in slots 24 to 29.
    private void updateCrystals() {
        tableBase = 192;
        loopIndex = 24;
        while (loopIndex <= 29) {
            slotBase = loopIndex << 5;
            if (sprites[slotBase + 3] != 0) {
                // Bit 0 of field 29 is cleared on every tick and set again only in state 1. The
                // capture scan in updateLevelGoal therefore sees it only on crystals that were in
                // state 1 on their last update.
                sprites[slotBase + 29] &= 0xfffe;
                switch (sprites[slotBase + 10]) {
                    case 0:
                        sprites[slotBase + 2] = typeTable[tableBase];
                        sprites[slotBase + 10] = 1;
                    case 1:
                        sprites[slotBase + 29] |= 1;
                        if (sprites[slotBase + 15] != 0) {
                            otherBase = sprites[slotBase + 15] << 5;
                            // A link holds only while both slots name each other in field 15. A
                            // one-sided link sends the crystal back to state 0.
                            if (sprites[otherBase + 15] == loopIndex) {
                                // With partner 49 the crystal copies the player's position. With
                                // partner 91 it is left for the capture sequence to move. Any
                                // other partner carries it at x + 1, y - 9.
                                if (sprites[slotBase + 15] == 49) {
                                    sprites[slotBase + 2] = 0;
                                    sprites[slotBase] = sprites[playerSlot];
                                    sprites[slotBase + 1] = sprites[playerSlot + 1];
                                } else if (sprites[slotBase + 15] != 91) {
                                    if (sprites[slotBase + 7] == typeTable[tableBase + 2]) {
                                        sprites[slotBase + 7] = 0;
                                        sprites[slotBase + 2]++;
                                    } else {
                                        sprites[slotBase + 7]++;
                                    }
                                    if (sprites[slotBase + 2] > typeTable[tableBase + 1]) {
                                        sprites[slotBase + 2] = typeTable[tableBase];
                                    }
                                    sprites[slotBase] = (short) (sprites[otherBase] + 1);
                                    sprites[slotBase + 1] = (short) (sprites[otherBase + 1] - 9);
                                }
                            } else {
                                sprites[slotBase + 15] = 0;
                                sprites[slotBase + 10] = 0;
                            }
                        } else {
                            if (sprites[slotBase + 7] == typeTable[tableBase + 2]) {
                                sprites[slotBase + 7] = 0;
                                sprites[slotBase + 2]++;
                            } else {
                                sprites[slotBase + 7]++;
                            }
                            if (sprites[slotBase + 2] > typeTable[tableBase + 1]) {
                                sprites[slotBase + 2] = typeTable[tableBase];
                            }
                            tileX = sprites[slotBase] / 20;
                            cellValue = tileMap[tileX][(sprites[slotBase + 1] + 1) / 20];
                            // An unlinked crystal drops up to 5 pixels per tick while the tile below
                            // is under 4, and stops on a tile of 4. Reaching y 240 sends it to
                            // state 2.
                            if (cellValue < 4) {
                                frame = 1;
                                while (frame <= 5) {
                                    sprites[slotBase + 1]++;
                                    if (sprites[slotBase + 1] >= 240 || tileMap[sprites[slotBase] / 20][(sprites[slotBase + 1] + 1) / 20] == 4) {
                                        break;
                                    }
                                    frame++;
                                }
                                if (sprites[slotBase + 1] >= 240) {
                                    sprites[slotBase + 10] = 2;
                                }
                            }
                            // A one-tick event in field 27 sends the crystal to state 2 unless it
                            // still sits at its home position in fields 17 and 18.
                            if (sprites[slotBase + 27] != 0) {
                                sprites[slotBase + 27] = 0;
                                if (sprites[slotBase] != sprites[slotBase + 17] || sprites[slotBase + 1] != sprites[slotBase + 18]) {
                                    sprites[slotBase + 10] = 2;
                                }
                            }
                        }
                        break;
                    case 2:
                        sprites[slotBase + 2] = typeTable[tableBase + 3];
                        sprites[slotBase + 10] = 3;
                        break;
                    case 3:
                        sprites[slotBase + 2] += animStep;
                        if (sprites[slotBase + 2] > typeTable[tableBase + 4]) {
                            // After the state 3 frames, the crystal is put back at its home
                            // position.
                            sprites[slotBase] = sprites[slotBase + 17];
                            sprites[slotBase + 1] = sprites[slotBase + 18];
                            sprites[slotBase + 2] = typeTable[tableBase + 3];
                            sprites[slotBase + 10] = 4;
                        }
                        break;
                    case 4:
                        sprites[slotBase + 2] += animStep;
                        if (sprites[slotBase + 2] > typeTable[tableBase + 4]) {
                            sprites[slotBase + 10] = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Field 27 is cleared at the end of every update, so an event written into it is
                // seen for one tick only.
                sprites[slotBase + 27] = 0;
            }
            loopIndex++;
        }
    }

    // Updates the sprites in slots 30 and 31.
    private void updateFakeCrystals() {
        tableBase = 544;
        loopIndex = 30;
        while (loopIndex <= 31) {
            slotBase = loopIndex << 5;
            if (sprites[slotBase + 3] != 0) {
                switch (sprites[slotBase + 10]) {
                    case 0:
                        sprites[slotBase + 2] = typeTable[tableBase + 1];
                        sprites[slotBase + 9] = typeTable[tableBase + 18];
                        sprites[slotBase + 10] = 1;
                    case 1:
                        if (sprites[slotBase + 6] < 20) {
                            // Frames step downward and wrap from below typeTable[tableBase] back
                            // to typeTable[tableBase + 1].
                            if (sprites[slotBase + 7] == typeTable[tableBase + 2]) {
                                sprites[slotBase + 7] = 0;
                                sprites[slotBase + 2]--;
                            } else {
                                sprites[slotBase + 7]++;
                            }
                            if (sprites[slotBase + 2] < typeTable[tableBase]) {
                                sprites[slotBase + 2] = typeTable[tableBase + 1];
                            }
                        }
                        // The test uses the value before the increment, so field 6 counts 0 to 35
                        // and repeats every 36 ticks. The frames above animate only during the
                        // first 20 ticks of each cycle.
                        if (sprites[slotBase + 6]++ >= 35) {
                            sprites[slotBase + 6] = 0;
                        }
                        if (sprites[slotBase + 28] == 1) {
                            foundSlot = findFreeSlot(74, 81);
                            if (foundSlot != -1) {
                                sprites[freeSlotBase] = sprites[slotBase];
                                sprites[freeSlotBase + 1] = sprites[slotBase + 1];
                                sprites[freeSlotBase + 9] = sprites[slotBase + 9];
                                sprites[freeSlotBase + 3] = typeTable[tableBase + 31];
                                sprites[freeSlotBase + 27] = (short) loopIndex;
                            }
                            // The source sprite is cleared whether or not a free slot in 74 to 81
                            // was found.
                            clearSlot(loopIndex);
                        }
                        break;
                    default:
                        break;
                }
            }
            loopIndex++;
        }
    }

    // Slot at offset 448 is handled while active; otherwise the slot at 2912 runs the capture sequence.
    private void updateLevelGoal() {
        if (sprites[stateBase + 52] == 1) {
            posX = sprites[stateBase + 53] * 20;
            posY = sprites[stateBase + 54] * 20;
            targetX = playerX;
            targetY = playerY;
            // This works in pixels: tile coordinates are scaled by 20, and the player must be
            // within 60 pixels on both axes.
            deltaX = Math.abs(posX - targetX);
            deltaY = Math.abs(posY - targetY);
            if (deltaX < 60 && deltaY < 60 && sprites[playerSlot + 30] == 0) {
                // Every tick in range with field 30 at 0 drains 10 from the player's field 5.
                sprites[playerSlot + 5] -= 10;
                sprites[playerSlot + 27] = -1;
            }
            // Indices 99 and 98 are fields 3 and 2 of slot 3, whose base is 96.
            if (sprites[99] != 0) {
                sprites[98] = typeTable[608];
            }
        }
        if (sprites[hasExit] != 0) {
            tileX = playerX / 20;
            tileY = playerY / 20;
            if (tileX == sprites[exitTileX] && tileY == sprites[exitTileY]) {
                levelComplete = true;
            }
        }
        // 448 is the base of slot 14 (14 * 32). That is the slot number written into field 27 of
        // slots 32 to 47 below.
        slotBase = 448;
        if (sprites[slotBase + 3] != 0) {
            switch (sprites[slotBase + 10]) {
                case 0:
                    tileX = sprites[stateBase + 49];
                    tileY = sprites[stateBase + 50];
                    // This places the sprite one tile right of its tile's left edge, on the tile's
                    // bottom pixel row. For example, tile (3, 5) gives (80, 119).
                    sprites[slotBase] = (short) (tileX * 20 + 20);
                    sprites[slotBase + 1] = (short) (tileY * 20 + 19);
                    sprites[slotBase + 2] = 141;
                    sprites[slotBase + 10] = 1;
                    if (exitDoorTile > 0) {
                        // This writes a 2 by 2 block of consecutive values over columns tileX and
                        // tileX + 1 and rows tileY - 1 and tileY. It needs tileY of at least 1 and
                        // tileX of at most 62.
                        tileData[tileX][tileY - 1] = exitDoorTile;
                        tileData[tileX + 1][tileY - 1] = (byte) (exitDoorTile + 1);
                        tileData[tileX][tileY] = (byte) (exitDoorTile + 2);
                        tileData[tileX + 1][tileY] = (byte) (exitDoorTile + 3);
                        fullRedraw = true;
                    }
                    // This starts a 59-step countdown timed from this moment.
                    if (sprites[stateBase + 51] != 0) {
                        sprites[slotBase + 20] = 1;
                        sprites[slotBase + 22] = 59;
                        lastTick = System.currentTimeMillis();
                    }
                    sprites[flashPending] = 1;
                    // Every active sprite in slots 32 to 47 gets field 5 = -999 and field 27 = 14,
                    // the number of this slot.
                    for (int slot = 32; slot <= 47; slot++) {
                        otherBase = slot << 5;
                        if (sprites[otherBase + 3] != 0) {
                            sprites[otherBase + 8] = 0;
                            sprites[otherBase + 27] = 14;
                            sprites[otherBase + 5] = -999;
                        }
                    }
                    if (sprites[stateBase + 52] == 1) {
                        sprites[stateBase + 52] = 0;
                        if (sprites[99] != 0) {
                            clearSlot(3);
                        }
                    }
                    if (sprites[stateBase + 55] != 0) {
                        posX = sprites[stateBase + 56];
                        posY = sprites[stateBase + 57];
                        // This opens two adjacent tiles. If findFreeSlot finds a slot in 32 to 47,
                        // field 3 = 18 and the opening's pixel position are written through
                        // freeSlotBase.
                        tileMap[posX][posY] = 0;
                        tileMap[posX + 1][posY] = 0;
                        tileData[posX][posY] = 5;
                        tileData[posX + 1][posY] = 6;
                        foundSlot = findFreeSlot(32, 47);
                        if (foundSlot != -1) {
                            sprites[freeSlotBase + 3] = 18;
                            sprites[freeSlotBase + 8] = 1;
                            sprites[freeSlotBase + 17] = (short) (posX * 20 + 22);
                            sprites[freeSlotBase + 18] = (short) (posY * 20 + 19);
                            sprites[freeSlotBase + 4] = -1;
                        }
                    }
                    // Indices 419 and 444 are fields 3 and 28 of slot 13, whose base is 416.
                    if (sprites[419] != 0) {
                        sprites[444] = 1;
                    }
                    sprites[messageShown] = 1;
                    sprites[messageTimer] = 35;
                    popupText = popupMessages[7];
                // State 0 falls through, so the placement tick also animates and runs the check
                // against slot 49.
                case 1:
                    sprites[slotBase + 2] += animStep;
                    if (sprites[slotBase + 2] > 143) {
                        sprites[slotBase + 2] = 141;
                    }
                    foundSlot = findOverlap(14, 49, 49);
                    if (foundSlot != 0) {
                        // A nonzero result completes the level unless currentLevel equals maxLevel. In
                        // that case finalWarpDone ensures the player is sent to state 16 only once,
                        // aimed three tiles left of the exit tile.
                        if (currentLevel == maxLevel) {
                            if (sprites[finalWarpDone] == 0) {
                                sprites[finalWarpDone] = 1;
                                sprites[playerSlot + 25] = (short) (sprites[exitTileX] - 3);
                                sprites[playerSlot + 26] = sprites[exitTileY];
                                sprites[playerSlot + 10] = 16;
                            }
                        } else {
                            levelComplete = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Once-per-second countdown
            if (sprites[slotBase + 20] != 0) {
                // Each check of 1000 ms or more lowers field 22 by one, even after a longer gap
                // such as 2500 ms. At 0, the player's fields 5 and 8 are zeroed on every further
                // second.
                currentTime = System.currentTimeMillis();
                if (currentTime - lastTick >= 1000L) {
                    lastTick = currentTime;
                    if (sprites[slotBase + 22] == 0) {
                        sprites[playerSlot + 5] = 0;
                        sprites[playerSlot + 8] = 0;
                    } else {
                        sprites[slotBase + 22]--;
                    }
                    // Starting from 59, this message appears after 30 decrements.
                    if (sprites[slotBase + 22] == 29) {
                        sprites[messageShown] = 1;
                        sprites[messageTimer] = 35;
                        popupText = popupMessages[8];
                        return;
                    }
                }
            }
        } else {
            // 2912 is the base of slot 91 (91 * 32), the last slot below stateBase.
            slotBase = 2912;
            // The number captured so far selects the crystalSeatX and crystalSeatY entries. Through
            // addDecal it also selects entry 13 plus the count.
            loopIndex = sprites[crystalsPlaced];
            if (sprites[slotBase + 3] != 0) {
                switch (sprites[slotBase + 10]) {
                    case 0:
                        // One crystal is checked per tick. Field 19 cycles through 0 to 5, so each
                        // of slots 24 to 29 is tried every 6 ticks.
                        absAction = 24 + sprites[slotBase + 19];
                        otherBase = absAction << 5;
                        // A crystal can be taken only if bit 0 of field 29 is set and it has no
                        // partner. It must share this sprite's y and be within 60 pixels of x +
                        // 20.
                        if ((sprites[otherBase + 29] & 1) != 0 && sprites[otherBase + 15] == 0) {
                            posX = sprites[otherBase];
                            cellValue = Math.abs(posX - (sprites[slotBase] + 20));
                            if (cellValue < 60) {
                                posY = sprites[otherBase + 1];
                                if (posY == sprites[slotBase + 1]) {
                                    // Field 21 becomes the horizontal step: 1 if the crystal is left
                                    // of the target x, -1 if it is right.
                                    if (posX < sprites[slotBase] + crystalSeatX[loopIndex]) {
                                        sprites[slotBase + 21] = 1;
                                    }
                                    if (posX > sprites[slotBase] + crystalSeatX[loopIndex]) {
                                        sprites[slotBase + 21] = -1;
                                    }
                                    // The two-way link makes updateCrystals leave the crystal alone,
                                    // since it skips partners of slot 91.
                                    sprites[otherBase + 15] = 91;
                                    sprites[slotBase + 15] = (short) absAction;
                                    sprites[slotBase + 20] = (short) loopIndex;
                                    sprites[slotBase + 10] = 1;
                                }
                            }
                        }
                        sprites[slotBase + 19]++;
                        if (sprites[slotBase + 19] > 5) {
                            sprites[slotBase + 19] = 0;
                        }
                        break;
                    case 1:
                        if (sprites[slotBase + 15] != 0) {
                            otherBase = sprites[slotBase + 15] << 5;
                            posX = sprites[slotBase] + crystalSeatX[sprites[slotBase + 20]];
                            otherX = sprites[otherBase];
                            // The crystal moves 1 pixel per tick toward the target x, then 1 pixel
                            // per tick upward until y equals this y minus crystalSeatY.
                            if (posX == otherX) {
                                sprites[otherBase + 1]--;
                                posY = sprites[slotBase + 1] - crystalSeatY[sprites[slotBase + 20]];
                                otherY = sprites[otherBase + 1];
                                if (posY == otherY) {
                                    // Each sprite type owns the 32-entry row of typeTable at type
                                    // << 5. Entries 6 and 7 of that row are the lifted frame and
                                    // the last frame before release.
                                    tableBase = sprites[otherBase + 3] << 5;
                                    sprites[otherBase + 2] = typeTable[tableBase + 6];
                                    sprites[slotBase + 10] = 2;
                                }
                            } else {
                                sprites[otherBase] += sprites[slotBase + 21];
                            }
                        } else {
                            sprites[slotBase + 10] = 0;
                        }
                        break;
                    case 2:
                        if (sprites[slotBase + 15] != 0) {
                            absAction = sprites[slotBase + 15];
                            otherBase = absAction << 5;
                            tableBase = sprites[otherBase + 3] << 5;
                            sprites[otherBase + 2]++;
                            if (sprites[otherBase + 2] > typeTable[tableBase + 7]) {
                                posX = sprites[slotBase] + crystalSeatX[loopIndex];
                                posY = sprites[slotBase + 1] - crystalSeatY[loopIndex];
                                addDecal(posX, posY, typeTable[tableBase + 9], true);
                                clearSlot(absAction);
                                addScore((short) 80);
                                spawnOrUpdateMana((short) posX, (short) (posY - 2), (short) 3);
                                sprites[crystalsPlaced]++;
                                sprites[crystalJustPlaced] = 1;
                                sprites[slotBase + 10] = 0;
                                // The sixth capture sets field 3 of slot 14, which switches this
                                // method to the slot 14 branch, and removes slot 91.
                                if (sprites[crystalsPlaced] == 6) {
                                    otherBase = 448;
                                    sprites[otherBase + 3] = -1;
                                    clearSlot(91);
                                }
                                if (sprites[crystalsPlaced] < 6) {
                                    sprites[messageShown] = 1;
                                    sprites[messageTimer] = 35;
                                    // The remaining count is prefixed to popupMessages[3]; for
                                    // example, 4 captured gives 2. With one left, popupMessages[4] is
                                    // used instead.
                                    if (6 - sprites[crystalsPlaced] > 1) {
                                        popupText = (6 - sprites[crystalsPlaced]) + popupMessages[3];
                                    } else {
                                        popupText = popupMessages[4];
                                    }
                                }
                            }
                        } else {
                            sprites[slotBase + 10] = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Timed decals take the first free slot of 0..12; permanent ones go to 13 + captured count.
    private void addDecal(int x, int y, int decalFrame, boolean permanent) {
        if (!permanent) {
            // An entry of 0 in decalTimers is free. The first free one among 0 to 12 is set to 200.
            // When all 13 are busy, nothing is spawned.
            for (int slot = 0; slot <= 12; slot++) {
                if (decalTimers[slot] == 0) {
                    decalTimers[slot] = 200;
                    decalX[slot] = (short) x;
                    decalY[slot] = (short) y;
                    decalFrames[slot] = (short) decalFrame;
                    return;
                }
            }
        } else {
            // updateLevelGoal calls this before raising the captured count, so six captures fill
            // entries 13 to 18.
            int slot = 13 + sprites[crystalsPlaced];
            decalX[slot] = (short) x;
            decalY[slot] = (short) y;
            decalFrames[slot] = (short) decalFrame;
            decalTimers[slot] = 1;
        }
    }

    // Adds points; crossing 2000, 5000 and 20000 grants one extra life each.
    private void addScore(short points) {
        score += points;
        // This reuses the shared blocked field, so a value set during a cart update does not
        // survive a call.
        blocked = false;
        // Only the threshold for the next extra life is tested, so extra lives come in order, at
        // most one per call. Going from 1900 to 5100 grants one extra life now and the next on the
        // following call.
        if (score >= 2000 && extraLivesGiven == 0) {
            blocked = true;
        } else if (score >= 5000 && extraLivesGiven == 1) {
            blocked = true;
        } else if (score >= 20000 && extraLivesGiven == 2) {
            blocked = true;
        }
        if (blocked) {
            sprites[playerSlot + 8]++;
            extraLivesGiven++;
            sprites[extraLifeBlink] = 1;
            sprites[messageShown] = 1;
            sprites[messageTimer] = 35;
            popupText = popupMessages[6];
        }
    }

    private void spawnOrUpdateMana(short xValue, short yValue, short count) {
        // A positive count queues that many copies of the point. Zero or a negative count runs one
        // update of slots 86 to 90 and the queue step instead.
        if (count > 0) {
            for (int spawn = 0; spawn <= count - 1; spawn++) {
                for (int k = 0; k <= 15; k++) {
                    // A queue entry is free only when both its x (offset 14) and y (offset 30) are
                    // zero, so a point at (0, 0) is stored as nothing. If all 16 entries are
                    // taken, the point is dropped.
                    if ((sprites[stateBase + 14 + k] != 0) || (sprites[stateBase + 30 + k] != 0)) {
                        continue;
                    } else {
                        sprites[stateBase + 14 + k] = xValue;
                        sprites[stateBase + 30 + k] = yValue;
                        break;
                    }
                }

            }
        } else {
            for (int slot = 86; slot <= 90; slot++) {
                // Each slot is 32 shorts, so slot 86 starts at 2752 and slot 90 ends at 2911,
                // below stateBase (2944) where the queue lives.
                slotBase = slot << 5;

                if (sprites[slotBase + 3] == 0) {
                    continue;
                }
                posX = sprites[slotBase];
                posY = sprites[slotBase + 1];
                otherX = otherY = 0;

                // While the player's +5 value is zero or below, every active slot is forced to
                // state 3.
                if (sprites[playerSlot + 5] <= 0) {
                    sprites[slotBase + 10] = 3;
                }
                // Slot states at +10: 0 sets +2 to 140 and falls through to 1 (waiting), 2 homes
                // on the player, 3 clears the slot. Any other value leaves the slot untouched.
                switch (sprites[slotBase + 10]) {
                case 0:
                    sprites[slotBase + 2] = 140;
                    sprites[slotBase + 10] = 1;
                case 1:
                    break;
                case 2:
                    sprites[slotBase + 2] += (short) animStep;

                    if (sprites[slotBase + 2] > 139) {
                        sprites[slotBase + 2] = 140;
                    }
                    distX = Math.abs(playerX - posX);
                    // The target is 9 pixels above playerY; the same offset is used for the moves
                    // and the arrival test.
                    distY = Math.abs((playerY - 9) - posY);
                    clampStep = 12;
                    // The larger axis moves by at most 12 and never past the target; the other
                    // axis moves its distance divided by the same step count. Example: distX 30,
                    // distY 10 gives a step of 12 and 30 / 12 = 2, so x moves 12 and y moves 5.
                    // The division is safe because the larger distance is nonzero here, so both
                    // the step and the ratio are at least 1.
                    if ((distX > 0) || (distY > 0)) {
                        if (distX >= distY) {
                            if (clampStep > distX) {
                                clampStep = (short) distX;
                            }
                            absAction = distX / clampStep;
                            otherX = clampStep;
                            otherY = (distY / absAction);
                        } else {
                            if (clampStep > distY) {
                                clampStep = (short) distY;
                            }
                            absAction = distY / clampStep;
                            otherY = clampStep;
                            otherX = (distX / absAction);
                        }
                    }
                    if (posX > playerX) {
                        posX -= otherX;
                    }
                    if (posX < playerX) {
                        posX += otherX;
                    }
                    if (posY > (playerY - 9)) {
                        posY -= otherY;
                    }
                    if (posY < (playerY - 9)) {
                        posY += otherY;
                    }

                    // Update the sprite position
                    sprites[slotBase] = (short) posX;
                    sprites[slotBase + 1] = (short) posY;

                    // Stop once it hits something or reaches the target
                    foundSlot = findOverlap(slot, 49, 49);
                    // Touching the player (slot 49) or landing exactly on the target both count:
                    // mana +25 capped at 200, 10 points, and 5 added to the player's +5 value. The slot
                    // then goes to state 3 and is cleared on the next pass.
                    if ((foundSlot != 0) || ((playerX == posX) && ((playerY - 9) == posY))) {
                        // Increase the mana
                        if ((mana += 25) > 200) {
                            mana = 200;
                        }

                        // Add 10 points to the score
                        addScore((short) 10);

                        sprites[playerSlot + 5] += 5;

                        // Mark the sprite as inactive
                        sprites[slotBase + 10] = 3;
                        continue;
                    }
                    // Still on its way: keep moving next tick
                    continue;
                case 3:
                    clearSlot(slot);
                    continue;
                default:
                    continue;
                }
                // Only states 0 and 1 reach here; every other case continues the slot loop. The
                // slot stays in place with its +2 value held at 140 until its +6 counter reaches
                // 5, then switches to state 2.
                sprites[slotBase + 2] += (short) animStep;

                if (sprites[slotBase + 2] > 139) {
                    sprites[slotBase + 2] = 140;
                }
                if (sprites[slotBase + 6] == 5) {
                    sprites[slotBase + 10] = 2;
                } else {
                    sprites[slotBase + 6]++;
                }
            }
            // The queue step runs only when animStep is 1. At offset 48, mode 0 checks one queue
            // entry per call, with the cursor at offset 13 cycling 0 to 15. Mode 1 holds the found
            // entry at offset 46 and counts offset 47 up to 10 before moving it into a slot.
            if (animStep == 1) {
                switch (sprites[stateBase + 48]) {
                case 0:
                    frame = sprites[stateBase + 13];
                    if (++sprites[stateBase + 13] == 16) {
                        sprites[stateBase + 13] = 0;
                    }
                    if ((sprites[stateBase + 14 + frame] != 0) || (sprites[stateBase + 30 + frame] != 0)) {
                        sprites[stateBase + 46] = (short) frame;
                        sprites[stateBase + 48] = 1;
                    }
                    break;
                case 1:
                    if (sprites[playerSlot + 5] <= 0) {
                        sprites[stateBase + 48] = 0;
                        return;
                    }
                    if (sprites[stateBase + 47] == 10) {
                        sprites[stateBase + 47] = 0;
                        // foundSlot and freeSlotBase are read as findFreeSlot leaves them. With no
                        // free slot the entry stays queued and the scan resumes, so it is retried
                        // when the cursor comes round again.
                        findFreeSlot(86, 90);
                        if (foundSlot != -1) {
                            frame = sprites[stateBase + 46];
                            sprites[freeSlotBase] = sprites[stateBase + 14 + frame];
                            sprites[freeSlotBase + 1] = sprites[stateBase + 30 + frame];
                            // A nonzero +3 makes the update loop above treat the slot as active.
                            sprites[freeSlotBase + 3] = -1;
                            // Zeroing both coordinates frees the entry for spawnOrUpdateMana.
                            sprites[stateBase + 14 + frame] = sprites[stateBase + 30 + frame] = 0;
                        }
                        sprites[stateBase + 48] = 0;
                    } else {
                        sprites[stateBase + 47]++;
                    }
                default:
                    break;
                }
            }
        }
    }

    private void clearScreen() {
        // The clip is reset first because sprite drawing leaves it narrowed to one frame, and
        // fillRect would otherwise clear only that rectangle.
        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, getWidth(), getHeight());
    }

    private void updateMenu() {
        // screenStep values: 0 title setup, 1 cursor reset, 2 main menu, 3 New Game/Continue, 4
        // intro choice, 5 to 9 help pages, 10 intro, 11 level select.
        if (screenStep == 0) {
            loadBackground(basePath + "title.png");

            // Items are right-aligned 30 pixels from the right edge, one labelHeight apart, with
            // item 3 at 20 pixels above centre. Example: height 208 and labelHeight 16 give rows
            // at 36, 52, 68, 84, 100 and 116.
            posX = screenWidth - 30;
            posY = (screenHeight / 2) - 20;

            itemX[0] = posX;
            itemY[0] = posY - (3 * labelHeight);
            itemX[1] = posX;
            itemY[1] = posY - (2 * labelHeight);
            itemX[2] = posX;
            itemY[2] = posY - (1 * labelHeight);
            itemX[3] = posX;
            itemY[3] = posY;
            itemX[4] = posX;
            itemY[4] = posY + (1 * labelHeight);
            itemX[5] = posX;
            itemY[5] = posY + (2 * labelHeight);

            // soundOn is only ever 0 or 1 here and indexes soundItems directly.
            mainItems[3] = soundItems[soundOn];

            screenStep = 1;

            if (!musicPlaying) {
                resumeMusic = false;
                playMusic("astralmobile.mid", 50);
            }
        } else if (screenStep == 1) {
            // Every return to the main menu passes through state 1, so the highlight goes back to
            // Start.
            menuIndex = 0;
            screenStep = 2;
        } else if (screenStep == 2) {
            drawMenu(itemX.length, 1, true);
            drawSoftKeys(true, false, "Select", "");

            // actionPending or actionCode 2 confirms the highlighted item; actionCode 1 is Back in
            // the sub-menus.
            if (actionPending || (actionCode == 2)) {
                if (menuIndex == 4) {
                    screenStep = 1;
                    subStep = 0;

                    screenState = 1;
                } else if (menuIndex == 5) {
                    saveScores(reachedLevel);

                    stopMusic();

                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                } else if (menuIndex == 3) {
                    if (soundOn == 1) {
                        stopMusic();

                        soundOn = 0;
                        resumeMusic = false;
                    } else {
                        soundOn = 1;
                        playMusic("astralmobile.mid", 50);
                    }
                    mainItems[3] = soundItems[soundOn];
                } else if (menuIndex == 1) {
                    clearScreen();
                    screenStep = 5;
                } else if (menuIndex == 2) {
                    screenStep = 0;
                    screenState = 3;
                } else if (menuIndex == 0) {
                    // Continue is offered only when more than one level is unlocked. This is also
                    // the only way into level select, so its wrap-around always has levels 1 to
                    // reachedLevel to work with.
                    if (reachedLevel > 1) {
                        menuIndex = 0;
                        screenStep = 3;
                    } else {
                        screenStep = 4;
                    }
                }
            }
        } else if (screenStep == 3) {
            drawMenu(2, 2, true);
            drawSoftKeys(true, true, "Select", "Back");

            if (actionPending || (actionCode == 2)) {
                if (menuIndex == 0) {
                    // New Game starts at level 1. Start with one level unlocked skips this and
                    // leaves currentLevel as it was.
                    currentLevel = 1;
                    screenStep = 4;
                } else if (menuIndex == 1) {
                    // State 11 loads its background only while subStep is 0, so it has to be
                    // reset here.
                    subStep = 0;
                    screenStep = 11;
                }
            }
            if (actionCode == 1) {
                screenStep = 1;
            }
        } else if (screenStep == 4) {
            drawMenu(2, 3, true);
            drawSoftKeys(true, true, "Select", "Back");

            if (actionPending || (actionCode == 2)) {
                if (menuIndex == 0) {
                    screenStep = 10;
                    subStep = 0;
                } else if (menuIndex == 1) {
                    screenStep = 0;
                    screenState = 6;
                }
            }
            if (actionCode == 1) {
                screenStep = 1;
            }
        } else if (screenStep == 5) {
            loadBackground(basePath + "bg.png");

            // Help pages are drawn once on entry; the waiting states redraw only the soft keys, so
            // the page stays until Next.
            drawWrappedText(7, 10, 20, 10, 10, true, 0xC7AC74, false, true, false, false);

            screenStep = 6;
        } else if (screenStep == 6) {
            drawSoftKeys(true, false, "Next", "");

            if (actionCode == 2) {
                drawWrappedText(8, 10, 20, 10, 10, true, 0xC7AC74, false, true, false, false);
                screenStep = 7;
            }
        } else if (screenStep == 7) {
            drawSoftKeys(true, false, "Next", "");

            if (actionCode == 2) {
                textWidth = textFont.stringWidth(messages[11]) >> 1;

                drawWrappedText(11, (screenWidth / 2) - textWidth, 20, 10, 10, true, 0xC7AC74, false, true, false, false);

                posX = (screenWidth / 2) - 55;
                posY = 20 + boldHeight + 5 + 20;
                for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
                    frame = helpIcons[loopIndex];
                    clipHeight = spriteHeights[frame];

                    // Draw the sprite.
                    textWidth = spriteWidths[frame];
                    // The clip is the frame's own rectangle and the sheet is shifted by the
                    // frame's offset, so only that frame shows. Sprites share a baseline at posY
                    // and sit 11 pixels apart.
                    screenGraphics.setClip(posX, posY - clipHeight, textWidth, clipHeight);
                    screenGraphics.drawImage(spriteSheet, posX - spriteOffsetX[frame], (posY - spriteOffsetY[frame]) - clipHeight, (Graphics.LEFT | Graphics.TOP));

                    posX = posX + textWidth + 11;
                }

                posY = 20 + boldHeight + 30;
                drawWrappedText(9, 10, posY, 10, 10, true, 0xC7AC74, false, true, false, true);

                screenStep = 8;
            }
        } else if (screenStep == 8) {
            drawSoftKeys(true, false, "Next", "");

            if (actionCode == 2) {
                textWidth = textFont.stringWidth(messages[12]) >> 1;

                drawWrappedText(12, (screenWidth / 2) - textWidth, 20, 10, 10, true, 0xC7AC74, false, true, false, false);

                posX = (screenWidth / 2) - 50;
                posY = 10 + boldHeight + 5 + 20;
                // This page shows helpIcons entries 6 to 11, 5 pixels apart.
                for (loopIndex = 6; loopIndex <= 11; loopIndex++) {
                    frame = helpIcons[loopIndex];
                    clipHeight = spriteHeights[frame];

                    // Draw the sprite.
                    textWidth = spriteWidths[frame];
                    screenGraphics.setClip(posX, posY - clipHeight, textWidth, clipHeight);
                    screenGraphics.drawImage(spriteSheet, posX - spriteOffsetX[frame], (posY - spriteOffsetY[frame]) - clipHeight, (Graphics.LEFT | Graphics.TOP));

                    posX = posX + textWidth + 5;
                }

                posY = 10 + boldHeight + 30;
                drawWrappedText(10, 10, posY, 10, 10, true, 0xC7AC74, false, true, false, true);

                screenStep = 9;
            }
        } else if (screenStep == 9) {
            drawSoftKeys(true, false, "Next", "");

            if (actionCode == 2) {
                screenStep = 0;
            }
        } else if (screenStep == 10) {
            // Step 1 waits for Next; steps 3 to 12 each count down the animCounter value set by
            // the step before. That is 784 ticks in all before returning to the menu.
            switch (subStep) {
            case 0:
                loadBackground(basePath + "bg.png");

                drawWrappedText(0, 10, 20, 10, 10, true, 0xCCAF76, false, true, false, false);
                drawSoftKeys(true, false, "Next", "");

                subStep++;
                break;
            case 1:
                if (actionCode == 2) {
                    subStep++;
                }
                break;
            case 2:
                drawWrappedText(1, 10, 20, 10, 10, false, 0xCCAF76, false, true, false, false);
                drawSoftKeys(false, true, "", "Please wait...");

                subStep++;

                animCounter = 112;
                break;
            case 3:
                if (--animCounter == 0) {
                    loadBackground(basePath + "anim/i1.png");
                    screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                    drawSoftKeys(false, true, "", "Please wait...");

                    subStep++;

                    animCounter = 32;
                }
                break;
            case 4:
                if (--animCounter == 0) {
                    drawWrappedText(2, 10, 20, 10, 10, false, 0xFFFFFF, false, false, true, false);
                    drawSoftKeys(false, true, "", "Please wait...");

                    subStep++;

                    animCounter = 144;
                }
                break;
            case 5:
                if (--animCounter == 0) {
                    // Redrawing the picture erases the previous caption.
                    screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                    drawWrappedText(3, 10, screenHeight - (5 * boldHeight), 10, 10, false, 0xFFFFFF, false, false, true, false);
                    drawSoftKeys(false, true, "", "Please wait...");

                    subStep++;

                    animCounter = 80;
                }
                break;
            case 6:
                if (--animCounter == 0) {
                    loadBackground(basePath + "anim/i2.png");
                    screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                    drawSoftKeys(false, true, "", "Please wait...");

                    subStep++;

                    animCounter = 32;
                }
                break;
            case 7:
                if (--animCounter == 0) {
                    drawWrappedText(4, 10, 20, 10, 10, false, 0xFFFFFF, false, false, true, false);
                    drawSoftKeys(false, true, "", "Please wait...");
                    drawSoftKeys(false, true, "", "Please wait...");

                    subStep++;

                    animCounter = 64;
                }
                break;
            case 8:
                if (--animCounter == 0) {
                    screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                    drawSoftKeys(false, true, "", "Please wait...");

                    subStep++;

                    animCounter = 32;
                }
                break;
            case 9:
                if (--animCounter == 0) {
                    drawWrappedText(5, 10, 20, 10, 10, false, 0xFFFFFF, false, false, true, false);
                    drawSoftKeys(false, true, "", "Please wait...");

                    subStep++;

                    animCounter = 176;
                }
                break;
            case 10:
                if (--animCounter == 0) {
                    screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                    drawWrappedText(6, 10, 20, 10, 10, false, 0xFFFFFF, false, false, true, false);
                    drawSoftKeys(false, true, "", "Please wait...");

                    subStep++;

                    animCounter = 64;
                }
                break;
            case 11:
                if (--animCounter == 0) {
                    clearScreen();

                    drawSoftKeys(false, true, "", "Please wait...");

                    subStep++;

                    animCounter = 48;
                }
                break;
            case 12:
                if (--animCounter == 0) {
                    // Same exit as Skip Intro.
                    screenStep = 0;

                    screenState = 6;
                }
                break;
            }
        }


        // This is a separate if, not part of the chain above, so when state 3 picks Continue the
        // level-select screen runs its first step (loading the background) in the same call.
        if (screenStep == 11) {
            if (subStep == 0) {
                loadBackground(basePath + "bg.png");
                // Selection starts on the highest unlocked level.
                columnIndex = reachedLevel;
                subStep = 1;
            } else if (subStep == 1) {
                // Each branch wraps between 1 and reachedLevel. releasedKey is cleared so that key
                // code moves only one level.
                if ((releasedKey == GameCanvas.KEY_NUM2) || (dirCode == 1)) {
                    columnIndex++;
                    if (columnIndex > reachedLevel) {
                        columnIndex = 1;
                    }

                    releasedKey = 0;
                } else if ((releasedKey == GameCanvas.KEY_NUM8) || (actionCode == 1) || (dirCode == 3)) {
                    columnIndex--;
                    if (columnIndex == 0) {
                        columnIndex = reachedLevel;
                    }

                    releasedKey = 0;
                }

                screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                drawSoftKeys(true, true, "Select", "Next");

                screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

                // Each line is drawn in black one pixel down and right, then in colour over it,
                // giving a shadow.
                screenGraphics.setColor(0);
                screenGraphics.drawString("SELECT LEVEL", (screenWidth >> 1) + 1, (screenHeight >> 1) - textHeight - 14, (Graphics.TOP | Graphics.HCENTER));
                screenGraphics.drawString("Level " + columnIndex, (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, (Graphics.TOP | Graphics.HCENTER));

                screenGraphics.setColor(0xCCAF76);
                screenGraphics.drawString("SELECT LEVEL", screenWidth >> 1, (screenHeight >> 1) - textHeight - 15, (Graphics.TOP | Graphics.HCENTER));
                screenGraphics.drawString("Level " + columnIndex, screenWidth >> 1, screenHeight >> 1, (Graphics.TOP | Graphics.HCENTER));

                if ((actionCode == 2) || actionPending) {
                    // The chosen level goes into currentLevel, as New Game does with level 1.
                    currentLevel = (byte) columnIndex;

                    screenStep = 0;

                    screenState = 6;
                }
            }
        }
    }

    private void drawMenu(int menuCount, int menuKind, boolean drawBackground) {
        if (drawBackground) {
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
        }

        // frameIndex steps by animStep through the 8 cursor frames and restarts at 0 once past the
        // end instead of wrapping the remainder.
        if ((frameIndex += (short) animStep) > (cursorFrames.length - 1)) {
            frameIndex = 0;
        }

        frame = cursorFrames[frameIndex];
        // The cursor sits 5 pixels right and 2 down from the highlighted label's anchor, less the
        // frame's anchor point. It reads itemX[menuIndex], so menuIndex must already be below
        // menuCount.
        posX = itemX[menuIndex] + 5;
        posY = itemY[menuIndex] + 2;
        posX -= anchorX[frame];
        posY -= anchorY[frame];

        // Clip to the cursor sprite's frame.
        textWidth = spriteWidths[frame];
        clipHeight = spriteHeights[frame];
        screenGraphics.setClip(posX, posY, textWidth, clipHeight);

        // Draw the sprite.
        posX -= spriteOffsetX[frame];
        posY -= spriteOffsetY[frame];
        screenGraphics.drawImage(spriteSheet, posX, posY, (Graphics.LEFT | Graphics.TOP));

        screenGraphics.setClip(0, 0, screenWidth, screenHeight);

        screenGraphics.setFont(labelFont);

        // Every menu uses the main menu's six positions, so menuCount must not exceed 6 or the
        // chosen array's length. A menuKind outside 1 to 4 reuses the previous label.
        for (loopIndex = 0; loopIndex <= (menuCount - 1); loopIndex++) {
            if (menuKind == 1) {
                currentLabel = mainItems[loopIndex];
            }
            if (menuKind == 2) {
                currentLabel = gameMenuItems[loopIndex];
            }
            if (menuKind == 3) {
                currentLabel = introItems[loopIndex];
            }
            if (menuKind == 4) {
                currentLabel = pauseItems[loopIndex];
            }

            screenGraphics.setColor(0);
            // Labels are anchored at their right edge.
            screenGraphics.drawString(currentLabel, itemX[loopIndex] + 1, itemY[loopIndex] + 1, (Graphics.TOP | Graphics.RIGHT));

            if (loopIndex != menuIndex) {
                screenGraphics.setColor(0xFFFFFF);
            } else {
                screenGraphics.setColor(0xFB0000);
            }

            screenGraphics.drawString(currentLabel, itemX[loopIndex], itemY[loopIndex], (Graphics.TOP | Graphics.RIGHT));
        }

        // menuKeyDelay throttles held keys: after a move up, 4 calls pass before the next move, and
        // after a move down, 5. The index changes after drawing, so the new highlight shows on the
        // next call.
        if (menuKeyDelay == 0) {
            if (dirCode == 1) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = (byte) (menuCount - 1);
                }
                menuKeyDelay = 4;
            }
            if (dirCode == 3) {
                menuIndex++;
                if (menuIndex > (menuCount - 1)) {
                    menuIndex = 0;
                }
                menuKeyDelay = 5;
            }
        } else {
            --menuKeyDelay;
        }
    }

    /**
     * State machine on screenStep: 0 builds and draws the table, 1 waits for a key, 2 edits the
     * initials of the new entry.
     */
    private void drawHighScores(boolean enterScore)
    {
        if(screenStep == 0)
        {
            // Reloading also redraws the background that state 2 uses to erase the name box.
            loadBackground(basePath + "bg.png");
            
            /* Show the sky background */
            screenGraphics.drawImage(background, 0,  0, Graphics.TOP | Graphics.LEFT);

            if(score < highScoreValues[4])
            {
                // Score too low for the list, do not enter a new score
                enterScore = false;
            }

            // Past the check above, score is at least the last score, so the loop below
            // always sets editRow.
            if(enterScore)
            {
                // Place the new Score
                for(loopIndex = 0; loopIndex < 5; loopIndex++)
                {
                    // An equal score takes over that row without shifting the others.
                    if(score == highScoreValues[loopIndex])
                    {
                        // Same score as an entry: replace that entry
                        editRow = loopIndex;
                        break;
                    }

                    // Rows editRow..3 move down one place and row 4 drops out; for example 20000
                    // goes to row 3, 10000 moves to row 4 and 4000 is lost.
                    if(score > highScoreValues[loopIndex])
                    {
                        editRow = loopIndex;

                        /* Move the lower scores one place down */
                        for(frame=4; frame >= editRow+1; frame--)
                        {
                            highScoreValues[frame] = highScoreValues[frame-1];

                            // Copy the initials
                            for(columnIndex = 0; columnIndex < 4; columnIndex++)
                            {
                                // Each row owns 4 consecutive initials, so row 2 starts at index
                                // 8.
                                cellValue = frame << 2 /* *4 aka *Initials/score */;
                                cellIndex = (frame-1) << 2 /* *4 aka *Initials/score */;

                                initials[cellValue+columnIndex] = initials[cellIndex+columnIndex];
                            }
                        }
                        break;
                    }
                }

                // Put our entry at its position
                highScoreValues[editRow] = score;

                // Reset the initials to '_'
                initials[editRow << 2 /* *4 */]   = 41;
                // 41 is the index of "_" in charset.
                initials[(editRow << 2 /* *4 */)  +1] = 41;
                initials[(editRow << 2 /* *4 */)  +2] = 41;
                initials[(editRow << 2 /* *4 */)  +3] = 41;

                cursorPos = 0;

                screenStep = 2; // write initials
            }
            else
            {
                drawSoftKeys(true, false, "Menu", "");
                screenStep = 1; // wait for a key to continue
            }

            // Prepare the Highscores for display
            for (loopIndex = 0; loopIndex < 5; loopIndex++)
            {
                // The name of row n goes to index 3 + 2n and its score to 4 + 2n; row 4 uses 11
                // and 12.
                highScoreLabels[3 + (loopIndex<< 1)] = "";
                for (frame = 0; frame < 4; frame++)
                {
                    cellValue = loopIndex << 2;
                    //Prepare the String for later use
                    highScoreLabels[3 + (loopIndex<< 1)] = highScoreLabels[3 + (loopIndex<< 1)] +
                        charset[initials[cellValue+frame]];
                }

                // Do a string conversion of the number
                highScoreLabels[3 + (loopIndex<< 1)+1] =
                        "" + highScoreValues[loopIndex];
            }

            // Show the Data
            screenGraphics.setFont(titleFont);

            // Drawn one pixel down-right in black first, then in colour on top, to give a shadow.
            for(loopIndex = 0; loopIndex < labelX.length; loopIndex++)
            {
                posX = labelX[loopIndex];
                posY = labelY[loopIndex];

                // Shadow
                screenGraphics.setFont(titleFont);
                screenGraphics.setColor(0x000000); // black shadow!
                screenGraphics.drawString(highScoreLabels[loopIndex], posX+1, posY+1, Graphics.TOP | Graphics.LEFT);

                // Text
                screenGraphics.setColor(0xccaf76);
                screenGraphics.drawString(highScoreLabels[loopIndex], posX, posY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if(screenStep == 1)  // Pass this screen
        {
            // actionCode 2 is the key that leaves this screen.
            if(actionCode == 2)
            {
                screenStep = 0;

                // Return to main menu.
                screenState = 2;
                // screenState 2 hands control back to the main menu.
                return;
            }
        }
        else if(screenStep == 2) // Move the Cursor !!
        {
            // Same label position as the name of the edited row in state 0.
            posX = labelX[3 + (editRow << 1/* *2 ( skip score line) */)];
            posY = labelY[3 + (editRow << 1/* *2 ( skip score line) */)];

            // Clip the Image with area of the current write
            screenGraphics.setClip(posX, posY, 5 * titleFont.charWidth('M'), titleHeight);
            // Draw the background
            screenGraphics.drawImage(background, 0,  0, Graphics.TOP | Graphics.LEFT);

            // Define the current char position
            bossY = editRow << 2 /* *4*/;

            // Each initial is stored as an index into charset.
            charsetIndex = initials[bossY + cursorPos];

            // After any move, the next 3 calls ignore input, which throttles key repeat.
            if(keyRepeatDelay == 0)
            {
                if(dirCode != 0)
                    keyRepeatDelay = 3;

                // dirCode 1 and 3 step the character forward and back, wrapping around charset; 2
                // and 4 move the cursor right and left, clamped to 0..3.
                if(dirCode == 1)
                {
                    charsetIndex++;
                    if(charsetIndex == charset.length)
                        charsetIndex = 0;
                }
                if(dirCode == 3)
                {
                    charsetIndex--;
                    if(charsetIndex < 0)
                        charsetIndex = charset.length-1;
                }
                if(dirCode == 4)
                {
                    cursorPos--;
                    if(cursorPos < 0)
                        cursorPos = 0;
                }
                if(dirCode == 2)
                {
                    cursorPos++;
                    if(cursorPos == 4)
                    {
                        cursorPos = 3;
                    }
                }
            }
            else
                keyRepeatDelay--;

            // Written back every call, even when nothing changed.
            initials[bossY + cursorPos] = (byte)charsetIndex;

            // Now create the Label with the blinking Cursor.
            currentLabel = "";
            // cursorTick runs 0..9; the cursor shows as a blank for ticks 0..4, so it blinks with
            // a 10-call period.
            if (++cursorTick >= 10)
                cursorTick= 0;

            for (frame = 0; frame < 4; frame++)
            {
                if(frame == cursorPos && cursorTick < 5)
                {
                    // Show a blank
                    currentLabel = currentLabel + " ";
                }
                else
                    currentLabel = currentLabel + charset[initials[bossY + frame]];
            }

            // Now we have the Name to write with cursor
            screenGraphics.setFont(titleFont);

            // Shadow
            screenGraphics.setColor(0x000000); // black shadow!
            screenGraphics.drawString(currentLabel , posX+1, posY+1, Graphics.TOP | Graphics.LEFT);

            // Text
            screenGraphics.setColor(0xccaf76);
            screenGraphics.drawString(currentLabel, posX, posY, Graphics.TOP | Graphics.LEFT);

            // Also resets the clip to the full screen, undoing the clip set to the name box.
            drawSoftKeys(true, false, "Yes", "");

            // Confirming only leaves the edit state; the scores are not written to the record
            // store here.
            if(actionCode == 2 || actionPending)
            {
                screenStep = 0;
                newHighScore = false;
            }
        } // end state 2
    } // end drawHighScores

    // Save the reached level and the HighScores
    private void saveScores(byte level)
    {
        try
        {
            // true creates the store when it does not exist.
            recordStore = RecordStore.openRecordStore("astralmobile", true);

            // The reached-level byte must be written before the buffer is reused for the scores
            // below.
            recordBuffer[0] = level;
            // setRecord throws for a record ID that does not exist yet; the catch then skips
            // everything after it.
            recordStore.setRecord(levelRecordId, recordBuffer, 0, 1);

            // Now write the High Score Data.
            // Write the Names
            recordStore.setRecord(nameRecordId, this.initials, 0, this.initials.length);

            // Write the scores
            byteIndex = 0;
            // Each score is stored big-endian in 4 bytes; 55000 becomes 0x00, 0x00, 0xD6, 0xD8.
            for(loopIndex = 0; loopIndex < 5 /* just 5 scores */; loopIndex++)
            {
                storedScore = highScoreValues[loopIndex];
                recordBuffer[byteIndex] =   (byte)(storedScore >>> 24 );
                recordBuffer[byteIndex + 1] = (byte)(storedScore >> 16 );
                recordBuffer[byteIndex + 2] = (byte)(storedScore >> 8 );
                recordBuffer[byteIndex + 3] = (byte)storedScore;
                byteIndex += 4;
            }

            // 5 scores of 4 bytes each.
            recordStore.setRecord(scoreRecordId, recordBuffer, 0, 20);

            // Close the score file
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
            // the highScores are not saved, and the store is closed again
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception closeException) {}
        }
    }

   /* Try to load the given background */
   private void loadBackground(String fileName)
   {
       // Dropping the reference before collecting lets the old image's memory be reused for the
       // new one.
       if(background != null)
           background = null;

       // Give at least stored memory back to the pool
       gcAndPause();
       
       try
       {
           // When loading fails, background stays null.
           background = Image.createImage(fileName);
       }
       catch (Exception exc)
       {
       }
   }

   /**
    * Collects garbage, then yields and sleeps 200 ms so the collector gets time to run.
    */
   private void gcAndPause()
   {
       System.gc(); // collect memory if available
       Thread.yield();
       try
       {
            Thread.currentThread();
            Thread.sleep(200);
       }
       catch(Exception e) {}
   }
  
   /**
    * Left label anchored bottom-left, right label bottom-right.
    */
   private void drawSoftKeys(boolean lSoftKey, boolean rSoftKey, String lSoftKeyName, String rSoftKeyName)
   {
        // A clip left by the caller would otherwise hide the labels.
        screenGraphics.setClip(0,0,screenWidth, screenHeight);
        screenGraphics.setFont(boldFont);
        screenGraphics.setColor(0xffffff);

        if(lSoftKey)
        {
            posX = 0;
            posY = screenHeight;
            screenGraphics.drawString(lSoftKeyName,  posX, posY, Graphics.BOTTOM | Graphics.LEFT);
        }

        if(rSoftKey)
        {
            posX = screenWidth;
            posY = screenHeight;
            screenGraphics.drawString(rSoftKeyName,  posX, posY, Graphics.BOTTOM | Graphics.RIGHT);
        }
   }


    /** Spawns a bonus item at the given position, or moves the active ones and checks them against the player */
    private void spawnOrUpdateBonus(boolean spawnNew, short x, short y)
    {
        // true spawns one bonus at x, y; false updates every active bonus.
        if (spawnNew)
        {
            // pick a random bonus type
            randomPick = Math.abs(random.nextInt()) % bonusPool.length;

            // Weighted by repeats in bonusPool: type 0 is 3/13, 1 is 4/13, 2 is 2/13, 3 and 4
            // are 1/13 each, 5 is 2/13.
            cellValue = bonusPool[randomPick];
            // May the bonus be placed
            blocked = true;

            // blocked == true means the item may be placed; each rule below can forbid it.
            if(cellValue == 5 && hasBlueWeapon == 0)
                blocked = false;
            if(cellValue == 2 && hasBlaster == 0)
                blocked = false;

            if(cellValue == 4 && sprites[extraLifeTaken] == 1)
                blocked = false;
            
            if(cellValue == 3 && sprites[bombBonusTaken] == 1)
                blocked = false;

            if(cellValue == 5 && sprites[extraShotTaken] == 1)
                blocked = false;
            if(cellValue == 5 && extraShotUnlocked == 1)
                blocked = false;

            // A type may only appear from the level in bonusMinLevels onwards.
            if(currentLevel < bonusMinLevels[cellValue])
                blocked = false;

            if(cellValue == 3 && currentLevel == 5)
                blocked = false;

            // Types 3 and 4 need the counter at killCount to reach 3 first.
            if((cellValue == 3 || cellValue == 4) && sprites[killCount] < 3 )
                blocked = false;
            
            // Types flagged in singleBonusFlags may exist only once, tracked by the marker at
            // activeBonuses + type.
            if(singleBonusFlags[cellValue] == 1 && sprites[activeBonuses + cellValue] == 1)
                blocked = false;

            // A forbidden type becomes type 1 when randomBit is nonzero; when it is 0 nothing spawns.
            if(!blocked && randomBit != 0)
            {
                cellValue = 1;
                blocked = true;
            }

            if(blocked)
            {
                // Place the bonus
                foundSlot = findFreeSlot(58, 64);
                // When no slot in 58..64 is free, the bonus is dropped and its type is not marked.
                if(foundSlot != -1) // Could be placed
                {
                    sprites[freeSlotBase + 28] = (short)cellValue; // Type
                    // Any nonzero value marks the slot active; the update loop skips 0.
                    sprites[freeSlotBase + 3] = -1;
                    sprites[freeSlotBase + 0] = (short)x;
                    sprites[freeSlotBase + 1] = (short)y;

                    // Mark this type as active
                    sprites[activeBonuses + cellValue] = 1;
                }
            }
        }
        else
        {
            // Bonus slots are 58..64 inclusive.
            for (int slot = 58; slot <= 64; slot++)
            {
                // Prepare
                slotBase = slot << 5;

                // Do something if sprite is active
                objectType = sprites[slotBase + 3];

                if(objectType == 0) continue;
                else
                {
                    tableBase = sprites[slotBase + 28/* Type */];
                    
                    // Offset 10 is the state: 0 sets up the item once, 1 runs it every later call.
                    switch (sprites[slotBase+10]) {
                        case 0: // init
                            sprites[slotBase + 1] -= 2; // go up
                            sprites[slotBase + 2] = frameStart[tableBase]; // fill the startframe
                            sprites[slotBase+ 10] = 1; // set as inited
                            break;

                        case 1: // animate
                            // Start and end frames are equal, so the frame always wraps straight
                            // back.
                            sprites[slotBase + 2] += animStep;
                            if (sprites[slotBase + 2] > frameEnd[tableBase]) {
                                sprites[slotBase + 2] = frameStart[tableBase];
                            }

                            // Wobble every second step
                            if(sprites[slotBase + 31] == 1)
                            {
                                sprites[slotBase + 31] = 0;

                                sprites[slotBase + 6]++;
                                // The wobble index cycles 0..7 and y moves every second call, so a
                                // full cycle takes 16 calls.
                                if(sprites[slotBase + 6] > wobbleDeltas.length-1)
                                    sprites[slotBase + 6] = 0;

                                sprites[slotBase + 1] += wobbleDeltas[sprites[slotBase + 6/* index */]];
                            }
                            else
                                sprites[slotBase + 31]++;

                            // Check Collision with the player
                            foundSlot = findOverlap(slot, 49, 49);

                            // The slot is cleared on contact even when the player has no life
                            // left, so the bonus is lost.
                            if(foundSlot != 0)
                            {
                                // Player still alive: collect the bonus
                                if(sprites[playerSlot + 5] > 0)
                                {
                                    cellValue = 24;

                                    if(tableBase == 0)
                                        sprites[playerSlot + 5] += 50;
                                    else if(tableBase == 1)
                                        addScore((short)100);
                                    else if(tableBase == 2)
                                    {
                                        int jse = 8;
                                        // At level 9, if that equals maxLevel, this gives 8 + 2 +
                                        // 5 = 15 ammo.
                                        ammo += jse + currentLevel/4;
                                        if(currentLevel == maxLevel)
                                        {
                                            ammo += 5;
                                        }
                                    }
                                    else if(tableBase == 3)
                                    {
                                        sprites[bombBonusTaken] = 1; // on
                                        triggerBomb();  	// and bomb!
                                    }
                                    else if(tableBase == 4)
                                    {
                                        sprites[playerSlot + 8] += 1;
                                        sprites[extraLifeTaken] = 1;
                                        sprites[extraLifeBlink] = 1;

                                        cellValue = 5;
                                    }
                                    else if(tableBase == 5)
                                    {
                                        hasBlueWeapon = 2;
                                        extraShotUnlocked = 1;
                                        mana+=5;
                                        sprites[extraShotTaken] = 1;
                                    }

                                    // Clearing the marker lets this type spawn again.
                                    sprites[activeBonuses + tableBase] = 0;
                                }

                                // Destroy the sprite
                                clearSlot(slot);
                            }

                            // Remove the bonus after its lifetime
                            if (sprites[slotBase + 8] == 0) {

                                // Only items whose offset 8 is 0 expire; they are removed on
                                // exactly the 1100th call.
                                sprites[slotBase + 11]++;
                                if(sprites[slotBase + 11]  == 1100)
                                {
                                    sprites[activeBonuses + tableBase] = 0;

                                    clearSlot(slot);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** trigger the bomb : destroy all enemies near the player */
    private void triggerBomb() {
        // Slots 30..47 inclusive: the fake crystals and the enemies.
        for (int slot = 30; slot <= 47; slot++) {
            otherBase = slot << 5;

            if(sprites[otherBase+3] != 0)
            {
                posX = sprites[otherBase + 0];
                posY = sprites[otherBase + 1];

                // playerX and playerY must already hold the player's position.
                deltaX = Math.abs(posX - playerX);
                deltaY = Math.abs(posY - playerY);

                // In range
                if(deltaX < 70 * 2 && deltaY < 100 * 2)
                {
                    sprites[otherBase+27] = 49; // Animation
                    // Life far below zero so that the enemy dies.
                    sprites[otherBase+5] = -999; // Very low life !!

                    // explode
                    sprites[otherBase+28] = 1;
                }
            }
        }

        addScore(bombScore);  // Increase score
        sprites[flashPending] = 1;
    }

    /** Advance the flipbook animations of the level sprites */
    private void advanceAnimations() {
        // Runs only when animStep is 1.
        if(animStep == 1)
        {
            for(loopIndex = 4; loopIndex <= 12; loopIndex++)
            {
                slotBase = loopIndex << 5;

                // Do something if sprite is active
                if(sprites[slotBase+3] != 0)
                {
                    objectType = sprites[slotBase+3];

                    // Offset 3 selects a typeTable row; it must be below 22 to stay inside the
                    // table.
                    tableBase = objectType << 5;

                    if(sprites[slotBase+10] == 0) // Init
                    {
                        // Init Flipbook
                        sprites[slotBase + 10] = 1;
                        // Row fields: 0 first frame, 1 last frame, 2 frame delay, 3 and 4 a
                        // position offset added only once here.
                        sprites[slotBase + 2] = typeTable[tableBase]; // fill the startframe
                        sprites[slotBase + 0] += typeTable[tableBase+3];
                        sprites[slotBase + 1] += typeTable[tableBase+4];
                    }
                    else if(sprites[slotBase+7]  == 0) // Ready for new Step?
                    {
                        // A frame lasts delay + 1 calls; a delay of 2 shows each frame for 3
                        // calls.
                        sprites[slotBase + 7] = typeTable[tableBase+2];

                        sprites[slotBase + 2] += 1; // next frame
                        if(sprites[slotBase + 2] > typeTable[tableBase + 1])
                        {
                            sprites[slotBase + 2] = typeTable[tableBase]; // back to the startframe
                        }
                    }
                    else
                        sprites[slotBase + 7]--; // next
                }
            }
        }
    }
 
    /** Play Midi Sound from file. volume is not read: the level is always 50. */
        private void playMusic(String fileName, int volume)
         {
            // Plays only while sound is on (soundOn == 1); the previous player is stopped
            // first.
            if (soundOn == 1) {
                stopMusic();

            	try {
                    player = Manager.createPlayer(this.getClass().getResourceAsStream(fileName) , "audio/midi");
                    player.realize();
                    player.prefetch();
                    // The file plays 9 times.
                    player.setLoopCount(9);
                    
                    volumeControl = (VolumeControl)player.getControl("VolumeControl");

                    if (volumeControl != null) {
                        // VolumeControl levels range from 0 to 100.
                        volumeControl.setLevel(50);
                    }

                    // Resumes from where stopMusic paused.
                    if (resumeMusic) {
                        player.setMediaTime(musicPosition);
                    }

                    player.start();
                    // If any step fails, the exception is swallowed and musicPlaying stays false.
                    musicPlaying = true;
            	} catch (Exception e)		{
                    // A player that failed to start is let go.
                    if (player != null)
                        player.close();
                }
           }
        }

        /* stop music playing from playMusic() */
        public final void stopMusic() {

            // Does nothing unless sound is on and music is playing.
            if ((soundOn == 1) && (musicPlaying == true)) {

                try {
                    // The position is saved before stop, deallocate and close free the player.
                    musicPosition = player.getMediaTime();
                    player.stop();
                    player.deallocate();
                    player.close();

                    musicPlaying = false;
                    resumeMusic = true;
                }
                catch(MediaException e) {}

                 try
                 {
                    Thread.sleep(50);
                 }
                 catch(Exception e) {}
            }
         }

    /** Draw the String over several lines, waiting for a key press when the page is full */
    private int drawWrappedText(int textIndex, int currentLeftMargin, int currentTopMargin, int leftMargin, int rightMargin, boolean autoNewPage, int currentFontColor, boolean centered, boolean drawBackground, boolean overlay,
            boolean keepFirstScreen)
    {
        // When either flag is set, the screen is not cleared first.
        if(!keepFirstScreen && !overlay)
        {
            clearBackground(0x241000);
            if(drawBackground)
            {
                screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        int pos = 0;
        boolean endOfText = false;

        int maxMargin = screenWidth-rightMargin;
        // The top of every new page.
        int initialMargin = 3 + boldHeight;
        // Lowest line position that still leaves room for the soft key label.
        int leadIn = screenHeight - boldHeight - 5;

        // The line to print
        lineText = "";

        // The current word
        currentLabel = "";
        int lineIndex = 0;
        // The message must contain '^', or charAt reads past its end.
        while(!endOfText)
        {
            blocked = false;

            char currentChar = messages[textIndex].charAt(pos + lineIndex);
            charText = "" + currentChar;

            // '^' and '#' are markers and never printed.
            if(!charText.equals("^") && !charText.equals("#"))
            {
                currentLabel = currentLabel + currentChar;  // Append the char
            }

            lineIndex++;

            textWidth = textFont.stringWidth(currentLabel);
            // Characters collect into the word until a space, a marker, or a width two 'M'
            // characters short of the margin, which splits a long word.
            if(!charText.equals(" ") && !charText.equals("^") && !charText.equals("#") && leftMargin + textWidth < maxMargin - textFont.stringWidth("MM")/*add 2 more chars*/
                   )
                continue; // Run once more, the word is not complete yet

            // '^' ends the text
            if(charText.equals("^"))
            {
                blocked = true;
                endOfText = true;
            }
            // '#' starts a new line
            if(charText.equals("#"))
            {
                blocked = true;
            }

            // Add the word to the line if it fits
            textWidth = textFont.stringWidth(lineText + currentLabel); 
            
            // When the word does not fit, the line is flushed and the word starts the next line.
            if(currentLeftMargin + textWidth < maxMargin)
            {
                lineText = lineText + currentLabel;
                currentLabel = "";   // the word is on this line, so none is pending
            }
            else
            {
                // try next line
                blocked = true;
                // A word that ends the text is drawn on its own line: the end marker is read again.
                if(endOfText)
                {
                    endOfText = false;
                    lineIndex--;
                }
            }
            if(blocked)
            {
                screenGraphics.setFont(textFont);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);

                if(centered)
                {
                    screenGraphics.setColor(0x000000); // black shadow!
                    screenGraphics.drawString(lineText, ( screenWidth >> 1 ) + 1, currentTopMargin+1, Graphics.TOP | Graphics.HCENTER);

                    screenGraphics.setColor(currentFontColor);
                    screenGraphics.drawString(lineText, ( screenWidth >> 1 ), currentTopMargin, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    screenGraphics.setColor(0x000000); // black shadow!
                    screenGraphics.drawString(lineText, currentLeftMargin+1, currentTopMargin+1, Graphics.TOP | Graphics.LEFT);

                    screenGraphics.setColor(currentFontColor);
                    screenGraphics.drawString(lineText, currentLeftMargin, currentTopMargin, Graphics.TOP | Graphics.LEFT);
                }

                lineText = currentLabel;   // Our next line starts with the pending word.
                currentTopMargin += boldHeight; // Jump to the next line
                
                // Draw it
                redrawScreen();

                // Blocks the calling thread until actionCode becomes 2.
                if(autoNewPage && !endOfText && currentTopMargin + boldHeight > leadIn) // would our font overflow with one more line?
                {
                    drawSoftKeys(true, false, "Next", "");
                    redrawScreen();
                    // Wait for the key to show the next page
                    while(actionCode != 2)
                    {
                        // Input is polled here because this loop holds the thread.
                        pollInput();
                        Thread.yield();
                    }

                    if(!overlay)
                    {
                        clearBackground(0x241000);
                        if(drawBackground)
                        {
                            screenGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // The new page starts at the top margin.
                    currentTopMargin = initialMargin;
                }

                // Only the first line uses the caller's start column.
                currentLeftMargin = leftMargin;
            }

            // Continue after the processed word
            pos += lineIndex;
            lineIndex = 0;
            currentLabel = "";
        }

        // y of the next free line, for text that follows.
        return (currentTopMargin + boldHeight);    // The next free line
    }
}
