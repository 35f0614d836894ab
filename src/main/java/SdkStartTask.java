/**
 * Runs AdSdk.initialize() on a background thread started by initAds(). A nonzero result destroys
 * and closes the app, and throwables are printed rather than rethrown.
 */
final class SdkStartTask implements Runnable {
 
    private final AstralMobile mobile;

    SdkStartTask(AstralMobile delegate) {
        mobile = delegate;
    }
    
    public final void run() {
        try{
            byte startResult;
        
            startResult = AdSdk.initialize(mobile);
            if(startResult == 0) { return; }
            mobile.destroyApp(true);
            mobile.notifyDestroyed();
        } catch (Throwable initError){
            System.out.println("Error in IASDK.start "+initError);
        }
    }

}
