/*
 * A plain stand-in for the ad SDK's AdSdk class. The SDK is outside code that can't be had, so
 * this file was written from its callers (AstralMobile, SdkStartTask, AdsRunnable,
 * AdsNowRunnable, AdLoader, RepaintTask) and has only the members they use. It shows no ads.
 *
 * Settings come from the MIDlet's attributes (manifest or JAD):
 *   AdSdk-Client-Id   the client id sent as "cn" with every request
 *   AdSdk-Server      the ad server's base URL, e.g. http://127.0.0.1:8099/
 * Without AdSdk-Server the SDK has no server: every request fails and gives null.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AdSdk {
    /** Which requests AdLoader makes: 1 or 3 (see AdLoader.run()); other values fetch nothing. */
    public static int adMode = 1;
    /** 1: AdLoader requests through connection and secureBase; other values use requestRaw and plainBase. */
    public static int connectionType;
    public static boolean fullAds;
    public static boolean restricted;
    public static boolean simpleMode;
    public static boolean allowRetry;
    /** Set by AdLoader when a load has ended, whether it worked or not. */
    public static boolean loaded;
    /** Counted up by AdLoader each time it schedules another load (adMode 1, at most twice). */
    public static int sessionCount;
    public static AdConnection connection;
    public static String clientId;
    public static String screenWidth;
    public static String screenHeight;
    public static String countryCode;
    /** Appended to the server base URL for ad answers and for images. */
    public static String requestPath = "ad";
    public static String imagePath = "image";

    private static final long REPAINT_PERIOD = 1000;
    private static MIDlet midlet;

    /**
     * Reads the settings, creates the connection, starts the first ad load on its own thread and
     * schedules RepaintTask on the SDK's repaint timer. Answers 0: the app goes on.
     */
    public static byte initialize(MIDlet midlet) {
        AdSdk.midlet = midlet;
        clientId = midlet.getAppProperty("AdSdk-Client-Id");
        String server = midlet.getAppProperty("AdSdk-Server");
        if(server != null && !server.endsWith("/")) {
            server = server + "/";
        }
        AdConnection.secureBase = server;
        AdConnection.plainBase = server;

        Canvas screen = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        screenWidth = String.valueOf(screen.getWidth());
        screenHeight = String.valueOf(screen.getHeight());
        // microedition.locale is like "en-US": the country is the part after the dash, if any.
        String locale = System.getProperty("microedition.locale");
        int dash = locale == null ? -1 : Math.max(locale.indexOf('-'), locale.indexOf('_'));
        if(dash >= 0) {
            countryCode = locale.substring(dash + 1);
        }

        connection = new AdConnection();
        AdConnection.busy = true;
        new Thread(new AdLoader()).start();
        new Timer().schedule(new RepaintTask(), REPAINT_PERIOD, REPAINT_PERIOD);
        return 0;
    }

    /** How often shouldExit() was called (the ads test reads it). */
    static volatile int shouldExitCalls;

    /** The moment the app offers an ad. The stand-in shows none and answers 0: the app goes on. */
    public static byte shouldExit() {
        shouldExitCalls++;
        return 0;
    }

    /** Runs before every request AdLoader makes. The stand-in has nothing to get ready. */
    public static void prepare() {
    }

    /** AdLoader sets status 1 when a load has ended. The stand-in shows no status. */
    public static void setStatus(int status) {
    }

    /** The screen that is shown, which RepaintTask repaints. */
    public static Displayable getCanvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * base + "?" + k=v&k=v... from the alternating keys and values, each URL-encoded as UTF-8
     * (a null value is sent empty). AdLoader always passes false as the flag; the stand-in
     * does not use it.
     */
    public static String buildUrl(String base, String[] keyValuePairs, boolean flag) {
        StringBuffer url = new StringBuffer(base);
        for(int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            url.append(i == 0 ? '?' : '&');
            url.append(encode(keyValuePairs[i])).append('=').append(encode(keyValuePairs[i + 1]));
        }
        return url.toString();
    }

    private static String encode(String text) {
        if(text == null) {
            return "";
        }
        byte[] bytes;
        try{
            bytes = text.getBytes("UTF-8");
        } catch(Exception e) {
            bytes = text.getBytes();
        }
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(c >> 4))
                        .append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return out.toString();
    }
}
