/*
 * Application entry point. The constructor publishes the static instance and builds the game
 * screen. startApp() runs AdSdk.initialize() and quits on a nonzero result, otherwise it shows the
 * screen. displayAds() limits exit checks to one per interval, and displayAdsNOW() always starts
 * one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AstralMobile extends MIDlet {

    public final boolean TEST_MODE = false;
     
    private Display display;
    private GameScreen gameCanvas;
    private int adIntervalMinutes = 4;
    /**
     * 4 × 60000 = 240000 ms. It is computed once at construction, so changing adIntervalMinutes
     * later has no effect.
     */
    private long adIntervalMillis = adIntervalMinutes * 60000;
    private long lastAdTime = 0;
    private long currentTime = 0;
    private boolean firstAd = true;
    
    static AstralMobile instance;

    public AstralMobile() {
        AstralMobile.instance = this;
        this.gameCanvas = new GameScreen(this);
    }

    public void startApp() {
        try{
            byte startResult;
            startResult = AdSdk.initialize(this);
            if(startResult != 0) { 
                destroyApp(true); 
                notifyDestroyed(); 
                return; 
            }
        } catch (Throwable initError){
            // An initialization error is only printed, and the game screen is still shown
            // afterwards.
            System.out.println("Error in IASDK.start "+initError);
        }
        
        this.display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
        this.gameCanvas.release();

    }

    public void initAds() {
        new Thread(new SdkStartTask(this)).start();
    }

    public void displayAds() {
        currentTime = System.currentTimeMillis();
        
        // The first call always starts a check. Later calls need more than 240000 ms since the
        // previous started check.
        if(firstAd || currentTime-lastAdTime > adIntervalMillis){
            firstAd = false;
            lastAdTime = currentTime;
            new Thread(new AdsRunnable(this)).start();
        }
    }

    public void displayAdsNOW() {
        new Thread(new AdsNowRunnable(this)).start();
    }
}
