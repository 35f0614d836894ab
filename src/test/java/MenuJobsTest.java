import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 2, 10, 11, 12: the main menu, Help & Control, About and Sound, on one running MIDlet (in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void startMidlet() {
        MidletHarness.start();
    }

    /** "No" at the sound prompt leaves the music off; the menu's Sound item turns it on and off again. */
    @Test
    public void a_soundFromThePromptAndTheMenu() {
        MidletHarness.toMenu(MidletHarness.RIGHT_SOFT);
        assertSound(0, false, "Sound: No");
        MidletHarness.highlight(3);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("sound on", MidletHarness.waitFor(() -> MidletHarness.getInt("soundOn") == 1
                && Boolean.TRUE.equals(MidletHarness.get("musicPlaying")), 3000));
        assertSound(1, true, "Sound: Yes");
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertTrue("sound off", MidletHarness.waitFor(() -> MidletHarness.getInt("soundOn") == 0
                && Boolean.FALSE.equals(MidletHarness.get("musicPlaying")), 3000));
        assertSound(0, false, "Sound: No");
    }

    /** Up/Down move the highlight round the six items, wrapping at both ends; fire opens Start, Back returns. */
    @Test
    public void b_menuHighlightWrapsAndSelects() {
        MidletHarness.highlight(0);
        assertEquals(0, MidletHarness.getInt("menuIndex"));
        moveAndExpect(MidletHarness.UP, 5);
        moveAndExpect(MidletHarness.DOWN, 0);
        for (int item = 1; item <= 5; item++) {
            moveAndExpect(MidletHarness.DOWN, item);
        }
        moveAndExpect(MidletHarness.DOWN, 0);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("Start: Show me intro / Skip Intro", MidletHarness.inState(2, 4, 2000));
        MidletHarness.press(MidletHarness.RIGHT_SOFT);
        assertTrue("Back to the menu", MidletHarness.inState(2, 2, 2000));
    }

    /** Help & Control shows its five pages (screenStep 5 to 9); Next goes through each and back to the menu. */
    @Test
    public void c_helpPages() {
        MidletHarness.highlight(1);
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertTrue("first help page", MidletHarness.inState(2, 5, 2000));
        // A page whose text fills the screen takes more than one Next before the next page.
        for (int step : new int[] {6, 7, 8, 9, 2}) {
            for (int next = 0; !MidletHarness.inState(2, step, 400); next++) {
                assertTrue("help step " + step + " after " + next + " Next", next < 3);
                MidletHarness.press(MidletHarness.LEFT_SOFT);
            }
        }
    }

    /** About shows the about text (screenState 1, screenStep 1) and Next returns to the menu. */
    @Test
    public void d_about() {
        MidletHarness.highlight(4);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("about text", MidletHarness.waitFor(() -> MidletHarness.getInt("screenState") == 1
                && MidletHarness.getInt("screenStep") == 1 && MidletHarness.getInt("subStep") == 1, 2000));
        MidletHarness.press(MidletHarness.LEFT_SOFT);
        assertTrue("Next back to the menu", MidletHarness.inState(2, 2, 2000));
    }

    private static void moveAndExpect(int key, int item) {
        MidletHarness.press(key);
        MidletHarness.sleep(200); // the menu ignores keys for a few frames after a move
        assertEquals(item, MidletHarness.getInt("menuIndex"));
    }

    private static void assertSound(int soundOn, boolean musicPlaying, String label) {
        assertEquals(soundOn, MidletHarness.getInt("soundOn"));
        assertEquals(musicPlaying, MidletHarness.get("musicPlaying"));
        assertEquals(label, ((String[]) MidletHarness.get("mainItems"))[3]);
    }
}
