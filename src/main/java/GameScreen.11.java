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
 * Main game canvas
 */
final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * volatile so that a change made by one thread is seen by the thread running the game loop.
     */
    private volatile Thread gameThread;
    private static String  basePath = "";
    private Graphics       screenGraphics;
    private Graphics       bufferGraphics;
    private Random         random = new Random();
    private RecordStore    recordStore;
    
    // MIDI player
    private Player         player;  
    private VolumeControl  volumeControl;
    private static Image   background;

    private static int         screenWidth;
    private static int         screenHeight;
    private static byte        difficulty = 4;
    private static byte        direction = 0;
    private static byte        jumpState;
    private static byte        maxLevel = 9;
    private static int         tick;
    private static int         counter;
    private static byte        activeLevel;
    private String    line;
    private String    keyName;
    private String    localizedKey;
    /**
     * The currentEvent index passed to drawWrappedText must be below 45.
     */
    private String[]  messages = new String[45];
    private int              cursorCol;
    private int              columnOffset;
    private int              pressedKey;
    private int              actionCode;
    private static boolean actionPending;
    private static byte        dirCode;
    private Font              boldFont;
    private Font              textFont;
    private Font         titleFont;
    private int               boldHeight;
    private int               boxX;
    /** Rec ID for the config data ( sound status ) */
    private int                 configRecordId = 1;
    /** Rec ID for the name data */
    private int                 nameRecordId = 2;
    /** Rec ID for the score data */
    private int                 namesRecordId = 3;
    /** Byte Index Pointer */
    private int                 byteIndex;
    private int             currentScore;
    /**
     * Media time in microseconds, saved by stopMusic so the next playMusic can resume from it.
     */
    private long lastKeyTime = 0L;
    private boolean keyHeld = false;
    private int                 drawX2;
    private int                 drawY;
    private int               bossY;
    private int                 cellValue;
    private int                cellIndex;
    private int               slotBase;
    private int              otherBase;
    private int                 frame;
    private int             loopIndex;
    private int             tableBase;
    private int               energy2;
    private int             textWidth;
    private int               foundSlot;
    private int           bulletBase;
    private int           columnIndex;
    private int              animStep;
    private int              playerX;
    private int              playerY;
    private int                deltaX;
    private int                deltaY;
    private static boolean     blocked;

    /**
     * Each slot is 32 shorts, addressed as slot << 5; for example the player slot 49 starts at
     * 1568.
     */
    private short[] sprites = new short[spriteBase2 + 108];
    /**
     * 22 rows of 32 shorts; advanceAnimations addresses a row as value << 5.
     */
    private short[] levelTable = new short[32 * 22];
    /* 81 */private short spreadShotFlag = (short)(spriteBase2 + 81);
    /* 82 */private short rapidFireFlag = (short)(spriteBase2 + 82);
    /* 83 */private short flagBase = (short)(spriteBase2 + 83);
    /* 84 */private short bombUsedFlag = (short)(spriteBase2 + 84);
    /* 85 */private short alarmFlag = (short)(spriteBase2 + 85);
    /* 89 */private short spriteBell = (short)(spriteBase2 + 89);
    /* 104 */private short killSlot = (short)(spriteBase2 + 104);

    /** Player's slot in the sprite table */
    private short        playerSlot = 49 * 32;

    /**
     * The eight deltas add up to zero, so one full wobble cycle leaves y where it started.
     */
    private byte[] dirDeltas = {1, 1, -1, -1, -1, -1, 1, 1};  // wobble deltas

    /** Minimum level for each bonus type */
    private byte[] animSteps = { 1, 1, 2, 3, 3, 3 };

    /* First and last animation frame per bonus type */
    private short[] frameStart = { 154, 155, 158, 159, 156, 157, 160 };
    /**
     * Each entry equals its frameStart entry, so every bonus type shows a single frame.
     */
    private short[] frameEnd = { 154, 155, 158, 159, 156, 157, 160 };

    /** Bonus types picked at random */
    private short[] jumpHeights =
    { 0, 0, 0, 4, 5, 5, 1, 1, 1, 1, 2, 2, 3 };
    
    /** Bonus types of which only one may be out at a time */
    private byte[] swapFlags = {    0, 0, 0, 1, 1, 1, 0 };

    /** Score added when a bomb goes off */
    private short bombRadius = 100;

    /**
     * 13 entries, one per labelX/labelY position: title, two headers, then a name and a score for
     * each of the 5 rows.
     */
    private String[] this_is_not_a_special_char_but_belongs_to_the_hiscore =
    {
        "HIGH SCORES",
        "Name",
        "Score",
        /* these 10 elements will be overwritten */
        " ",
        " ", " ", " ", " ", " ",
        " ", " ", " ", " ",
    };

    /* characters picker for the hiscore */
    private String[] charset = {
        " ",

        "A", "B", "C", "D", "E", "F", "G", "H", "I",

        "J", "K", "L", "M", "N", "O", "P", "R",

        "Q", "R", "S", "T", "U", "V", "W",

        "X", "Y", "Z",

        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",

        ".", "-", "&", "_"
    };

    /** Initials for the 5 High Scores, as indices into charset */
    private byte[] initials = {
        0x01, 0x19, 0x05, 0x0C,
        0x01, 0x16, 0x07, 0x07,
        0x05, 0x04, 0x0A, 0x00,
        0x03, 0x03, 0x03, 0x03,
        0x0A, 0x0B, 0x09, 0x00,
        0x00
    };

    /** High score values */
    private int[] this_is_not_a_high_score = {
        55000, 40100, 35510, 10000,    4000
    };

    /* Scorebuffer */
    private byte[] recordBuffer = new byte[30];

    // label coordinates
    private short[] labelX = new short[13];
    private short[] labelY = new short[13];

    /** High score row being edited */
    private int rowOffset;
    /** Selected character of the edited initial */
    private int colOffset;
    /** Cursor position in the initials */
    private int cellX;
    /** key repeat delay */
    private int blinkDelay;
    /** cursor blink delay */
    private short cursorTick = 0;
    /** 1 = sound on */
    private int pendingSound = 0;

    private boolean musicPlaying = false;

    private static byte hasBoost;
    private static byte blinkFlag;
    private static byte extraShotUnlocked;
    private static short ammo;
    private static short energy;
    /** current score */
    private static int energyValue;
    private static boolean exitRequested;

    /**
     * State machine on jumpState: 0 builds and draws the table, 1 waits for a key, 2 edits the
     * initials of the new entry.
     */
    private void drawHighScores(boolean force)
    {
        if(jumpState == 0)
        {
            // Reloading also redraws the background that state 2 uses to erase the name box.
            loadBackground(basePath + "bg.png");
            
            /* Show the sky background */
            screenGraphics.drawImage(background, 0,  0, Graphics.TOP | Graphics.LEFT);

            if(energyValue < this_is_not_a_high_score[4])
            {
                // Score too low for the list, do not enter a new score
                force = false;
            }

            // Past the check above, energyValue is at least the last score, so the loop below
            // always sets rowOffset.
            if(force)
            {
                // Place the new Score
                for(loopIndex = 0; loopIndex < 5; loopIndex++)
                {
                    // An equal score takes over that row without shifting the others.
                    if(energyValue == this_is_not_a_high_score[loopIndex])
                    {
                        // Same score as an entry: replace that entry
                        rowOffset = loopIndex;
                        break;
                    }

                    // Rows rowOffset..3 move down one place and row 4 drops out; for example 20000
                    // goes to row 3, 10000 moves to row 4 and 4000 is lost.
                    if(energyValue > this_is_not_a_high_score[loopIndex])
                    {
                        rowOffset = loopIndex;

                        /* Move the lower scores one place down */
                        for(frame=4; frame >= rowOffset+1; frame--)
                        {
                            this_is_not_a_high_score[frame] = this_is_not_a_high_score[frame-1];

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
                this_is_not_a_high_score[rowOffset] = energyValue;

                // Reset the initials to '_'
                initials[rowOffset << 2 /* *4 */]   = 41;
                // 41 is the index of "_" in charset.
                initials[(rowOffset << 2 /* *4 */)  +1] = 41;
                initials[(rowOffset << 2 /* *4 */)  +2] = 41;
                initials[(rowOffset << 2 /* *4 */)  +3] = 41;

                cellX = 0;

                jumpState = 2; // write initials
            }
            else
            {
                drawSoftKeys(true, false, "Menu", "");
                jumpState = 1; // wait for a key to continue
            }

            // Prepare the Highscores for display
            for (loopIndex = 0; loopIndex < 5; loopIndex++)
            {
                // The name of row n goes to index 3 + 2n and its score to 4 + 2n; row 4 uses 11
                // and 12.
                this_is_not_a_special_char_but_belongs_to_the_hiscore[3 + (loopIndex<< 1)] = "";
                for (frame = 0; frame < 4; frame++)
                {
                    cellValue = loopIndex << 2;
                    //Prepare the String for later use
                    this_is_not_a_special_char_but_belongs_to_the_hiscore[3 + (loopIndex<< 1)] = this_is_not_a_special_char_but_belongs_to_the_hiscore[3 + (loopIndex<< 1)] +
                        charset[initials[cellValue+frame]];
                }

                // Do a string conversion of the number
                this_is_not_a_special_char_but_belongs_to_the_hiscore[3 + (loopIndex<< 1)+1] =
                        "" + this_is_not_a_high_score[loopIndex];
            }

            // Show the Data
            screenGraphics.setFont(titleFont);

            // Drawn one pixel down-right in black first, then in colour on top, to give a shadow.
            for(loopIndex = 0; loopIndex < labelX.length; loopIndex++)
            {
                drawX2 = labelX[loopIndex];
                drawY = labelY[loopIndex];

                // Shadow
                screenGraphics.setFont(titleFont);
                screenGraphics.setColor(0x000000); // black shadow!
                screenGraphics.drawString(this_is_not_a_special_char_but_belongs_to_the_hiscore[loopIndex], drawX2+1, drawY+1, Graphics.TOP | Graphics.LEFT);

                // Text
                screenGraphics.setColor(0xccaf76);
                screenGraphics.drawString(this_is_not_a_special_char_but_belongs_to_the_hiscore[loopIndex], drawX2, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if(jumpState == 1)  // Pass this screen
        {
            // actionCode 2 is the key that leaves this screen.
            if(actionCode == 2)
            {
                jumpState = 0;

                // Return to main menu.
                direction = 2;
                // direction 2 hands control back to the main menu.
                return;
            }
        }
        else if(jumpState == 2) // Move the Cursor !!
        {
            // Same label position as the name of the edited row in state 0.
            drawX2 = labelX[3 + (rowOffset << 1/* *2 ( skip score line) */)];
            drawY = labelY[3 + (rowOffset << 1/* *2 ( skip score line) */)];

            // Clip the Image with area of the current write
            screenGraphics.setClip(drawX2, drawY, 5 * titleFont.charWidth('M'), boxX);
            // Draw the background
            screenGraphics.drawImage(background, 0,  0, Graphics.TOP | Graphics.LEFT);

            // Define the current char position
            bossY = rowOffset << 2 /* *4*/;

            // Each initial is stored as an index into charset.
            colOffset = initials[bossY + cellX];

            // After any move, the next 3 calls ignore input, which throttles key repeat.
            if(blinkDelay == 0)
            {
                if(dirCode != 0)
                    blinkDelay = 3;

                // dirCode 1 and 3 step the character forward and back, wrapping around charset; 2
                // and 4 move the cursor right and left, clamped to 0..3.
                if(dirCode == 1)
                {
                    colOffset++;
                    if(colOffset == charset.length)
                        colOffset = 0;
                }
                if(dirCode == 3)
                {
                    colOffset--;
                    if(colOffset < 0)
                        colOffset = charset.length-1;
                }
                if(dirCode == 4)
                {
                    cellX--;
                    if(cellX < 0)
                        cellX = 0;
                }
                if(dirCode == 2)
                {
                    cellX++;
                    if(cellX == 4)
                    {
                        cellX = 3;
                    }
                }
            }
            else
                blinkDelay--;

            // Written back every call, even when nothing changed.
            initials[bossY + cellX] = (byte)colOffset;

            // Now create the Label with the blinking Cursor.
            line = "";
            // cursorTick runs 0..9; the cursor shows as a blank for ticks 0..4, so it blinks with
            // a 10-call period.
            if (++cursorTick >= 10)
                cursorTick= 0;

            for (frame = 0; frame < 4; frame++)
            {
                if(frame == cellX && cursorTick < 5)
                {
                    // Show a blank
                    line = line + " ";
                }
                else
                    line = line + charset[initials[bossY + frame]];
            }

            // Now we have the Name to write with cursor
            screenGraphics.setFont(titleFont);

            // Shadow
            screenGraphics.setColor(0x000000); // black shadow!
            screenGraphics.drawString(line , drawX2+1, drawY+1, Graphics.TOP | Graphics.LEFT);

            // Text
            screenGraphics.setColor(0xccaf76);
            screenGraphics.drawString(line, drawX2, drawY, Graphics.TOP | Graphics.LEFT);

            // Also resets the clip to the full screen, undoing the clip set to the name box.
            drawSoftKeys(true, false, "Yes", "");

            // Confirming only leaves the edit state; the scores are not written to the record
            // store here.
            if(actionCode == 2 || actionPending)
            {
                jumpState = 0;
                exitRequested = false;
            }
        } // end state 2
    } // end drawHighScores

    // Save the settings and the HighScores
    private void saveScores(byte i)
    {
        try
        {
            // true creates the store when it does not exist.
            recordStore = RecordStore.openRecordStore("astralmobile", true);

            // The config byte must be written before the buffer is reused for the scores below.
            recordBuffer[0] = i;
            // setRecord throws for a record ID that does not exist yet; the catch then skips
            // everything after it.
            recordStore.setRecord(configRecordId, recordBuffer, 0, 1);

            // Now write the High Score Data.
            // Write the Names
            recordStore.setRecord(nameRecordId, this.initials, 0, this.initials.length);

            // Write the scores
            byteIndex = 0;
            // Each score is stored big-endian in 4 bytes; 55000 becomes 0x00, 0x00, 0xD6, 0xD8.
            for(loopIndex = 0; loopIndex < 5 /* just 5 scores */; loopIndex++)
            {
                currentScore = this_is_not_a_high_score[loopIndex];
                recordBuffer[byteIndex] =   (byte)(currentScore >>> 24 );
                recordBuffer[byteIndex + 1] = (byte)(currentScore >> 16 );
                recordBuffer[byteIndex + 2] = (byte)(currentScore >> 8 );
                recordBuffer[byteIndex + 3] = (byte)currentScore;
                byteIndex += 4;
            }

            // 5 scores of 4 bytes each.
            recordStore.setRecord(namesRecordId, recordBuffer, 0, 20);

            // Close the score file
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
            // the highScores are not saved
        }
    }

   /* Try to load the given background */
   private void loadBackground(String back_filename)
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
           background = Image.createImage(back_filename);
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
            drawX2 = 0;
            drawY = screenHeight;
            screenGraphics.drawString(lSoftKeyName,  drawX2, drawY, Graphics.BOTTOM | Graphics.LEFT);
        }

        if(rSoftKey)
        {
            drawX2 = screenWidth;
            drawY = screenHeight;
            screenGraphics.drawString(rSoftKeyName,  drawX2, drawY, Graphics.BOTTOM | Graphics.RIGHT);
        }
   }


    /** Spawns a bonus item at the given position, or moves the active ones and checks them against the player */
    private void spawnOrUpdateEnemy(boolean increase, short x, short y)
    {
        // true spawns one bonus at x, y; false updates every active bonus.
        if (increase)
        {
            // pick a random bonus type
            counter = Math.abs(random.nextInt()) % jumpHeights.length;

            // Weighted by repeats in jumpHeights: type 0 is 3/13, 1 is 4/13, 2 is 2/13, 3 and 4
            // are 1/13 each, 5 is 2/13.
            cellValue = jumpHeights[counter];
            // May the bonus be placed
            blocked = true;

            // blocked == true means the item may be placed; each rule below can forbid it.
            if(cellValue == 5 && hasBoost == 0)
                blocked = false;
            if(cellValue == 2 && blinkFlag == 0)
                blocked = false;

            if(cellValue == 4 && sprites[spreadShotFlag] == 1)
                blocked = false;
            
            if(cellValue == 3 && sprites[rapidFireFlag] == 1)
                blocked = false;

            if(cellValue == 5 && sprites[flagBase] == 1)
                blocked = false;
            if(cellValue == 5 && extraShotUnlocked == 1)
                blocked = false;

            // A type may only appear from the level in animSteps onwards.
            if(activeLevel < animSteps[cellValue])
                blocked = false;

            if(cellValue == 3 && activeLevel == 5)
                blocked = false;

            // Types 3 and 4 need the counter at killSlot to reach 3 first.
            if((cellValue == 3 || cellValue == 4) && sprites[killSlot] < 3 )
                blocked = false;
            
            // Types flagged in swapFlags may exist only once, tracked by the marker at spriteBell
            // + type.
            if(swapFlags[cellValue] == 1 && sprites[spriteBell + cellValue] == 1)
                blocked = false;

            // A forbidden type becomes type 1 when tick is nonzero; when tick is 0 nothing spawns.
            if(!blocked && tick != 0)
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
                    sprites[bulletBase + 28] = (short)cellValue; // Type
                    // Any nonzero value marks the slot active; the update loop skips 0.
                    sprites[bulletBase + 3] = (short)-1;
                    sprites[bulletBase + 0] = (short)x;
                    sprites[bulletBase + 1] = (short)y;

                    // Mark this type as active
                    sprites[spriteBell + cellValue] = 1;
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
                energy2 = sprites[slotBase + 3];

                if(energy2 == 0) continue;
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
                                if(sprites[slotBase + 6] > dirDeltas.length-1)
                                    sprites[slotBase + 6] = 0;

                                sprites[slotBase + 1] += dirDeltas[sprites[slotBase + 6/* index */]];
                            }
                            else
                                sprites[slotBase + 31]++;

                            // Check Collision with the player
                            foundSlot = findSpriteAt(slot, 49, 49);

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
                                        ammo += jse + activeLevel/4;
                                        if(activeLevel == maxLevel)
                                        {
                                            ammo += 5;
                                        }
                                    }
                                    else if(tableBase == 3)
                                    {
                                        sprites[rapidFireFlag] = 1; // on
                                        triggerBomb();  	// and bomb!
                                    }
                                    else if(tableBase == 4)
                                    {
                                        sprites[playerSlot + 8] += 1;
                                        sprites[spreadShotFlag] = 1;
                                        sprites[alarmFlag] = 1;

                                        cellValue = 5;
                                    }
                                    else if(tableBase == 5)
                                    {
                                        hasBoost = 2;
                                        extraShotUnlocked = 1;
                                        energy+=5;
                                        sprites[flagBase] = 1;
                                    }

                                    // Clearing the marker lets this type spawn again.
                                    sprites[spriteBell + tableBase] = 0;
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
                                    sprites[spriteBell + tableBase] = 0;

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
        // Enemy slots are 30..47 inclusive.
        for (int slot = 30; slot <= 47; slot++) {
            otherBase = slot << 5;

            if(sprites[otherBase+3] != 0)
            {
                drawX2 = sprites[otherBase + 0];
                drawY = sprites[otherBase + 1];

                // playerX and playerY must already hold the player's position.
                deltaX = Math.abs(drawX2 - playerX);
                deltaY = Math.abs(drawY - playerY);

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

        addScore(bombRadius);  // Increase score
        sprites[bombUsedFlag] = 1;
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
                    energy2 = sprites[slotBase+3];

                    // Offset 3 selects a levelTable row; it must be below 22 to stay inside the
                    // table.
                    tableBase = energy2 << 5;

                    if(sprites[slotBase+10] == 0) // Init
                    {
                        // Init Flipbook
                        sprites[slotBase + 10] = 1;
                        // Row fields: 0 first frame, 1 last frame, 2 frame delay, 3 and 4 a
                        // position offset added only once here.
                        sprites[slotBase + 2] = levelTable[tableBase]; // fill the startframe
                        sprites[slotBase + 0] += levelTable[tableBase+3];
                        sprites[slotBase + 1] += levelTable[tableBase+4];
                    }
                    else if(sprites[slotBase+7]  == 0) // Ready for new Step?
                    {
                        // A frame lasts delay + 1 calls; a delay of 2 shows each frame for 3
                        // calls.
                        sprites[slotBase + 7] = levelTable[tableBase+2];

                        sprites[slotBase + 2] += 1; // next frame
                        if(sprites[slotBase + 2] > levelTable[tableBase + 1])
                        {
                            sprites[slotBase + 2] = levelTable[tableBase]; // back to the startframe
                        }
                    }
                    else
                        sprites[slotBase + 7]--; // next
                }
            }
        }
    }
 
    /** Play Midi Sound from file. */
        private void playMusic(String s, int l)
         {
            // Plays only while sound is on (pendingSound == 1); the previous player is stopped
            // first.
            if (pendingSound == 1) {
                stopMusic();

            	try {
                    player = Manager.createPlayer(this.getClass().getResourceAsStream(s) , "audio/midi");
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
                    if (keyHeld) {
                        player.setMediaTime(lastKeyTime);
                    }

                    player.start();
                    // If any step fails, the exception is swallowed and musicPlaying stays false.
                    musicPlaying = true;
            	} catch (Exception e)		{}
           }
        }

        /* stop music playing from playMusic() */
        public final void stopMusic() {

            // Does nothing unless sound is on and music is playing.
            if ((pendingSound == 1) && (musicPlaying == true)) {

                try {
                    // The position is saved before stop and deallocate free the player.
                    lastKeyTime = player.getMediaTime();
                    player.stop();
                    player.deallocate();

                    musicPlaying = false;
                    keyHeld = true;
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
    private int drawWrappedText(int currentEvent, int currentLeftMargin, int currentTopMargin, int leftMargin, int rightMargin, boolean autoNewPage, int currentFontColor, boolean centered, boolean drawBackground, boolean drawGradientTop,
            boolean drawGradientWhole)
    {
        // When either gradient flag is set, the screen is not cleared.
        if(!drawGradientWhole && !drawGradientTop)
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
        localizedKey = "";

        // The current word
        line = "";
        int lineIndex = 0;
        // The message must contain '^', or charAt reads past its end.
        while(!endOfText)
        {
            blocked = false;

            char currentChar = messages[currentEvent].charAt(pos + lineIndex);
            keyName = "" + currentChar;

            // '^' and '#' are markers and never printed.
            if(!keyName.equals("^") && !keyName.equals("#"))
            {
                line = line + currentChar;  // Append the char
            }

            lineIndex++;

            textWidth = textFont.stringWidth(line);
            // Characters collect into the word until a space, a marker, or a width two 'M'
            // characters short of the margin, which splits a long word.
            if(!keyName.equals(" ") && !keyName.equals("^") && !keyName.equals("#") && leftMargin + textWidth < maxMargin - textFont.stringWidth("MM")/*add 2 more chars*/
                   )
                continue; // Run once more, the word is not complete yet

            // '^' ends the text
            if(keyName.equals("^"))
            {
                blocked = true;
                endOfText = true;
            }
            // '#' starts a new line
            if(keyName.equals("#"))
            {
                blocked = true;
            }

            // Add the word to the line if it fits
            textWidth = textFont.stringWidth(localizedKey + line); 
            
            // When the word does not fit, the line is flushed and the word starts the next line.
            if(currentLeftMargin + textWidth < maxMargin)
            {
                localizedKey = localizedKey + line;
            }
            else
            {
                // try next line
                blocked = true;
            }
            if(blocked)
            {
                screenGraphics.setFont(textFont);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);

                if(centered)
                {
                    screenGraphics.setColor(0x000000); // black shadow!
                    screenGraphics.drawString(localizedKey, ( screenWidth >> 1 ) + 1, currentTopMargin+1, Graphics.TOP | Graphics.HCENTER);

                    screenGraphics.setColor(currentFontColor);
                    screenGraphics.drawString(localizedKey, ( screenWidth >> 1 ), currentTopMargin, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    screenGraphics.setColor(0x000000); // black shadow!
                    screenGraphics.drawString(localizedKey, currentLeftMargin+1, currentTopMargin+1, Graphics.TOP | Graphics.LEFT);

                    screenGraphics.setColor(currentFontColor);
                    screenGraphics.drawString(localizedKey, currentLeftMargin, currentTopMargin, Graphics.TOP | Graphics.LEFT);
                }

                localizedKey = line;   // Our next line starts with the pending word.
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

                    if(!drawGradientTop)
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
            line = "";
        }

        // y of the next free line, for text that follows.
        return (currentTopMargin + boldHeight);    // The next free line
    }


}
