import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet starts, its canvas becomes current, the logo and then the sound prompt show. */
public class StartTest {
    @Test
    public void startsAndReachesTheSoundPrompt() {
        MidletHarness.start();
        assertEquals("GameScreen", MidletHarness.canvas.getClass().getName());
        assertEquals(240, MidletHarness.canvas.getWidth());
        assertTrue("logo", MidletHarness.waitFor(
                () -> MidletHarness.getInt("screenState") == 1 && MidletHarness.getInt("screenStep") == 4, 10000));
        assertTrue("sound prompt", MidletHarness.waitFor(
                () -> MidletHarness.getInt("screenState") == 1 && MidletHarness.getInt("screenStep") == 6, 10000));
    }
}
