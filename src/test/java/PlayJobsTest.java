import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3, 4, 6, 7, 8: Start, the intro, pause, losing and the ending, on one running MIDlet (in name order;
 * each test begins where the one before ended).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    private static final int PLAYER = 1568; // the player's sprite slot: +5 energy, +8 lives, +10 state

    @BeforeClass
    public static void toMenu() {
        MidletHarness.start();
        MidletHarness.toMenu(MidletHarness.RIGHT_SOFT);
    }

    /** With one level reached, Start offers the intro; its story pages, Next and timed sequence start level 1. */
    @Test
    public void a_intro() {
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("Show me intro / Skip Intro", MidletHarness.inState(2, 4, 2000));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("first story page", MidletHarness.inState(2, 10, 2000));
        MidletHarness.sleep(500);
        assertTrue("the page waits for Next", MidletHarness.getInt("subStep") <= 1);
        // A page whose text fills the screen takes more than one Next.
        for (int next = 0; MidletHarness.getInt("subStep") < 3; next++) {
            assertTrue("story pages after " + next + " Next", next < 4);
            MidletHarness.press(MidletHarness.LEFT_SOFT);
        }
        assertTrue("timed sequence ends in play", fastForward(() -> MidletHarness.getInt("screenState") == 6, 10000));
        assertEquals(1, MidletHarness.getInt("currentLevel"));
    }

    /** The left soft key in play opens Resume / Exit; Resume goes on playing, Exit returns to the menu. */
    @Test
    public void b_pause() {
        MidletHarness.toPlay();
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertTrue("paused", MidletHarness.waitFor(() -> sprites()[(short) MidletHarness.get("paused")] == 1, 2000));
        int tick = MidletHarness.getInt("agingDecal");
        MidletHarness.sleep(300);
        assertEquals("no play while paused", tick, MidletHarness.getInt("agingDecal"));
        MidletHarness.press(MidletHarness.LEFT_SOFT); // Resume
        assertTrue("playing again", MidletHarness.waitFor(() -> MidletHarness.getInt("agingDecal") != tick, 2000));
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertTrue("paused again", MidletHarness.waitFor(() -> sprites()[(short) MidletHarness.get("paused")] == 1, 2000));
        MidletHarness.press(MidletHarness.DOWN);
        assertEquals(1, MidletHarness.getInt("menuIndex"));
        MidletHarness.press(MidletHarness.LEFT_SOFT); // Exit
        assertTrue("Exit back to the menu", MidletHarness.inState(2, 2, 3000));
    }

    /**
     * With three levels reached, Start offers New Game / Continue; Continue's level select starts on the
     * highest, Up and Down wrap between 1 and 3, and Select starts the chosen level.
     */
    @Test
    public void c_continueAndLevelSelect() {
        MidletHarness.continueToLevelSelect(3);
        for (int[] step : new int[][] {{MidletHarness.UP, 1}, {MidletHarness.DOWN, 3}, {MidletHarness.DOWN, 2}}) {
            tap(step[0]);
            assertEquals(step[1], MidletHarness.getInt("columnIndex"));
        }
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("level 2 starts", MidletHarness.waitFor(() -> MidletHarness.getInt("screenState") == 6, 2000));
        assertEquals(2, MidletHarness.getInt("currentLevel"));
    }

    /** Energy gone costs a life; the third loss shows "GAME OVER", and a high score leads to the table. */
    @Test
    public void d_losing() {
        MidletHarness.toPlay();
        MidletHarness.set("score", 9000); // a score as play would have earned it
        for (int lives = 3; lives > 0; lives--) {
            assertEquals(lives, sprites()[PLAYER + 8]);
            assertTrue("alive", MidletHarness.waitFor(() -> sprites()[PLAYER + 10] == 1, 3000));
            sprites()[PLAYER + 5] = 0;
            int left = lives - 1;
            assertTrue("a life lost", MidletHarness.waitFor(() -> sprites()[PLAYER + 8] == left, 6000));
        }
        assertTrue("GAME OVER", MidletHarness.waitFor(() -> "GAME OVER".equals(MidletHarness.get("popupText"))
                && sprites()[(short) MidletHarness.get("messageShown")] == 1, 2000));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("high-score entry", MidletHarness.inState(3, 2, 3000));
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("high-score table", MidletHarness.inState(3, 1, 2000));
        assertEquals("9000", ((String[]) MidletHarness.get("highScoreLabels"))[12]);
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertTrue("Menu", MidletHarness.inState(2, 2, 2000));
    }

    /** Completing level 9 plays the ending sequence (screenState 9), then the high-score table. */
    @Test
    public void e_ending() {
        MidletHarness.continueToLevelSelect(9);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("level 9 starts", MidletHarness.waitFor(() -> MidletHarness.getInt("currentLevel") == 9, 2000));
        MidletHarness.toPlay();
        MidletHarness.set("score", 60000);
        MidletHarness.set("levelComplete", true); // as the player reaching the open exit sets it
        assertTrue("ending", MidletHarness.waitFor(() -> MidletHarness.getInt("screenState") == 9, 3000));
        assertTrue("ending's last page", fastForward(() -> MidletHarness.getInt("subStep") == 13, 10000));
        MidletHarness.press(MidletHarness.RIGHT_SOFT); // Next
        assertTrue("high-score entry", fastForward(() -> MidletHarness.getInt("screenState") == 3, 3000));
    }

    /** A tap shorter than a frame: the frame loop sees the key in one poll. */
    private static void tap(int key) {
        MidletHarness.display().keyPressed(key);
        MidletHarness.display().keyReleased(key);
        MidletHarness.sleep(250);
    }

    /**
     * Waits for the condition, cutting each of the game's timed steps short (animCounter down to 1) so
     * that its own code runs every step in turn without the screen times.
     */
    private static boolean fastForward(BooleanSupplier condition, long timeoutMillis) {
        return MidletHarness.waitFor(() -> {
            if (MidletHarness.getInt("animCounter") > 1) {
                MidletHarness.set("animCounter", (short) 1);
            }
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    private static short[] sprites() {
        return (short[]) MidletHarness.get("sprites");
    }
}
