/**
 * Checks AdSdk.shouldExit() on its own thread; a nonzero result destroys and closes the shared
 * AstralMobile.instance. It runs without displayAds()'s time limit. Any throwable is printed.
 */
final class AdsNowRunnable implements Runnable {
 
    AdsNowRunnable(AstralMobile applicationInstance) {
    }
    
    public final void run() {
        try{
            byte result;
            
            result = AdSdk.shouldExit();
            if(result != 0) { 
                AstralMobile.instance.destroyApp(true); 
                AstralMobile.instance.notifyDestroyed(); 
            }
        } catch(Throwable t){
            t.printStackTrace();
        }
    }
}
