import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5: a level is built from its data with the player on solid ground, and is played through keys to its
 * exit, which leads to the next level, saved as reached (in name order, on one running MIDlet).
 * Extends MidletHarness only to use its static helpers unqualified.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends MidletHarness {
    // sprite slots (32 shorts each): player 49 (+0 x, +1 y of the bottom row, +3 type, 0 = empty, +10 state,
    // +15 carried slot), weapon 16, exit door 14, crystals 24-29, enemies 32-47 (state 3 = dead)
    private static final int PLAYER = 49 << 5, WEAPON = 16 << 5, DOOR = 14 << 5, LADDER_X = 410, SLOTS_X = 560;

    @BeforeClass
    public static void toMenu() {
        start();
        toMenu(RIGHT_SOFT);
    }

    /** New Game, Skip Intro: level 1's tiles are the bytes of /level1, and the player stands on a solid tile. */
    @Test
    public void a_levelLoadsAndPlayerStandsOnSolidGround() throws IOException {
        press(FIRE);
        assertTrue("Show me intro / Skip Intro", inState(2, 4, 3000));
        press(DOWN);
        assertTrue("Skip Intro", waitFor(() -> getInt("menuIndex") == 1, 2000));
        press(FIRE);
        toPlay(1);
        byte[] file = new byte[12 * 64];
        try (DataInputStream in = new DataInputStream(LevelTest.class.getResourceAsStream("/level1"))) {
            in.readFully(file);
        }
        short[][] tiles = (short[][]) get("tileData");
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 64; col++) {
                assertEquals("tile " + col + "," + row, file[row * 64 + col] & 255, tiles[col][row]);
            }
        }
        int x = s()[PLAYER], y = s()[PLAYER + 1];
        // loadLevel() sets tileMap 4 (solid) for tile numbers in the tile set's solid range
        assertEquals("solid tile under the feet", 4, ((byte[][]) get("tileMap"))[x / 20][(y + 1) / 20]);
        sleep(1000);
        assertEquals("still standing there", y, s()[PLAYER + 1]);
    }

    /**
     * Weapon, enemy shot dead, six crystals carried to the Slots of Destiny, through the opened exit into
     * level 2; leaving play records level 2 as reached, and the menu's Exit saves it in "astralmobile".
     */
    @Test
    public void b_levelIsCompletedAndSavedAsReached() {
        walkTo(s()[WEAPON]);
        press(FIRE);
        assertTrue("weapon picked up", waitFor(() -> getInt("hasBlueWeapon") == 1, 3000));
        assertTrue("enemy shot dead", shootEnemies(60000));
        long end = System.currentTimeMillis() + 300000;
        while (s()[DOOR + 3] == 0 && System.currentTimeMillis() < end) {
            int c = 24;
            while (c <= 29 && (s()[(c << 5) + 3] == 0 || s()[(c << 5) + 15] == 91)) {
                c++; // empty, or already taken by the Slots
            }
            if (c > 29) {
                sleep(100);
                continue;
            }
            int crystal = c << 5;
            goRow(s()[crystal + 1] / 20);
            walkTo(s()[crystal]);
            press(FIRE);
            if (!waitFor(() -> s()[PLAYER + 15] != 0, 1000)) {
                continue;
            }
            walkTo(SLOTS_X); // off the platform's end, if on it
            waitFor(() -> s()[PLAYER + 10] == 1 && s()[PLAYER + 1] / 20 == 10, 10000);
            if (s()[PLAYER + 15] != 0) {
                walkTo(SLOTS_X);
                press(FIRE);
            }
            waitFor(() -> s()[crystal + 3] == 0, 20000); // lifted into the Slots; if not, carried again
        }
        assertEquals("all six placed", 6, s()[(short) get("crystalsPlaced")]);
        assertTrue("exit opens", waitFor(() -> s()[DOOR + 10] == 1, 10000));
        int key = s()[DOOR] > s()[PLAYER] ? RIGHT : LEFT;
        display().keyPressed(key);
        boolean next = waitFor(() -> getInt("currentLevel") == 2, 30000);
        display().keyReleased(key);
        assertTrue("the exit leads to level 2", next);
        toPlay(2);
        press(LEFT_SOFT);
        assertTrue("paused", waitFor(() -> s()[(short) get("paused")] == 1, 3000));
        press(DOWN);
        assertTrue("Exit highlighted", waitFor(() -> getInt("menuIndex") == 1, 2000));
        press(LEFT_SOFT); // Exit
        assertTrue("menu", inState(2, 2, 5000));
        assertEquals("reached level", 2, getInt("reachedLevel"));
        highlight(5);
        press(FIRE); // Exit saves and ends the app
        assertTrue("saved", waitFor(() -> records("astralmobile") != null && records("astralmobile")[0][0] == 2, 5000));
    }

    /** Waits out "Level n" and its text page (Next) until level n is played with the player standing. */
    private static void toPlay(int n) {
        assertTrue("level " + n, waitFor(() -> getInt("currentLevel") == n && getInt("screenState") == 6
                && (getInt("playStep") == 1 && getInt("screenStep") == 2 || getInt("playStep") == 3), 20000));
        if (getInt("playStep") != 3) {
            press(FIRE);
        }
        assertTrue("playing", waitFor(() -> getInt("playStep") == 3 && s()[PLAYER + 10] == 1, 10000));
    }

    /** Walks up to each live enemy, faces it and shoots until it is dead. */
    private static boolean shootEnemies(long timeoutMillis) {
        return waitFor(() -> {
            int e = 32;
            while (e <= 47 && (s()[(e << 5) + 3] == 0 || s()[(e << 5) + 10] == 3)) {
                e++;
            }
            if (e > 47) {
                return true;
            }
            int ex = s()[e << 5], px = s()[PLAYER];
            if (Math.abs(ex - px) > 90) {
                walkTo(ex > px ? ex - 70 : ex + 70);
            } else {
                if (s()[PLAYER + 4] != (ex > px ? 1 : 2)) { // facing: 1 right, 2 left
                    press(ex > px ? RIGHT : LEFT);
                }
                press(FIRE);
            }
            return false;
        }, timeoutMillis);
    }

    /** Climbs the ladder to the given row (10 ground, 5 platform). */
    private static void goRow(int row) {
        if (s()[PLAYER + 1] / 20 == row) {
            return;
        }
        walkTo(LADDER_X);
        int key = row < s()[PLAYER + 1] / 20 ? UP : DOWN;
        display().keyPressed(key);
        waitFor(() -> s()[PLAYER + 1] == row * 20 + 19 && s()[PLAYER + 10] == 1, 15000);
        display().keyReleased(key);
        sleep(300);
    }

    /** Holds Left or Right until the player is within 4 pixels of x. */
    private static void walkTo(int x) {
        for (int tries = 0; tries < 8 && Math.abs(s()[PLAYER] - x) > 4; tries++) {
            int key = x > s()[PLAYER] ? RIGHT : LEFT;
            display().keyPressed(key);
            waitFor(() -> key == RIGHT ? s()[PLAYER] >= x - 3 : s()[PLAYER] <= x + 3, 20000);
            display().keyReleased(key);
            sleep(250);
        }
    }

    private static short[] s() {
        return (short[]) get("sprites");
    }
}
