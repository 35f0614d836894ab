/*
 * A plain stand-in for the ad SDK's AdConnection class. The SDK is outside code that can't be
 * had, so this file was written from its caller AdLoader and has only the members it uses.
 * Requests are real HTTP GETs through javax.microedition.io.Connector; what is stored is what
 * the server sent.
 *
 * The stand-in's ad answer format (read by isValid): text lines of key=value, empty lines
 * ignored.
 *   c<N>=<text>       AdLoader.configValues[N], N from 0 to 7; c0 is the slot code that image
 *                     and follow-up requests send as "ca"
 *   id=<text>         one slot id, in order: AdLoader.slotIds
 *   slot=<type>,<text>,<imageId>,<altImageId>
 *                     one slot: its comma-separated fields, in order, are the Vector that is
 *                     element 0 of AdLoader.slotVectors[i]. Type 1 or 2 (see processSlots);
 *                     "-1" for no image.
 * configValues[6] is set to the number of slot lines (processSlots reads the slot count
 * there); a c6 line is overridden. An answer is valid when it has at least one line and every
 * line is one of these, with at least four fields to a slot. An empty answer (a failed request)
 * or any other line is not valid and changes nothing.
 * Example:
 *   c0=17
 *   id=5
 *   slot=2,Ad text,31,-1
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class AdConnection {
    /** The slot codes sent as "ca": the first by adMode 1, both by adMode 3. */
    public static String[] slotCodes = { "1", "2" };
    /** Element 0 is sent as "s". */
    public static String[] sdkNames = { "standin" };
    /** The server base URL, from AdSdk.initialize. */
    public static String secureBase;
    public static String plainBase;
    /** True while an ad load runs; AdLoader clears it when the load ends. */
    public static boolean busy;

    private static final long NEXT_LOAD_DELAY = 60000;
    private static Timer timer;

    /** What store() was handed: the answer text by its key (Integer). */
    final Hashtable answers = new Hashtable();
    /** What storeImages() was handed last: the slot images, null where a request failed. */
    Vector images;
    /** What storeSlot() was handed: by ad type (Integer), a Vector of each slot's image list. */
    final Hashtable slots = new Hashtable();

    /** The same request as requestRaw. */
    public byte[] fetch(String url, String unused) {
        return requestRaw(url, unused);
    }

    /**
     * An HTTP GET of url: the body, or null when the request fails or the answer is not 200 OK.
     * AdLoader always passes "" as the second argument; the stand-in does not use it.
     */
    public static byte[] requestRaw(String url, String unused) {
        HttpConnection http = null;
        InputStream in = null;
        try{
            http = (HttpConnection) Connector.open(url);
            http.setRequestMethod(HttpConnection.GET);
            if(http.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = http.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            return body.toByteArray();
        } catch(Exception e) {
            return null;
        } finally {
            try{
                if(in != null) { in.close(); }
                if(http != null) { http.close(); }
            } catch(Exception e) { }
        }
    }

    /**
     * Reads an answer in the format above into AdLoader.configValues, slotIds and slotVectors.
     * The two flags change nothing in the stand-in: every answer is read the same way.
     */
    public boolean isValid(String answer, boolean flag1, boolean flag2) {
        String[] config = new String[8];
        Vector ids = new Vector();
        Vector slotList = new Vector();
        int lines = 0;
        int start = 0;
        while(start < answer.length()) {
            int end = answer.indexOf('\n', start);
            if(end < 0) {
                end = answer.length();
            }
            String line = answer.substring(start, end).trim();
            start = end + 1;
            if(line.length() == 0) {
                continue;
            }
            lines++;
            int equals = line.indexOf('=');
            if(equals < 0) {
                return false;
            }
            String key = line.substring(0, equals);
            String value = line.substring(equals + 1);
            if(key.equals("id")) {
                ids.addElement(value);
            } else if(key.equals("slot")) {
                Vector fields = new Vector();
                int from = 0;
                int comma;
                while((comma = value.indexOf(',', from)) >= 0) {
                    fields.addElement(value.substring(from, comma));
                    from = comma + 1;
                }
                fields.addElement(value.substring(from));
                if(fields.size() < 4) {
                    return false;
                }
                slotList.addElement(fields);
            } else if(key.length() == 2 && key.charAt(0) == 'c'
                    && key.charAt(1) >= '0' && key.charAt(1) <= '7') {
                config[key.charAt(1) - '0'] = value;
            } else {
                return false;
            }
        }
        if(lines == 0) {
            return false;
        }
        config[6] = String.valueOf(slotList.size());
        for(int i = 0; i < config.length; i++) {
            AdLoader.configValues[i] = config[i];
        }
        AdLoader.slotIds = new String[ids.size()];
        ids.copyInto(AdLoader.slotIds);
        AdLoader.slotVectors = new Vector[slotList.size()];
        for(int i = 0; i < slotList.size(); i++) {
            AdLoader.slotVectors[i] = new Vector();
            AdLoader.slotVectors[i].addElement(slotList.elementAt(i));
        }
        return true;
    }

    /** Keeps an answer under its key. The stand-in keeps everything in memory, whatever the flag. */
    public void store(boolean temporary, String answer, int key) {
        answers.put(new Integer(key), answer);
    }

    /** Keeps the slot images AdLoader fetched by slot id, in slotIds order. */
    public void storeImages(Vector slotImages, boolean temporary) {
        images = slotImages;
    }

    /** Keeps one slot's images under its ad type; first starts that type's list afresh. */
    public void storeSlot(boolean temporary, int adType, boolean first, Vector slotImages) {
        Integer type = new Integer(adType);
        Vector list = (Vector) slots.get(type);
        if(first || list == null) {
            list = new Vector();
            slots.put(type, list);
        }
        list.addElement(slotImages);
    }

    /** Runs AdLoader again a minute later on the SDK's load timer. */
    public static void scheduleNext() {
        if(timer == null) {
            timer = new Timer();
        }
        busy = true;
        timer.schedule(new TimerTask() {
            public void run() {
                new AdLoader().run();
            }
        }, NEXT_LOAD_DELAY);
    }
}
