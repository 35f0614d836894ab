import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas runs its own frame loop on a thread. The shared state is mostly in static fields, so
 * it stays the same across instances.
 */
final class AstralCanvas extends GameCanvas implements Runnable {
    private volatile Thread gameThread;
    private static String basePath = "";
    private static byte difficulty2 = 4;
    /**
     * The two tables are parallel and are both indexed by difficulty2, so they must keep the same
     * length. Index 4 gives a 240 by 320 screen.
     */
    private short[] screenWidths = {176, 176, 128, 128, 240, 132, 130, 176, 208, 176, 240, 176, 128, 320, 220, 128, 128, 240};
    private short[] heights = {220, 208, 160, 128, 320, 176, 130, 204, 320, 205, 300, 196, 220, 240, 176, 116, 148, 297};
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private Graphics bufferGraphics2;
    private InputStream resourceStream = null;
    private AstralMobile midlet;
    private Random random = new Random();
    private RecordStore recordStore;
    private Image spriteSheet = null;
    private static Image background;
    private static Image backdrop = null;
    private Image buffer;
    private Image fontImage;
    private static int screenWidth;
    private static int screenHeight;
    private static int bonus;
    private static int delay;
    private int cameraX2;
    private int cameraY2;
    private int boardWidth;
    private int mapWidth;
    private int cursorX;
    private int offsetY2;
    private int areaWidth;
    private int bufferHeight;
    private static byte direction = 0;
    private static byte facing = 0;
    private static byte jumpState;
    private static byte animFrame;
    private static int flag;
    private static int lastSpawnTick;
    private static int clockTicks;
    private static int counter;
    private static byte heldKey;
    private static byte levelCount;
    private static byte difficulty3;
    private int hitX;
    private int actionCode;
    private boolean initialized = false;
    private long frameTime;
    private long elapsedTime;
    private boolean active = true;
    private Font labelFont;
    private Font titleFont;
    private int lineSpacing;
    private int boxX;
    private int configRecordId = 1;
    private int nameRecordId = 2;
    private int namesRecordId = 3;
    private int byteIndex;
    private int currentScore;
    private boolean keyHeld = false;
    private int drawX2;
    private int drawY;
    private int cellValue;
    private int distY2;
    private int clipHeight;
    private int frame;
    private int loopIndex;
    private int textWidth;
    private int columnIndex;
    private int animStep;
    private short[] sprites = new short[spriteBase2 + 108];
    private short[] levelTable = new short[704];
    private short sentinelIndex = (short) (spriteBase2 + 88);
    private static short[] spriteOffsetX;
    private static short[] spriteOffsetY;
    private static byte[] spriteWidths;
    private static byte[] spriteHeights;
    private static byte[] spriteFlipFlags;
    private static byte[] anchorX;
    private static byte[] anchorY;
    private static short[] enemyHp;
    private static short[] enemySpeed;
    /**
     * The sprites array is split into entries of 32 shorts each, which is why the code below
     * addresses them as (index << 5) + 29. The value 1568 is 49 << 5, so this slot is the start of
     * entry 49.
     */
    private short playerSlot = 1568;
    private static byte menuIndex;
    private short animCounter;
    private String[] highScoreHeaders = {"HIGH SCORES", "Name", "Score", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
    private byte[] initials = {1, 25, 5, 12, 1, 22, 7, 7, 5, 4, 10, 0, 3, 3, 3, 3, 10, 11, 9, 0, 0};
    private int[] highScoreValues = {55000, 40100, 35510, 10000, 4000};
    private byte[] recordBuffer = new byte[30];
    private short[] labelX = new short[13];
    private short[] labelY = new short[13];
    private int pendingSound = 0;
    private static int energyValue;
    private static boolean exitRequested;

    /**
     * The first call performs one-time setup: layout, resource tables, images and saved scores.
     * Every call then runs the frame loop, dispatching on direction.
     */
    public final void run() {
        // A later run() on a new thread skips setup and goes straight to the frame loop.
        if (!initialized) {
            screenWidth = screenWidths[difficulty2];
            screenHeight = heights[difficulty2];
            cellValue = titleFont.charWidth('M');
            distY2 = boxX;
            drawX2 = screenWidth >> 1;
            drawY = screenHeight >> 1;
            // The title is centred on the screen. Its rows are placed at multiples of boxX above
            // and below the centre, and row -2 is left empty. Names start 5 'M' widths left of the
            // centre and scores start 1 'M' width right of it.
            labelX[0] = (short) (drawX2 - titleFont.stringWidth(highScoreHeaders[0]) / 2);
            labelY[0] = (short) (drawY - 4 * distY2);
            labelX[1] = (short) (drawX2 - 5 * cellValue);
            labelY[1] = (short) (drawY - 3 * distY2);
            labelX[2] = (short) (drawX2 + 1 * cellValue);
            labelY[2] = (short) (drawY - 3 * distY2);
            labelX[3] = (short) (drawX2 - 5 * cellValue);
            labelY[3] = (short) (drawY - 1 * distY2);
            labelX[4] = (short) (drawX2 + 1 * cellValue);
            labelY[4] = (short) (drawY - 1 * distY2);
            labelX[5] = (short) (drawX2 - 5 * cellValue);
            labelY[5] = (short) (drawY + 0 * distY2);
            labelX[6] = (short) (drawX2 + 1 * cellValue);
            labelY[6] = (short) (drawY + 0 * distY2);
            labelX[7] = (short) (drawX2 - 5 * cellValue);
            labelY[7] = (short) (drawY + 1 * distY2);
            labelX[8] = (short) (drawX2 + 1 * cellValue);
            labelY[8] = (short) (drawY + 1 * distY2);
            labelX[9] = (short) (drawX2 - 5 * cellValue);
            labelY[9] = (short) (drawY + 2 * distY2);
            labelX[10] = (short) (drawX2 + 1 * cellValue);
            labelY[10] = (short) (drawY + 2 * distY2);
            labelX[11] = (short) (drawX2 - 5 * cellValue);
            labelY[11] = (short) (drawY + 3 * distY2);
            labelX[12] = (short) (drawX2 + 1 * cellValue);
            labelY[12] = (short) (drawY + 3 * distY2);
            bonus = screenWidth / 20;
            // Worked numbers: a height of 320 gives 16, then 15, then the cap of 12, so mapWidth
            // is 240. A height of 176 is forced to 8, giving 160. A height of 128 gives 6, which
            // is not decremented, so mapWidth becomes 128 - 16 = 112.
            if ((delay = screenHeight / 20) > 6) {
                delay--;
            }
            if (screenHeight == 176) {
                delay = 8;
            }
            if (delay > 12) {
                delay = 12;
            }
            if (delay == 6) {
                mapWidth = offsetY2 = screenHeight - 16;
            } else {
                mapWidth = offsetY2 = delay * 20;
            }
            if (bonus > 15) {
                bonus = 15;
            }
            // The board width is always a multiple of 20 and at most 300. A width of 240 gives
            // bonus 12, a board width of 240, and a cameraX2 of 0.
            boardWidth = bonus * 20;
            areaWidth = screenWidth;
            // This centres the board horizontally on the screen.
            cameraX2 = (screenWidth - boardWidth) >> 1;
            cursorX = 0;
            cameraY2 = 0;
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
                    levelTable[columnIndex] = levelStream.readShort();
                    columnIndex++;
                }
                resourceStream.close();
                resourceStream = null;
                gcAndPause();
            } catch (Exception ex) {
            }
            try {
                fontImage = Image.createImage(new StringBuffer().append(basePath).append("p.png").toString());
            } catch (Exception ex) {
            }
            this.buffer = Image.createImage(areaWidth, bufferHeight);
            bufferGraphics = this.buffer.getGraphics();
            bufferGraphics.drawImage(fontImage, 0, 0, 20);
            fontImage = null;
            // The p.png image is dropped and collected before the fontImage field is reused for
            // the 25x16 image below.
            gcAndPause();
            fontImage = Image.createImage(25, 16);
            bufferGraphics2 = fontImage.getGraphics();
            bufferGraphics2.setClip(0, 0, 25, 16);
            // This copies the 25x16 strip of the buffer starting at x = 106 into the new small
            // image.
            bufferGraphics2.drawImage(this.buffer, -106, 0, 20);
            drawX2 = enemyHp[6];
            drawY = enemySpeed[6];
            frame = 160;
            // The clip is set to the frame's size at the target point, and the whole sheet is then
            // shifted by the frame's sheet offset. Only frame 160 of the sheet shows through the
            // clip.
            bufferGraphics.setClip(drawX2, drawY, spriteWidths[frame], spriteHeights[frame]);
            drawX2 -= spriteOffsetX[frame];
            drawY -= spriteOffsetY[frame];
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            bufferGraphics.drawImage(spriteSheet, drawX2, drawY, 20);
            if (difficulty2 == 4) {
                try {
                    backdrop = Image.createImage(new StringBuffer().append(basePath).append("bd.png").toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            heldKey = 1;
            levelCount = 1;
            try {
                recordStore = RecordStore.openRecordStore("astralmobile", true);
            } catch (RecordStoreException ex) {
            }
            try {
                // An empty store gets three records in a fixed order: the one-byte config record,
                // the initials, and the 20-byte score table.
                if (recordStore.getNumRecords() == 0) {
                    recordBuffer[0] = heldKey;
                    configRecordId = recordStore.addRecord(recordBuffer, 0, 1);
                    nameRecordId = recordStore.addRecord(initials, 0, initials.length);
                    byteIndex = 0;
                    loopIndex = 0;
                    // five big-endian ints
                    while (loopIndex < 5) {
                        // For example, 55000 is 0x0000D6D8, which is stored as 0x00, 0x00, 0xD6,
                        // 0xD8.
                        currentScore = highScoreValues[loopIndex];
                        recordBuffer[byteIndex] = (byte) (currentScore >>> 24);
                        recordBuffer[byteIndex + 1] = (byte) (currentScore >> 16);
                        recordBuffer[byteIndex + 2] = (byte) (currentScore >> 8);
                        recordBuffer[byteIndex + 3] = (byte) currentScore;
                        byteIndex += 4;
                        loopIndex++;
                    }
                    // Record 3 is exactly 20 bytes, four for each of the five scores. The config
                    // record before it is a single byte.
                    namesRecordId = recordStore.addRecord(recordBuffer, 0, 20);
                    recordStore.closeRecordStore();
                } else {
                    try {
                        // Later runs read the records by the default IDs 1, 2 and 3, not by the
                        // IDs returned on the first run. This only works because a new store gives
                        // out IDs 1, 2 and 3 to the three records in the order they are added
                        // above.
                        recordBuffer = recordStore.getRecord(configRecordId);
                        // The stored config byte is loaded into levelCount. The first run writes
                        // heldKey there, which is 1, the same as levelCount's default.
                        levelCount = recordBuffer[0];
                        initials = recordStore.getRecord(nameRecordId);
                        recordBuffer = recordStore.getRecord(namesRecordId);
                        byteIndex = 0;
                        loopIndex = 0;
                        while (loopIndex < 5) {
                            // Each byte is masked with 255 so a negative byte does not sign-extend
                            // over the higher bytes. This reverses the packing done on the first
                            // run.
                            currentScore = (recordBuffer[byteIndex] & 255) << 24 | (recordBuffer[byteIndex + 1] & 255) << 16 | (recordBuffer[byteIndex + 2] & 255) << 8 | (recordBuffer[byteIndex + 3] & 255);
                            highScoreValues[loopIndex] = currentScore;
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
            jumpState = 2;
            direction = 1;
            initialized = true;
        }
        if (direction == 6) {
            sprites[sentinelIndex] = 1;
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
                    elapsedTime = System.currentTimeMillis();
                    pollInput();
                    if (direction == 6) {
                        // clockTicks is always in 1..4. Even when nextInt returns
                        // Integer.MIN_VALUE, where Math.abs stays negative, the remainder mod 4 is
                        // 0. The flag is always 0 or 1.
                        clockTicks = (Math.abs(random.nextInt()) % 4) + 1;
                        lastSpawnTick = Math.abs(random.nextInt()) % 92;
                        flag = lastSpawnTick & 1;
                        updateSpawns();
                        if (facing == 3) {
                            // clear bit 1 in slot 29 of the player and of entries 21..23 and 32..47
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
                            updateCamera(1, levelTable[57] + 1, difficulty3, sprites[playerSlot], sprites[playerSlot + 1], false);
                            render();
                        }
                    } else if (direction != 0) {
                        if (direction == 1) {
                            AstralCanvas game = this;
                            // Intro steps: step 2 clears the screen, step 3 waits 16 frames and
                            // shows the logo, and step 4 waits 48 frames. Step 5 asks about sound,
                            // and step 6 waits for the answer. At 62 ms a frame, 16 frames is
                            // about 1 s and 48 frames is about 3 s.
                            if (jumpState != 0) {
                                if (jumpState == 1) {
                                    if (animFrame == 0) {
                                        animFrame = 1;
                                        game.loadBackground(new StringBuffer().append(basePath).append("bg.png").toString());
                                        game.screenGraphics.drawImage(background, 0, 0, 20);
                                        game.screenGraphics.setColor(13414262);
                                        game.drawWrappedText(29, screenWidth / 2, screenHeight / 2 - 4 * game.lineSpacing, 10, 10, true, 13414262, true, true, false, false);
                                        game.drawSoftKeys(true, false, "Next", "");
                                    } else if (animFrame == 1 && game.actionCode == 2) {
                                        jumpState = 0;
                                        direction = 2;
                                        game.midlet.displayAds();
                                    }
                                } else if (jumpState == 2) {
                                    game.clearBackground(2363392);
                                    game.animCounter = (short) 16;
                                    jumpState = 3;
                                } else if (jumpState == 3) {
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.clearBackground(2363392);
                                        game.loadBackground(new StringBuffer().append(basePath).append("akson.png").toString());
                                        // Widths above 132 all get 140 and 35, and narrower
                                        // screens get 90 and 22.
                                        if (screenWidth > 176) {
                                            game.textWidth = 140;
                                            game.clipHeight = 35;
                                        } else if (screenWidth > 132) {
                                            game.textWidth = 140;
                                            game.clipHeight = 35;
                                        } else {
                                            game.textWidth = 90;
                                            game.clipHeight = 22;
                                        }
                                        // This centres the loaded image on the screen using half
                                        // its width and height.
                                        game.drawX2 = screenWidth / 2 - (background.getWidth() >> 1);
                                        game.drawY = screenHeight / 2 - (background.getHeight() >> 1);
                                        game.screenGraphics.drawImage(background, game.drawX2, game.drawY, 20);
                                        jumpState = 4;
                                        game.animCounter = (short) 48;
                                    }
                                } else if (jumpState == 4) {
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        jumpState = 5;
                                    }
                                } else if (jumpState == 5) {
                                    game.clearScreen();
                                    game.screenGraphics.setFont(game.labelFont);
                                    game.screenGraphics.setColor(16777215);
                                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the prompt
                                    // is centred horizontally on the screen.
                                    game.screenGraphics.drawString("Do you want sound?", screenWidth >> 1, screenHeight >> 1, 17);
                                    game.drawSoftKeys(true, true, "Yes", "No");
                                    jumpState = 6;
                                } else if (jumpState == 6 && (game.actionCode == 1 || game.actionCode == 2)) {
                                    // actionCode 2, paired with the left "Yes" label, turns music
                                    // on. actionCode 1, paired with "No", leaves it off. Either
                                    // answer moves on to direction 2.
                                    if (game.actionCode == 2) {
                                        game.pendingSound = 1;
                                        game.keyHeld = false;
                                        game.playMusic("astralmobile.mid", 50);
                                    } else {
                                        game.pendingSound = 0;
                                    }
                                    game.clearScreen();
                                    jumpState = 0;
                                    direction = 2;
                                    game.midlet.displayAds();
                                }
                            }
                        } else if (direction == 2) {
                            updateScreen();
                        } else if (direction == 9) {
                            AstralCanvas game = this;
                            switch (animFrame) {
                                case 0:
                                    game.loadBackground(new StringBuffer().append(basePath).append("bg.png").toString());
                                    game.drawWrappedText(13, 10, screenHeight / 2, 10, 10, true, 13414262, true, true, false, false);
                                    animFrame++;
                                    game.animCounter = 80;
                                    break;
                                case 1:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.loadBackground(new StringBuffer().append(basePath).append("anim/i2.png").toString());
                                        game.screenGraphics.drawImage(background, 0, 0, 20);
                                        animFrame++;
                                        game.animCounter = 32;
                                    }
                                    break;
                                case 2:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.loadBackground(new StringBuffer().append(basePath).append("anim/o1.png").toString());
                                        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the
                                        // image's bottom-left corner sits on the bottom edge of
                                        // the screen.
                                        game.screenGraphics.drawImage(background, 0, screenHeight, 36);
                                        animFrame++;
                                        game.animCounter = 64;
                                    }
                                    break;
                                case 3:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.loadBackground(new StringBuffer().append(basePath).append("anim/o2.png").toString());
                                        game.clearScreen();
                                        game.screenGraphics.drawImage(background, 0, screenHeight, 36);
                                        animFrame++;
                                        game.animCounter = 32;
                                    }
                                    break;
                                case 4:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.drawWrappedText(14, 10, 10, 10, 10, false, 16777215, false, false, true, false);
                                        animFrame++;
                                        game.animCounter = 240;
                                    }
                                    break;
                                case 5:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.loadBackground(new StringBuffer().append(basePath).append("anim/o3.png").toString());
                                        game.screenGraphics.drawImage(background, 0, 0, 20);
                                        animFrame++;
                                        game.animCounter = 32;
                                    }
                                    break;
                                case 6:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.drawWrappedText(15, 10, 20, 10, 10, false, 16777215, false, false, true, false);
                                        animFrame++;
                                        game.animCounter = 128;
                                    }
                                    break;
                                case 7:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.clearScreen();
                                        game.loadBackground(new StringBuffer().append(basePath).append("anim/o4.png").toString());
                                        game.screenGraphics.drawImage(background, 0, screenHeight, 36);
                                        game.loadBackground(new StringBuffer().append(basePath).append("anim/o2.png").toString());
                                        game.screenGraphics.drawImage(background, 0, screenHeight, 36);
                                        game.drawWrappedText(16, 30, 40, 20, 20, false, 16777215, false, false, true, false);
                                        animFrame++;
                                        game.animCounter = 48;
                                    }
                                    break;
                                case 8:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.loadBackground(new StringBuffer().append(basePath).append("anim/o3.png").toString());
                                        game.screenGraphics.drawImage(background, 0, 0, 20);
                                        animFrame++;
                                        game.animCounter = 16;
                                    }
                                    break;
                                case 9:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.fillRegion(0, 0, screenWidth, screenHeight, 255, 255, 255);
                                        animFrame++;
                                        game.animCounter = 16;
                                    }
                                    break;
                                case 10:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        animFrame++;
                                        // 255 fits in the short counter and is the starting grey
                                        // level for the fade in the next step.
                                        game.animCounter = (short) 255;
                                    }
                                    break;
                                case 11:
                                    // fade from white to black
                                    game.animCounter = (short) (game.animCounter - 10);
                                    if (game.animCounter <= 0) {
                                        game.clearScreen();
                                        animFrame++;
                                        game.animCounter = 48;
                                    } else {
                                        game.fillRegion(0, 0, screenWidth, screenHeight, game.animCounter, game.animCounter, game.animCounter);
                                    }
                                    break;
                                case 12:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        game.loadBackground(new StringBuffer().append(basePath).append("bg.png").toString());
                                        game.drawWrappedText(17, 5, screenHeight / 2 - 15, 5, 5, true, 13414262, true, true, false, false);
                                        game.drawSoftKeys(false, true, "", "Next");
                                        animFrame++;
                                    }
                                    break;
                                case 13:
                                    // This step stays put until actionCode is 1, which matches the
                                    // only label shown, "Next" on the right.
                                    if (game.actionCode == 1) {
                                        game.clearScreen();
                                        animFrame++;
                                        game.animCounter = 48;
                                        break;
                                    }
                                    break;
                                case 14:
                                    game.animCounter--;
                                    if (game.animCounter == 0) {
                                        jumpState = 0;
                                        // The score must be strictly greater than the fifth entry
                                        // to reach high-score entry. A tie goes back to direction
                                        // 2.
                                        if (energyValue > game.highScoreValues[4]) {
                                            exitRequested = true;
                                            direction = 3;
                                            break;
                                        } else {
                                            direction = 2;
                                            game.midlet.displayAds();
                                            break;
                                        }
                                    }
                                    break;
                            }
                        } else if (direction == 3) {
                            if (exitRequested) {
                                drawHighScores(true);
                            } else {
                                drawHighScores(false);
                            }
                        } else if (direction == 10) {
                            drawWipe();
                        }
                    }
                    // animStep alternates between 0 and 1 on every frame that passes this point.
                    animStep = 1 - animStep;
                    redrawScreen();
                    frameTime = System.currentTimeMillis() - elapsedTime;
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


}
