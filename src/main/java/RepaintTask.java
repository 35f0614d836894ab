/*
 * Timer task that asks AdSdk's canvas to repaint and ignores any exception.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask {
    public final void run() {
        try{
            ((Canvas)AdSdk.getCanvas()).repaint();
        } catch(Exception e){ }
    }
}
