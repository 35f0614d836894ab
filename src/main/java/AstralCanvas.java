import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas: screen setup, game texts and key input.
 */
final class AstralCanvas extends GameCanvas
implements Runnable {
    private volatile Thread gameThread;
    private static String basePath = "";
    private static byte mode = 1;
    private static byte difficulty2 = 4;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private AstralMobile midlet;
    private static int globalCounter;
    private static byte gameState = 0;
    private String[] messages = new String[45];
    private String[] messages2 = new String[12];
    private boolean firePressed;
    private byte fireKeyState;
    private byte pauseTicks = 0;
    private int buttonStates;
    private int releasedKey;
    private int pressedKey;
    private int prevPressedKey;
    private int keyCode;
    private int gameAction;
    private static boolean fire;
    /** 1 = up, 2 = right, 3 = down, 4 = left */
    private static byte direction;
    private Font textFont;
    private Font titleFont;
    private Font largeFont;
    private Font labelFont;
    private Font boldFont;
    private int lineSpacing;
    private int largeHeight;
    private int titleHeight;
    private int labelHeight;
    private int boldHeight;
    private static int upKey;
    private static int downKey;
    private static int leftKey;
    private static int rightKey;
    private static int fireKey;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private boolean resetCommandOnRelease = false;
    private int absGameAction;
    private short[] toitplusX = new short[objectRows * objectColumns];
    private short[] animRng = new short[animRows * animColumns];
    private boolean musicMuted = false;

    AstralCanvas(AstralMobile midlet) {
        // Passing false keeps keyPressed and keyReleased calls coming, which the fire and soft key
        // handling relies on.
        super(false);
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.screenGraphics = this.getGraphics();
        // Screen width is read only here. Exactly 240 selects the /240/ assets with difficulty2 4;
        // any other width, including 320, selects /320/ and 13. These statics are overwritten each
        // time a canvas is built.
        if (this.getWidth() == 240) {
            difficulty2 = 4;
            basePath = "/240/";
        } else {
            difficulty2 = 13;
            basePath = "/320/";
        }
        mode = 1;

        /* absolute key codes of the directional, fire and soft keys */
        upKey = 1;
        downKey = 2;
        leftKey = 3;
        rightKey = 4;
        fireKey = 5;
        leftSoftKey = 6;
        rightSoftKey = 7;

        // Face 64 is proportional; style 1 is bold and 0 is plain; size 16 is small and 0 is
        // medium.
        this.titleFont = Font.getFont(64, 1, 0);
        this.largeFont = Font.getFont(64, 0, 16);
        this.textFont = Font.getFont(64, 0, 16);
        this.labelFont = Font.getFont(64, 0, 0);
        this.boldFont = Font.getFont(64, 1, 16);

        this.titleHeight = this.titleFont.getHeight();
        this.lineSpacing = this.textFont.getHeight();
        this.largeHeight = this.largeFont.getHeight();
        this.labelHeight = this.labelFont.getHeight();
        this.boldHeight = this.boldFont.getHeight();

        // Entries are filled in blocks of ten from index 10 to 49. Indices 0 to 9, and any beyond
        // 49, keep the default 0.
        this.toitplusX[10] = 72;
        this.toitplusX[11] = 72;
        this.toitplusX[12] = 71;
        this.toitplusX[13] = 71;
        this.toitplusX[14] = 1;
        this.toitplusX[15] = 9;
        this.toitplusX[16] = 20;
        this.toitplusX[17] = 0;
        this.toitplusX[18] = 13;
        this.toitplusX[19] = 1;
        this.toitplusX[20] = 85;
        this.toitplusX[21] = 85;
        this.toitplusX[22] = 85;
        this.toitplusX[23] = 85;
        this.toitplusX[24] = 1;
        this.toitplusX[25] = 10;
        this.toitplusX[26] = 40;
        this.toitplusX[27] = 3;
        this.toitplusX[28] = 0;
        this.toitplusX[29] = 1;
        this.toitplusX[30] = 126;
        this.toitplusX[31] = 128;
        this.toitplusX[32] = 126;
        this.toitplusX[33] = 128;
        this.toitplusX[34] = 1;
        this.toitplusX[35] = 8;
        this.toitplusX[36] = 25;
        this.toitplusX[37] = 0;
        this.toitplusX[38] = 12;
        this.toitplusX[39] = 1;
        this.toitplusX[40] = 213;
        this.toitplusX[41] = 213;
        this.toitplusX[42] = 213;
        this.toitplusX[43] = 213;
        this.toitplusX[44] = 1;
        this.toitplusX[45] = 10;
        this.toitplusX[46] = 70;
        this.toitplusX[47] = 0;
        this.toitplusX[48] = 12;
        this.toitplusX[49] = 1;
        // Only indices 4 to 11 are set; the rest keep the default 0.
        this.animRng[4] = 65;
        this.animRng[5] = 70;
        this.animRng[6] = 1;
        this.animRng[7] = 3;
        this.animRng[8] = 80;
        this.animRng[9] = 84;
        this.animRng[10] = 1;
        this.animRng[11] = 70;
        // messages[0] is assembled from several literals appended in order. Every text ends with
        // '^' and many use '#' inside; keep both markers when changing the wording.
        this.messages[0] = "After passing the Khitu mountains and crossing the Yellow Sea, you will arrive at north to the less known continent. ";
        String[] texts = this.messages;
        texts[0] = String.valueOf(texts[0]) + "You really can\u2019t say much about this land. If you believe travelers and daredevils who manage to get there and return safely, ";
        texts = this.messages;
        texts[0] = String.valueOf(texts[0]) + "you'll know that this land is occupied by the wildest tribes fighting each other. You will also hear the ";
        texts = this.messages;
        texts[0] = String.valueOf(texts[0]) + "stories about cannibalism and sacrifices from men offered to their tin gods, about demons and creatures from caves, those stories are common. ";
        texts = this.messages;
        texts[0] = String.valueOf(texts[0]) + "Among this wildness and primitive land you will also find the land that may be so called by the man civilized - the Zamor. ";
        texts = this.messages;
        texts[0] = String.valueOf(texts[0]) + "It arose from the ruins of ancient Vandhili civilization. According to the legends the Vandhili kingdom was created a couple of thousands of years ago and slowly ";
        texts = this.messages;
        texts[0] = String.valueOf(texts[0]) + "became the center of harmony and human ideas. It is not clear what caused its annihilation. But something has remained from that time\u2026";
        texts = this.messages;
        texts[0] = String.valueOf(texts[0]) + "The Ahoro\u2019s statues. In Hebrew language it means - without the face. Thousand of them, identical, spread all over the world. ";
        texts = this.messages;
        texts[0] = String.valueOf(texts[0]) + "Recently in Zamor something strange is happening. The story form Magoon is going over again\u2026 - very few people dear to travel in those regions. ";
        texts = this.messages;
        texts[0] = String.valueOf(texts[0]) + "And even if he makes it back, he always backs with madness in his eyes and words continuously repeated on his lips - the word MOLASAR! ^";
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
        texts = this.messages;
        texts[9] = String.valueOf(texts[9]) + "THE SLOTS OF DESTINY #Here you should place all 6 Power Crystals. ##";
        texts = this.messages;
        texts[9] = String.valueOf(texts[9]) + "THE CART #It will safely transport the Power Crystal, without the risk of loosing it in case of meeting with the opponent. ##";
        texts = this.messages;
        texts[9] = String.valueOf(texts[9]) + "BLUE WEAPON #It's for shooting. Number of shoots is related to number of possessed mana (the magic energy). The magic energy is gained after placing the Power Crystal in the Slot of Destiny or after killing the opponent. Mana also adds some life energy to our character. ##";
        texts = this.messages;
        texts[9] = String.valueOf(texts[9]) + "PENTAKL BLASTER #It shots mini bomb with ignition delayed. It becomes active after specific time, or at the moment of touch. ^";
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
        this.messages2[0] = "GAME OVER";
        this.messages2[1] = "Try to find extra live";
        this.messages2[2] = "The way unlocked";
        this.messages2[3] = " Crystals left to find";
        this.messages2[4] = "1 Crystal left to find";
        this.messages2[5] = "The warrior is free";
        this.messages2[6] = "Extra live for points";
        this.messages2[7] = "Go to exit!";
        this.messages2[8] = "Find exit - hurry up!";
        this.messages2[10] = "Skull Death is active[*]";
        this.messages2[11] = null;
    }

    protected final void showNotify() {
        // A thread is created only when none is held. hideNotify clears the reference, so the next
        // show builds a new one.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
        }
        this.gameThread.start();
        // No music starts in game state 6 or while muted.
        if (gameState != 6 && !this.musicMuted) {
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
     * Runs once per poll and rebuilds direction and fire from scratch. Both are reset first so
     * nothing carries over from the previous poll.
     */
    private void pollInput() {
        direction = 0;
        fire = false;
        // Mode 5 takes directions from the last key event instead of polled key states. Any
        // release sets gameAction back to 0, so a direction lasts only while its key is down.
        if (mode != 5) {
            this.buttonStates = this.getKeyStates();
            // Bits follow the GameCanvas key states: 2 UP, 64 DOWN, 32 RIGHT, 4 LEFT, 256 FIRE.
            // Only one direction is kept, tested in the order up, down, right, left, so holding up
            // and right gives up.
            if ((this.buttonStates & 2) != 0) {
                direction = (byte) 1;
            } else if ((this.buttonStates & 64) != 0) {
                direction = (byte) 3;
            } else if ((this.buttonStates & 32) != 0) {
                direction = (byte) 2;
            } else if ((this.buttonStates & 4) != 0) {
                direction = (byte) 4;
            }
            // Fire also counts while the fire key or the '5' key (code 53) is held, as recorded by
            // keyPressed. Releasing one of those two keys clears pressedKey and ends the hold.
            if ((this.buttonStates & 256) == 0 && this.pressedKey != fireKey && this.pressedKey != 53) {
                this.firePressed = false;
            } else {
                this.firePressed = true;
            }
        } else {
            // game actions: 1 = up, 6 = down, 5 = right, 2 = left
            this.absGameAction = Math.abs(this.gameAction);
            // Either the MIDP game action or the absolute key code set in the constructor selects
            // the direction.
            if (this.gameAction == 1 || this.absGameAction == upKey) {
                direction = (byte) 1;
            } else if (this.gameAction == 6 || this.absGameAction == downKey) {
                direction = (byte) 3;
            } else if (this.gameAction == 5 || this.absGameAction == rightKey) {
                direction = (byte) 2;
            } else if (this.gameAction == 2 || this.absGameAction == leftKey) {
                direction = (byte) 4;
            }
            if (this.pressedKey != fireKey && this.pressedKey != 53) {
                this.firePressed = false;
            } else {
                this.firePressed = true;
            }
        }
        // fire triggers only once per press
        switch(this.fireKeyState) {
            // State 0 waits for a press. The first poll that sees one sets fire and moves to state
            // 1, so fire is true for exactly one poll even while the key stays held.
            case 0: {
                if (!this.firePressed) break;
                fire = true;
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
        // In mode 6 the soft keys are read here from the press, not on release. The left soft key
        // gives keyCode 2 and the right one gives 1, followed by a cooldown of 6 polls.
        if (mode == 6) {
            if (this.pauseTicks == 0) {
                if (this.prevPressedKey == leftSoftKey) {
                    this.keyCode = 2;
                    this.pauseTicks = 6;
                    return;
                }
                if (this.prevPressedKey == rightSoftKey) {
                    this.keyCode = 1;
                    this.pauseTicks = 6;
                    return;
                }
            } else {
                // During the cooldown any key pressed is dropped, so soft keys give at most one
                // command per 7 polls. For example, pauseTicks counts 6 down to 0 over six polls,
                // and the seventh poll checks again.
                this.prevPressedKey = 0;
                this.pauseTicks--;
            }
        }
    }

    protected final void keyPressed(int n) {
        // Codes are kept as absolute values so negative device codes match the positive constants.
        // pollInput clears prevPressedKey during the mode 6 cooldown, so the copy in pressedKey is
        // the one that lasts.
        this.prevPressedKey = this.pressedKey = Math.abs(n);
        this.gameAction = this.getGameAction(n);
    }

    protected final void keyReleased(int n) {
        this.releasedKey = Math.abs(n);
        // Outside mode 6 the soft keys act on release: left gives keyCode 2 and right gives 1.
        if (mode != 6) {
            if (this.releasedKey == leftSoftKey) {
                this.keyCode = 2;
            }
            if (this.releasedKey == rightSoftKey) {
                this.keyCode = 1;
            }
        }
        // Key '0' (code 48) gives keyCode 2 in every mode.
        if (this.releasedKey == 48) {
            this.keyCode = 2;
        }
        // Releasing any other key leaves pressedKey unchanged.
        if (this.releasedKey == fireKey || this.releasedKey == 53) {
            this.pressedKey = 0;
        }
        this.gameAction = 0;
        // When set, this clears any keyCode assigned above in the same release and then disarms
        // itself.
        if (this.resetCommandOnRelease) {
            this.keyCode = 0;
            this.resetCommandOnRelease = false;
        }
    }

    public final void paint(Graphics graphics) { this.drawFrame(graphics); }

    /**
     * Any pending keyCode is cleared before drawing, so a command not consumed before a redraw is
     * lost.
     */
    private void redrawScreen() {
        this.keyCode = 0;
        this.drawFrame(this.screenGraphics);
        this.flushGraphics();
    }

    private void drawFrame(Graphics graphics) {
        this.getWidth();
        this.getHeight();
        this.flushGraphics();
    }
}
