/*
 * Checks that the main menu's item at index 5 ends the running MIDlet: the emulator drops its
 * context, the game thread field is cleared, the music stops and frames stop running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13 (issue 4): Exit from the main menu ends the MIDlet; its frame loop and its music stop. */
public class ExitTest {
    @Test
    public void exitFromTheMenuEndsTheMidletAndItsFrameLoop() {
        MidletHarness.start();
        MidletHarness.toMenu(MidletHarness.LEFT_SOFT); // "Yes": the music plays
        assertEquals(1, MidletHarness.getInt("soundOn"));
        assertEquals(true, MidletHarness.get("musicPlaying"));
        // The loop must be alive first, so the later null shows a change.
        assertTrue("frame loop running", ((Thread) MidletHarness.get("gameThread")).isAlive());

        MidletHarness.highlight(5);
        MidletHarness.press(MidletHarness.FIRE);
        assertTrue("the emulator ended the MIDlet",
                MidletHarness.waitFor(() -> MIDletBridge.getMIDletContext(MidletHarness.midlet) == null, 3000));
        assertNull("release() let go of the frame loop", MidletHarness.get("gameThread"));
        assertEquals("release() stopped the music", false, MidletHarness.get("musicPlaying"));
        // The canvas stays reachable after the MIDlet ends; an unchanged frame start time after
        // 300 ms shows no frame ran.
        Object lastFrame = MidletHarness.get("frameStartTime");
        MidletHarness.sleep(300);
        assertEquals("no frame runs after Exit", lastFrame, MidletHarness.get("frameStartTime"));
    }
}
