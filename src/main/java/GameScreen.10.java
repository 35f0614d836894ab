import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas implements Runnable {
    private volatile Thread gameThread;
    private static String basePath = "";
    private static byte difficulty2 = 4;
    private Graphics screenGraphics;
    private AstralMobile midlet;
    private Image spriteSheet = null;
    private static Image background;
    private static int screenWidth;
    private static int screenHeight;
    private static byte direction = 0;
    private static byte jumpState;
    private static byte animFrame;
    private static int clockTicks;
    private static int counter;
    private static byte heldKey;
    private static byte levelCount;
    private String currentLabel;
    private String[] messages = new String[45];
    private int columnOffset;
    private int actionCode;
    private static boolean actionPending;
    private static byte dirCode;
    private Font labelFont;
    private Font textFont;
    private int labelHeight;
    private int boldHeight;
    private int boxHeight;
    private boolean keyHeld = false;
    private int drawX2;
    private int otherX;
    private int drawY;
    private int otherY;
    private int slotBase;
    private int clipHeight;
    private int frame;
    private int absAction;
    private int loopIndex;
    private int textWidth;
    private int foundSlot;
    private int bulletBase;
    private int columnIndex;
    private int distX;
    private int distY;
    private int animStep;
    private int playerX;
    private int playerY;
    private short clampStep;
    private short spriteBase2 = 2944;
    private short[] sprites = new short[spriteBase2 + 108];
    private static short[] spriteOffsetX;
    private static short[] spriteOffsetY;
    private static byte[] spriteWidths;
    private static byte[] spriteHeights;
    private static byte[] anchorX;
    private static byte[] anchorY;
    private short playerSlot = 1568;
    private String[] mainItems = {"Start", "Help & Control", "High scores", "Sound: on/off", "About", "Exit"};
    private int[] itemX = new int[6];
    private int[] itemY = new int[6];
    private String[] gameMenuItems = {"New Game", "Continue"};
    private String[] introItems = {"Show me intro", "Skip Intro"};
    private String[] pauseItems = {"Resume", "Exit"};
    private String[] soundItems = {"Sound: No", "Sound: Yes"};
    private static byte menuIndex;
    private byte blinkDelay2;
    private short[] eventIds = {266, 267, 268, 269, 266, 270, 268, 271};
    private short frameIndex;
    private short animCounter2;
    private short[] letterOrder = {0, 73, 272, 54, 161, 162, 154, 155, 158, 157, 156, 159};
    private int lastSound = 0;
    private boolean musicPlaying = false;
    private static short energy;

    private void spawnSprites(short xValue, short yValue, short count) {
        // A positive count queues that many copies of the point. Zero or a negative count runs one
        // update of slots 86 to 90 and the queue step instead.
        if (count > 0) {
            for (int spawn = 0; spawn <= count - 1; spawn++) {
                for (int k = 0; k <= 15; k++) {
                    // A queue entry is free only when both its x (offset 14) and y (offset 30) are
                    // zero, so a point at (0, 0) is stored as nothing. If all 16 entries are
                    // taken, the point is dropped.
                    if ((sprites[spriteBase2 + 14 + k] != 0) || (sprites[spriteBase2 + 30 + k] != 0)) {
                        continue;
                    } else {
                        sprites[spriteBase2 + 14 + k] = xValue;
                        sprites[spriteBase2 + 30 + k] = yValue;
                        break;
                    }
                }

            }
        } else {
            for (int slot = 86; slot <= 90; slot++) {
                // Each slot is 32 shorts, so slot 86 starts at 2752 and slot 90 ends at 2911,
                // below spriteBase2 (2944) where the queue lives.
                slotBase = slot << 5;

                if (sprites[slotBase + 3] == 0) {
                    continue;
                }
                drawX2 = (int) sprites[slotBase];
                drawY = (int) sprites[slotBase + 1];
                otherX = otherY = 0;

                // While the player's +5 value is zero or below, every active slot is forced to
                // state 3.
                if (sprites[playerSlot + 5] <= 0) {
                    sprites[slotBase + 10] = (short) 3;
                }
                // Slot states at +10: 0 sets +2 to 140 and falls through to 1 (waiting), 2 homes
                // on the player, 3 clears the slot. Any other value leaves the slot untouched.
                switch (sprites[slotBase + 10]) {
                case 0:
                    sprites[slotBase + 2] = (short) 140;
                    sprites[slotBase + 10] = (short) 1;
                case 1:
                    break;
                case 2:
                    sprites[slotBase + 2] += (short) animStep;

                    if (sprites[slotBase + 2] > 139) {
                        sprites[slotBase + 2] = (short) 140;
                    }
                    distX = Math.abs(playerX - drawX2);
                    // The target is 9 pixels above playerY; the same offset is used for the moves
                    // and the arrival test.
                    distY = Math.abs((playerY - 9) - drawY);
                    clampStep = (short) 12;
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
                    if (drawX2 > playerX) {
                        drawX2 -= otherX;
                    }
                    if (drawX2 < playerX) {
                        drawX2 += otherX;
                    }
                    if (drawY > (playerY - 9)) {
                        drawY -= otherY;
                    }
                    if (drawY < (playerY - 9)) {
                        drawY += otherY;
                    }

                    // Update the sprite position
                    sprites[slotBase] = (short) drawX2;
                    sprites[slotBase + 1] = (short) drawY;

                    // Stop once it hits something or reaches the target
                    foundSlot = findSpriteAt(slot, 49, 49);
                    // Touching another sprite or landing exactly on the target both count: energy
                    // +25 capped at 200, 10 points, and 5 added to the player's +5 value. The slot
                    // then goes to state 3 and is cleared on the next pass.
                    if ((foundSlot != 0) || ((playerX == drawX2) && ((playerY - 9) == drawY))) {
                        // Increase the energy level
                        if ((energy += (short) 25) > 200) {
                            energy = (short) 200;
                        }

                        // Add 10 points to the score
                        addScore((short) 10);

                        sprites[playerSlot + 5] += (short) 5;

                        // Mark the sprite as inactive
                        sprites[slotBase + 10] = (short) 3;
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
                    sprites[slotBase + 2] = (short) 140;
                }
                if (sprites[slotBase + 6] == 5) {
                    sprites[slotBase + 10] = (short) 2;
                } else {
                    sprites[slotBase + 6]++;
                }
            }
            // The queue step runs only when animStep is 1. At offset 48, mode 0 checks one queue
            // entry per call, with the cursor at offset 13 cycling 0 to 15. Mode 1 holds the found
            // entry at offset 46 and counts offset 47 up to 10 before moving it into a slot.
            if (animStep == 1) {
                switch (sprites[spriteBase2 + 48]) {
                case 0:
                    frame = sprites[spriteBase2 + 13];
                    if (++sprites[spriteBase2 + 13] == 16) {
                        sprites[spriteBase2 + 13] = (short) 0;
                    }
                    if ((sprites[spriteBase2 + 14 + frame] != 0) || (sprites[spriteBase2 + 30 + frame] != 0)) {
                        sprites[spriteBase2 + 46] = (short) frame;
                        sprites[spriteBase2 + 48] = (short) 1;
                    }
                    break;
                case 1:
                    if (sprites[playerSlot + 5] <= 0) {
                        sprites[spriteBase2 + 48] = (short) 0;
                        return;
                    }
                    if (sprites[spriteBase2 + 47] == 10) {
                        sprites[spriteBase2 + 47] = (short) 0;
                        // foundSlot and bulletBase are read as findFreeSlot leaves them. With no
                        // free slot the entry stays queued and the scan resumes, so it is retried
                        // when the cursor comes round again.
                        findFreeSlot(86, 90);
                        if (foundSlot != -1) {
                            frame = sprites[spriteBase2 + 46];
                            sprites[bulletBase] = sprites[spriteBase2 + 14 + frame];
                            sprites[bulletBase + 1] = sprites[spriteBase2 + 30 + frame];
                            // A nonzero +3 makes the update loop above treat the slot as active.
                            sprites[bulletBase + 3] = (short) -1;
                            // Zeroing both coordinates frees the entry for spawnSprites.
                            sprites[spriteBase2 + 14 + frame] = (short) (sprites[spriteBase2 + 30 + frame] = (short) 0);
                        }
                        sprites[spriteBase2 + 48] = (short) 0;
                    } else {
                        sprites[spriteBase2 + 47]++;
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

    private void updateScreen() {
        // jumpState values: 0 title setup, 1 cursor reset, 2 main menu, 3 New Game/Continue, 4
        // intro choice, 5 to 9 help pages, 10 intro, 11 level select.
        if (jumpState == 0) {
            loadBackground(new StringBuffer().append(basePath).append("title.png").toString());

            // Items are right-aligned 30 pixels from the right edge, one labelHeight apart, with
            // item 3 at 20 pixels above centre. Example: height 208 and labelHeight 16 give rows
            // at 36, 52, 68, 84, 100 and 116.
            drawX2 = screenWidth - 30;
            drawY = (screenHeight / 2) - 20;

            itemX[0] = drawX2;
            itemY[0] = drawY - (3 * labelHeight);
            itemX[1] = drawX2;
            itemY[1] = drawY - (2 * labelHeight);
            itemX[2] = drawX2;
            itemY[2] = drawY - (1 * labelHeight);
            itemX[3] = drawX2;
            itemY[3] = drawY;
            itemX[4] = drawX2;
            itemY[4] = drawY + (1 * labelHeight);
            itemX[5] = drawX2;
            itemY[5] = drawY + (2 * labelHeight);

            // lastSound is only ever 0 or 1 here and indexes soundItems directly.
            mainItems[3] = soundItems[lastSound];

            jumpState = 1;

            if (!musicPlaying) {
                keyHeld = false;
                playMusic("astralmobile.mid", 50);
            }
        } else if (jumpState == 1) {
            // Every return to the main menu passes through state 1, so the highlight goes back to
            // Start.
            menuIndex = 0;
            jumpState = 2;
        } else if (jumpState == 2) {
            drawMenu(itemX.length, 1, true);
            drawSoftKeys(true, false, "Select", "");

            // actionPending or actionCode 2 confirms the highlighted item; actionCode 1 is Back in
            // the sub-menus.
            if (actionPending || (actionCode == 2)) {
                if (menuIndex == 4) {
                    jumpState = 1;
                    animFrame = 0;

                    direction = 1;
                } else if (menuIndex == 5) {
                    saveScores(levelCount);

                    stopMusic();

                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                } else if (menuIndex == 3) {
                    if (lastSound == 1) {
                        stopMusic();

                        lastSound = 0;
                        keyHeld = false;
                    } else {
                        lastSound = 1;
                        playMusic("astralmobile.mid", 50);
                    }
                    mainItems[3] = soundItems[lastSound];
                } else if (menuIndex == 1) {
                    clearScreen();
                    jumpState = 5;
                } else if (menuIndex == 2) {
                    jumpState = 0;
                    direction = 3;
                } else if (menuIndex == 0) {
                    // Continue is offered only when more than one level is unlocked. This is also
                    // the only way into level select, so its wrap-around always has levels 1 to
                    // levelCount to work with.
                    if (levelCount > 1) {
                        menuIndex = 0;
                        jumpState = 3;
                    } else {
                        jumpState = 4;
                    }
                }
            }
        } else if (jumpState == 3) {
            drawMenu(2, 2, true);
            drawSoftKeys(true, true, "Select", "Back");

            if (actionPending || (actionCode == 2)) {
                if (menuIndex == 0) {
                    // New Game starts at level 1. Start with one level unlocked skips this and
                    // leaves heldKey as it was.
                    heldKey = 1;
                    jumpState = 4;
                } else if (menuIndex == 1) {
                    // State 11 loads its background only while animFrame is 0, so it has to be
                    // reset here.
                    animFrame = 0;
                    jumpState = 11;
                }
            }
            if (actionCode == 1) {
                jumpState = 1;
            }
        } else if (jumpState == 4) {
            drawMenu(2, 3, true);
            drawSoftKeys(true, true, "Select", "Back");

            if (actionPending || (actionCode == 2)) {
                if (menuIndex == 0) {
                    jumpState = 10;
                    animFrame = 0;
                } else if (menuIndex == 1) {
                    jumpState = 0;
                    direction = 6;
                }
            }
            if (actionCode == 1) {
                jumpState = 1;
            }
        } else if (jumpState == 5) {
            loadBackground(new StringBuffer().append(basePath).append("bg.png").toString());

            // Help pages are drawn once on entry; the waiting states redraw only the soft keys, so
            // the page stays until Next.
            drawWrappedText(7, 10, 20, 10, 10, true, 0xC7AC74, false, true, false, false);

            jumpState = 6;
        } else if (jumpState == 6) {
            drawSoftKeys(true, false, "Next", "");

            if (actionCode == 2) {
                drawWrappedText(8, 10, 20, 10, 10, true, 0xC7AC74, false, true, false, false);
                jumpState = 7;
            }
        } else if (jumpState == 7) {
            drawSoftKeys(true, false, "Next", "");

            if (actionCode == 2) {
                textWidth = textFont.stringWidth(messages[11]) >> 1;

                drawWrappedText(11, (screenWidth / 2) - textWidth, 20, 10, 10, true, 0xC7AC74, false, true, false, false);

                drawX2 = (screenWidth / 2) - 55;
                drawY = 20 + boldHeight + 5 + 20;
                for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
                    frame = letterOrder[loopIndex];
                    clipHeight = spriteHeights[frame];

                    // Draw the sprite.
                    textWidth = spriteWidths[frame];
                    // The clip is the frame's own rectangle and the sheet is shifted by the
                    // frame's offset, so only that frame shows. Sprites share a baseline at drawY
                    // and sit 11 pixels apart.
                    screenGraphics.setClip(drawX2, drawY - clipHeight, textWidth, clipHeight);
                    screenGraphics.drawImage(spriteSheet, drawX2 - spriteOffsetX[frame], (drawY - spriteOffsetY[frame]) - clipHeight, (Graphics.LEFT | Graphics.TOP));

                    drawX2 = drawX2 + textWidth + 11;
                }

                drawY = 20 + boldHeight + 30;
                drawWrappedText(9, 10, drawY, 10, 10, true, 0xC7AC74, false, true, false, true);

                jumpState = 8;
            }
        } else if (jumpState == 8) {
            drawSoftKeys(true, false, "Next", "");

            if (actionCode == 2) {
                textWidth = textFont.stringWidth(messages[12]) >> 1;

                drawWrappedText(12, (screenWidth / 2) - textWidth, 20, 10, 10, true, 0xC7AC74, false, true, false, false);

                drawX2 = (screenWidth / 2) - 50;
                drawY = 10 + boldHeight + 5 + 20;
                // This page shows letterOrder entries 6 to 11, 5 pixels apart.
                for (loopIndex = 6; loopIndex <= 11; loopIndex++) {
                    frame = letterOrder[loopIndex];
                    clipHeight = spriteHeights[frame];

                    // Draw the sprite.
                    textWidth = spriteWidths[frame];
                    screenGraphics.setClip(drawX2, drawY - clipHeight, textWidth, clipHeight);
                    screenGraphics.drawImage(spriteSheet, drawX2 - spriteOffsetX[frame], (drawY - spriteOffsetY[frame]) - clipHeight, (Graphics.LEFT | Graphics.TOP));

                    drawX2 = drawX2 + textWidth + 5;
                }

                drawY = 10 + boldHeight + 30;
                drawWrappedText(10, 10, drawY, 10, 10, true, 0xC7AC74, false, true, false, true);

                jumpState = 9;
            }
        } else if (jumpState == 9) {
            drawSoftKeys(true, false, "Next", "");

            if (actionCode == 2) {
                jumpState = 0;
            }
        } else if (jumpState == 10) {
            // Step 1 waits for Next; steps 3 to 12 each count down the animCounter2 value set by
            // the step before. That is 784 ticks in all before returning to the menu.
            switch (animFrame) {
            case 0:
                loadBackground(new StringBuffer().append(basePath).append("bg.png").toString());

                drawWrappedText(0, 10, 20, 10, 10, true, 0xCCAF76, false, true, false, false);
                drawSoftKeys(true, false, "Next", "");

                animFrame++;
                break;
            case 1:
                if (actionCode == 2) {
                    animFrame++;
                }
                break;
            case 2:
                drawWrappedText(1, 10, 20, 10, 10, false, 0xCCAF76, false, true, false, false);
                drawSoftKeys(false, true, "", "Please wait...");

                animFrame++;

                animCounter2 = (short) 112;
                break;
            case 3:
                if (--animCounter2 == 0) {
                    loadBackground(new StringBuffer().append(basePath).append("anim/i1.png").toString());
                    screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                    drawSoftKeys(false, true, "", "Please wait...");

                    animFrame++;

                    animCounter2 = (short) 32;
                }
                break;
            case 4:
                if (--animCounter2 == 0) {
                    drawWrappedText(2, 10, 20, 10, 10, false, 0xFFFFFF, false, false, true, false);
                    drawSoftKeys(false, true, "", "Please wait...");

                    animFrame++;

                    animCounter2 = (short) 144;
                }
                break;
            case 5:
                if (--animCounter2 == 0) {
                    // Redrawing the picture erases the previous caption.
                    screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                    drawWrappedText(3, 10, screenHeight - (5 * boldHeight), 10, 10, false, 0xFFFFFF, false, false, true, false);
                    drawSoftKeys(false, true, "", "Please wait...");

                    animFrame++;

                    animCounter2 = (short) 80;
                }
                break;
            case 6:
                if (--animCounter2 == 0) {
                    loadBackground(new StringBuffer().append(basePath).append("anim/i2.png").toString());
                    screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                    drawSoftKeys(false, true, "", "Please wait...");

                    animFrame++;

                    animCounter2 = (short) 32;
                }
                break;
            case 7:
                if (--animCounter2 == 0) {
                    drawWrappedText(4, 10, 20, 10, 10, false, 0xFFFFFF, false, false, true, false);
                    drawSoftKeys(false, true, "", "Please wait...");
                    drawSoftKeys(false, true, "", "Please wait...");

                    animFrame++;

                    animCounter2 = (short) 64;
                }
                break;
            case 8:
                if (--animCounter2 == 0) {
                    screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                    drawSoftKeys(false, true, "", "Please wait...");

                    animFrame++;

                    animCounter2 = (short) 32;
                }
                break;
            case 9:
                if (--animCounter2 == 0) {
                    drawWrappedText(5, 10, 20, 10, 10, false, 0xFFFFFF, false, false, true, false);
                    drawSoftKeys(false, true, "", "Please wait...");

                    animFrame++;

                    animCounter2 = (short) 176;
                }
                break;
            case 10:
                if (--animCounter2 == 0) {
                    screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                    drawWrappedText(6, 10, 20, 10, 10, false, 0xFFFFFF, false, false, true, false);
                    drawSoftKeys(false, true, "", "Please wait...");

                    animFrame++;

                    animCounter2 = (short) 64;
                }
                break;
            case 11:
                if (--animCounter2 == 0) {
                    clearScreen();

                    drawSoftKeys(false, true, "", "Please wait...");

                    animFrame++;

                    animCounter2 = (short) 48;
                }
                break;
            case 12:
                if (--animCounter2 == 0) {
                    // Same exit as Skip Intro.
                    jumpState = 0;

                    direction = 6;
                }
                break;
            }
        }


        // This is a separate if, not part of the chain above, so when state 3 picks Continue the
        // level-select screen runs its first step (loading the background) in the same call.
        if (jumpState == 11) {
            if (animFrame == 0) {
                loadBackground(new StringBuffer().append(basePath).append("bg.png").toString());
                // Selection starts on the highest unlocked level.
                columnIndex = levelCount;
                animFrame = 1;
            } else if (animFrame == 1) {
                // Each branch wraps between 1 and levelCount. columnOffset is cleared so that key
                // code moves only one level.
                if ((columnOffset == 50) || (dirCode == 1)) {
                    columnIndex++;
                    if (columnIndex > levelCount) {
                        columnIndex = 1;
                    }

                    columnOffset = 0;
                } else if ((columnOffset == 56) || (actionCode == 1) || (dirCode == 3)) {
                    columnIndex--;
                    if (columnIndex == 0) {
                        columnIndex = levelCount;
                    }

                    columnOffset = 0;
                }

                screenGraphics.drawImage(background, 0, 0, (Graphics.LEFT | Graphics.TOP));
                drawSoftKeys(true, true, "Next", "Select");

                screenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

                // Each line is drawn in black one pixel down and right, then in colour over it,
                // giving a shadow.
                screenGraphics.setColor(0);
                screenGraphics.drawString("SELECT LEVEL", (screenWidth >> 1) + 1, (screenHeight >> 1) - boxHeight - 14, (Graphics.TOP | Graphics.HCENTER));
                screenGraphics.drawString(new StringBuffer().append("Level ").append(columnIndex).toString(), (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, (Graphics.TOP | Graphics.HCENTER));

                screenGraphics.setColor(0xCCAF76);
                screenGraphics.drawString("SELECT LEVEL", screenWidth >> 1, (screenHeight >> 1) - boxHeight - 15, (Graphics.TOP | Graphics.HCENTER));
                screenGraphics.drawString(new StringBuffer().append("Level ").append(columnIndex).toString(), screenWidth >> 1, screenHeight >> 1, (Graphics.TOP | Graphics.HCENTER));

                if ((actionCode == 2) || actionPending) {
                    // The chosen level goes into heldKey, as New Game does with level 1.
                    heldKey = (byte) columnIndex;

                    jumpState = 0;

                    direction = 6;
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
        if ((frameIndex += (short) animStep) > (eventIds.length - 1)) {
            frameIndex = (short) 0;
        }

        frame = eventIds[frameIndex];
        // The cursor sits 5 pixels right and 2 down from the highlighted label's anchor, less the
        // frame's anchor point. It reads itemX[menuIndex], so menuIndex must already be below
        // menuCount.
        drawX2 = itemX[menuIndex] + 5;
        drawY = itemY[menuIndex] + 2;
        drawX2 -= anchorX[frame];
        drawY -= anchorY[frame];

        // Clip to the cursor sprite's frame.
        textWidth = spriteWidths[frame];
        clipHeight = spriteHeights[frame];
        screenGraphics.setClip(drawX2, drawY, textWidth, clipHeight);

        // Draw the sprite.
        drawX2 -= spriteOffsetX[frame];
        drawY -= spriteOffsetY[frame];
        screenGraphics.drawImage(spriteSheet, drawX2, drawY, (Graphics.LEFT | Graphics.TOP));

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

        // blinkDelay2 throttles held keys: after a move up, 4 calls pass before the next move, and
        // after a move down, 5. The index changes after drawing, so the new highlight shows on the
        // next call.
        if (blinkDelay2 == 0) {
            if (dirCode == 1) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = (byte) (menuCount - 1);
                }
                blinkDelay2 = 4;
            }
            if (dirCode == 3) {
                menuIndex++;
                if (menuIndex > (menuCount - 1)) {
                    menuIndex = 0;
                }
                blinkDelay2 = 5;
            }
        } else {
            --blinkDelay2;
        }
    }

}
