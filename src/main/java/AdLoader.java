/*
 * Downloads ad data on its own thread and hands each result to AdSdk.connection. Each request goes
 * over one of two transports: fetch() on the shared connection when connectionType is 1, otherwise
 * the static requestRaw(). Each text reply is checked with isValid() and passed to store() under a
 * code from 6 to 9. Valid replies trigger processSlots(), which downloads up to two images per
 * slot and passes them to storeSlot(). configValues and slotVectors must be set before run()
 * reaches processSlots(). Both the normal and the failing path end by marking the SDK loaded,
 * clearing AdConnection.busy and calling setStatus(1).
 */
import java.util.Vector;

public final class AdLoader implements Runnable {
    /**
     * Primary image of the current type-1 slot. It is overwritten for each such slot before it is
     * checked, so a previous slot's value is never reused.
     */
    private byte[] iconData = null;
    /**
     * Primary image of the current type-2 slot. It is assigned on every type-2 pass before it is
     * read.
     */
    private byte[] imageData = null;
    /**
     * Reply to the slotCodes[0] request with offer "-1". It is an empty string when no bytes came
     * back, so isValid() always gets a non-null String.
     */
    private String firstResponse;
    /**
     * Reply to the slotCodes[0] request with offer "0".
     */
    private String secondResponse;
    /**
     * Reply to the mode-3 request, which sends both slotCodes[0] and slotCodes[1].
     */
    private String thirdResponse;
    /**
     * Reply to the simple-mode request that sends "0" for both the slot and the offer code.
     */
    private String initialResponse;
    /**
     * Simple-mode reply for configValues[0] with offer "0".
     */
    private String fourthResponse;
    /**
     * Simple-mode reply for configValues[0] with offer "-1".
     */
    private String fifthResponse;
    /**
     * Eight shared entries. Index 0 is sent as "ca" in image requests and in the later simple-mode
     * requests, and index 6 is parsed as the slot count. clearCaches() sets the array to null
     * without reallocating it.
     */
    public static String[] configValues = new String[8];
    /**
     * Simple mode sends one image request per entry. A null array throws inside run() and ends up
     * in its catch block.
     */
    public static String[] slotIds;
    /**
     * Element 0 of each entry is an inner Vector describing one slot: index 0 is the type as a
     * string, index 2 the primary image id, index 3 the alternate image id. "-1" means no id.
     */
    public static Vector[] slotVectors;
    public static String[] cachedStrings;
    /**
     * One to two image byte arrays for the slot being stored, primary first. A fresh Vector is
     * created for each stored slot.
     */
    private Vector pendingSlots;
    /**
     * Cleared at the start of every slot so an alternate image from an earlier slot cannot leak
     * into a later one.
     */
    private byte[] altImageData = null;
    public static int loadState;
    public static int loadCount;

    /**
     * At most one of the four mode branches runs. The order matters: the two adMode 1 branches
     * after the first are reached only when fullAds is false and restricted is true.
     */
    public final void run() {
        try{
            // Within this branch fullAds || !restricted already holds, so every temporary flag
            // computed below evaluates to true.
            if(AdSdk.adMode == 1 && (AdSdk.fullAds || !AdSdk.restricted)) {
                String[] params = buildRequestParams(AdConnection.slotCodes[0], "-1");
                byte[] bytes;
                
                // The connection reference is read before prepare() runs, so fetch() goes to the
                // object that was current before that call.
                if(AdSdk.connectionType == 1){
                    AdConnection connection = AdSdk.connection;
                    AdSdk.prepare();
                    bytes = connection.fetch(
                            AdSdk.buildUrl(AdConnection.secureBase+AdSdk.requestPath, 
                                    params, false), "");
                } else {
                    AdSdk.prepare();
                    bytes = AdConnection.requestRaw(
                            AdSdk.buildUrl(AdConnection.plainBase+AdSdk.requestPath, 
                                    params, false), "");
                }
                // A null result becomes an empty string. Decoding can throw
                // UnsupportedEncodingException, which the outer catch absorbs.
                firstResponse = ""; 
                if(bytes != null) { firstResponse = new String(bytes, "UTF-8"); }

                // A valid reply is stored under code 8 and its slots processed as type 2. An
                // invalid or missing reply is still stored, as an empty string under the same
                // code, and no slots are processed.
                if(AdSdk.connection.isValid(firstResponse, false, true)) {
                    AdSdk.connection.store(!AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted, firstResponse, 8);
                    this.processSlots(2, !AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted);
                } else {
                    AdSdk.connection.store(!AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted, "", 8);
                }

                // Second request for the same slot with offer "0". Its result maps to store code 7
                // and slot type 1.
                params = buildRequestParams(AdConnection.slotCodes[0], "0");
                
                if(AdSdk.connectionType == 1){
                    AdConnection connection = AdSdk.connection;
                    AdSdk.prepare();
                    bytes = connection.fetch(
                            AdSdk.buildUrl(AdConnection.secureBase+AdSdk.requestPath, 
                                    params, false), "");
                } else {
                    AdSdk.prepare();
                    bytes = AdConnection.requestRaw(
                            AdSdk.buildUrl(AdConnection.plainBase+AdSdk.requestPath, 
                                    params, false), "");
                }
                secondResponse = ""; 
                if(bytes != null) { secondResponse = new String(bytes, "UTF-8"); }

                if(AdSdk.connection.isValid(secondResponse, false, true)) {
                    AdSdk.connection.store(!AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted, secondResponse, 7);
                    this.processSlots(1, !AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted);
                } else {
                    AdSdk.connection.store(!AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted, "", 7);
                }
                
            } else if(AdSdk.adMode == 1 && AdSdk.simpleMode) {
                // Simple mode makes four requests: "0"/"0" (code 6, type 0), per-slot images, then
                // configValues[0] with offers "-1" (code 8) and "0" (code 7). The last two read
                // configValues[0] only after the first reply has been processed.
                String[] params = buildRequestParams("0", "0");
                byte[] bytes;
                
                if(AdSdk.connectionType == 1){
                    AdConnection connection = AdSdk.connection;
                    AdSdk.prepare();
                    bytes = connection.fetch(
                            AdSdk.buildUrl(AdConnection.secureBase+AdSdk.requestPath, 
                                    params, false), "");
                } else {
                    AdSdk.prepare();
                    bytes = AdConnection.requestRaw(
                            AdSdk.buildUrl(AdConnection.plainBase+AdSdk.requestPath, 
                                    params, false), "");
                }
                this.initialResponse = ""; 
                if(bytes != null) { this.initialResponse = new String(bytes, "UTF-8"); }

                // Only this request passes true as isValid's second argument.
                if(AdSdk.connection.isValid(initialResponse, true, true)) {
                    AdSdk.connection.store(!AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted, initialResponse, 6);
                    this.processSlots(0, !AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted);
                } else {
                    AdSdk.connection.store(!AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted, "", 6);
                }
                
                Vector slotIconVector = new Vector();

                // A null slotIds throws NullPointerException here. The catch block then skips the
                // remaining requests.
                for(int i=0; i<slotIds.length; i++){
                    params = new String[] { "cn", AdSdk.clientId, "ca", 
                        AdLoader.configValues[0], "in", slotIds[i], "w",
                        AdSdk.screenWidth, "h", AdSdk.screenHeight 
                    };

                    if(AdSdk.connectionType == 1){
                        AdConnection connection = AdSdk.connection;
                        AdSdk.prepare();
                        bytes = connection.fetch(
                            AdSdk.buildUrl(AdConnection.secureBase+AdSdk.imagePath, 
                                    params, false), "");
                    } else {
                        AdSdk.prepare();
                        bytes = AdConnection.requestRaw(
                            AdSdk.buildUrl(AdConnection.plainBase+AdSdk.imagePath, 
                                    params, false), "");
                    }

                    // The size is always i at this point, so inserting at i appends. Null
                    // downloads are kept, which keeps positions aligned with slotIds.
                    slotIconVector.insertElementAt(bytes, i);
                }
                
                // With zero slot ids nothing is handed to storeImages().
                if(slotIds.length != 0) {
                    // This flag leaves out the restricted check used by the store() calls. For
                    // example, allowRetry true and fullAds false give false here regardless of
                    // restricted.
                    AdSdk.connection.storeImages(slotIconVector, !AdSdk.allowRetry || 
                            AdSdk.fullAds);
                }
                
                params = buildRequestParams(AdLoader.configValues[0], "-1");
                
                if(AdSdk.connectionType == 1){
                    AdConnection connection = AdSdk.connection;
                    AdSdk.prepare();
                    bytes = connection.fetch(
                            AdSdk.buildUrl(AdConnection.secureBase+AdSdk.requestPath,
                                    params, false), "");
                } else {
                    AdSdk.prepare();
                    bytes = AdConnection.requestRaw(
                            AdSdk.buildUrl(AdConnection.plainBase+AdSdk.requestPath, 
                                    params, false), "");
                }
                fifthResponse = ""; 
                if(bytes != null) { fifthResponse = new String(bytes, "UTF-8"); }
                
                if(AdSdk.connection.isValid(fifthResponse, false, true)) {
                    AdSdk.connection.store(!AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted, fifthResponse, 8);
                    this.processSlots(2, !AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted);
                } else {
                    AdSdk.connection.store(!AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted, "", 8);
                }
                
                params = buildRequestParams(AdLoader.configValues[0], "0");
                
                if(AdSdk.connectionType == 1){
                    AdConnection connection = AdSdk.connection;
                    AdSdk.prepare();
                    bytes = connection.fetch(
                            AdSdk.buildUrl(AdConnection.secureBase+AdSdk.requestPath, 
                                    params, false), "");
                } else {
                    AdSdk.prepare();
                    bytes = AdConnection.requestRaw(
                            AdSdk.buildUrl(AdConnection.plainBase+AdSdk.requestPath, 
                                    params, false), "");
                }
                
                this.fourthResponse = ""; 
                if(bytes != null) { this.fourthResponse = new String(bytes, "UTF-8"); }

                if(AdSdk.connection.isValid(fourthResponse, false, true)) {
                    AdSdk.connection.store(!AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted, fourthResponse, 7);
                    this.processSlots(1, !AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted);
                } else {
                    AdSdk.connection.store(!AdSdk.allowRetry || AdSdk.fullAds || 
                            !AdSdk.restricted, "", 7);
                }

                
                
            } else if(AdSdk.adMode == 1 && !AdSdk.simpleMode) {
                // Reached when adMode is 1, fullAds is false, restricted is true and simpleMode is
                // false. Here allowRetry itself is the temporary flag.
                String[] params = buildRequestParams(AdConnection.slotCodes[0], "-1");
                byte[] bytes;
                
                if(AdSdk.connectionType == 1){
                    AdConnection connection = AdSdk.connection;
                    AdSdk.prepare();
                    bytes = connection.fetch(
                            AdSdk.buildUrl(AdConnection.secureBase+AdSdk.requestPath, 
                                    params, false), "");
                } else {
                    AdSdk.prepare();
                    bytes = AdConnection.requestRaw(
                            AdSdk.buildUrl(AdConnection.plainBase+AdSdk.requestPath, 
                                    params, false), "");
                }
                firstResponse = ""; 
                if(bytes != null) { firstResponse = new String(bytes, "UTF-8"); }

                if(AdSdk.connection.isValid(firstResponse, false, true)) {
                    AdSdk.connection.store(AdSdk.allowRetry, firstResponse, 8);
                    this.processSlots(2, AdSdk.allowRetry);
                } else {
                    AdSdk.connection.store(AdSdk.allowRetry, "", 8);
                }

                params = buildRequestParams(AdConnection.slotCodes[0],"0");
                
                if(AdSdk.connectionType == 1){
                    AdConnection connection = AdSdk.connection;
                    AdSdk.prepare();
                    bytes = connection.fetch(
                            AdSdk.buildUrl(AdConnection.secureBase+AdSdk.requestPath, 
                                    params, false), "");
                } else {
                    AdSdk.prepare();
                    bytes = AdConnection.requestRaw(
                            AdSdk.buildUrl(AdConnection.plainBase+AdSdk.requestPath, 
                                    params, false), "");
                }
                secondResponse = ""; 
                if(bytes != null) { secondResponse = new String(bytes, "UTF-8"); }

                if(AdSdk.connection.isValid(secondResponse, false, true)) {
                    AdSdk.connection.store(AdSdk.allowRetry, secondResponse, 7);
                    this.processSlots(1, AdSdk.allowRetry);
                } else {
                    AdSdk.connection.store(AdSdk.allowRetry, "", 7);
                }

                
            } else if(AdSdk.adMode == 3) {
                // adMode 3 makes one request with both slot codes. Its reply uses store code 9 and
                // slot type 3.
                String[] params = buildRequestParams(AdConnection.slotCodes[0], AdConnection.slotCodes[1]);
                byte[] bytes;
                
                if(AdSdk.connectionType == 1){
                    AdConnection connection = AdSdk.connection;
                    AdSdk.prepare();
                    bytes = connection.fetch(
                            AdSdk.buildUrl(AdConnection.secureBase+AdSdk.requestPath, 
                                    params, false), "");
                } else {
                    AdSdk.prepare();
                    bytes = AdConnection.requestRaw(
                            AdSdk.buildUrl(AdConnection.plainBase+AdSdk.requestPath, 
                                    params, false), "");
                }
                thirdResponse = ""; 
                if(bytes != null) { thirdResponse = new String(bytes, "UTF-8"); }

                if(AdSdk.connection.isValid(thirdResponse, false, true)) {
                    AdSdk.connection.store(AdSdk.allowRetry, thirdResponse, 9);
                    this.processSlots(3, AdSdk.allowRetry);
                } else {
                    AdSdk.connection.store(AdSdk.allowRetry, "", 9);
                }
            }

            // On success, the SDK is marked loaded before the next session is scheduled and the
            // busy flag is cleared.
            AdSdk.loaded = true;
            // Starting from sessionCount 0, only the first two successful adMode 1 runs schedule
            // another: 0 becomes 1 and schedules, 1 becomes 2 and schedules, 2 stops.
            if(AdSdk.adMode == 1 && AdSdk.sessionCount < 2){
                AdSdk.sessionCount += 1;
                AdConnection.scheduleNext();
            }
            AdConnection.busy = false;
            AdSdk.prepare();
            AdSdk.setStatus(1);
        } catch(Exception e) {
            // The failure path does the same cleanup but never schedules a further session, so
            // busy is cleared even when a request or a parse throws.
            AdSdk.loaded = true;
            AdConnection.busy = false;
            AdSdk.prepare();
            AdSdk.setStatus(1);
        }
    }

    /**
     * Only nulls the references. processSlots() afterwards fails on configValues[6], and run()
     * catches that.
     */
    public static void clearCaches() {
        AdLoader.slotIds = null;
        AdLoader.cachedStrings = null;
        AdLoader.configValues = null;
        AdLoader.slotVectors = null;
    }
    
    private void processSlots(final int adType, final boolean temporary) {
        // index 6 of the config values holds the number of slots
        final int slotCount = Integer.parseInt(AdLoader.configValues[6]);

        // slotVectors needs at least slotCount entries, otherwise an index exception ends the run.
        for(int i=0; i<slotCount; i++) {
            this.altImageData = null;
            final Vector slotVector = (Vector) AdLoader.slotVectors[i].elementAt(0);

            // Only types 1 and 2 are handled; any other slot type is skipped without a download.
            switch(Integer.parseInt((String) slotVector.elementAt(0))) {
                case 1:
                    // A type-1 slot with no primary id is skipped entirely, even if it has an
                    // alternate id. Type 2 has no such guard.
                    if(!slotVector.elementAt(2).equals("-1")) {
                        String[] params = new String[] { "cn", AdSdk.clientId, "ca",
                            AdLoader.configValues[0], "ii",
                            (String) slotVector.elementAt(2), "w",
                            AdSdk.screenWidth, "h", AdSdk.screenHeight };

                        byte[] bytes;
                        
                        if(AdSdk.connectionType == 1){
                            AdConnection connection = AdSdk.connection;
                            AdSdk.prepare();
                            bytes = connection.fetch(
                                    AdSdk.buildUrl(AdConnection.secureBase+AdSdk.imagePath, 
                                            params, false), "");
                        } else {
                            AdSdk.prepare();
                            bytes = AdConnection.requestRaw(
                                    AdSdk.buildUrl(AdConnection.plainBase+AdSdk.imagePath, 
                                            params, false), "");
                        }
                        
                        this.iconData = bytes;
                        // The alternate image is fetched under the "ai" key only when index 3
                        // holds an id.
                        if(!slotVector.elementAt(3).equals("-1")) {
                            params = new String[] { "cn", AdSdk.clientId, "ca",
                                AdLoader.configValues[0], "ai", (String) slotVector.elementAt(3),
                                "w", AdSdk.screenWidth, "h", AdSdk.screenHeight };
                            
                            if(AdSdk.connectionType == 1){
                                AdConnection connection = AdSdk.connection;
                                AdSdk.prepare();
                                bytes = connection.fetch(
                                    AdSdk.buildUrl(AdConnection.secureBase+AdSdk.imagePath, 
                                            params, false), "");
                            } else {
                                AdSdk.prepare();
                                bytes = AdConnection.requestRaw(
                                    AdSdk.buildUrl(AdConnection.plainBase+AdSdk.imagePath, 
                                            params, false), "");
                            }
                            this.altImageData = bytes;
                        }
                        // Nothing is stored if both downloads returned null. If only the alternate
                        // succeeded it becomes element 0, so position alone does not say which
                        // image it is.
                        if(this.iconData != null || this.altImageData != null) {
                            this.pendingSlots = new Vector();

                            if(this.iconData != null) {
                                this.pendingSlots.addElement(this.iconData);
                            }
                            if(this.altImageData != null) {
                                this.pendingSlots.addElement(this.altImageData);
                            }
                            // Only the first slot (i == 0) passes true. For example, slot 0 with
                            // both images gives [primary, alternate] with true, and slot 1 with
                            // only a primary gives [primary] with false.
                            if(i == 0) {
                                AdSdk.connection.storeSlot(temporary, adType, 
                                        true, this.pendingSlots);
                            } else {
                                AdSdk.connection.storeSlot(temporary, adType, 
                                        false, this.pendingSlots);
                            }
                        }
                        
                    }
                    break;
                case 2:
                    // Unlike type 1, the primary image is requested even when index 2 is "-1".
                    String[] params = new String[] { "cn", AdSdk.clientId, "ca",
                        AdLoader.configValues[0], "ii", (String) slotVector.elementAt(2),
                        "w", AdSdk.screenWidth, "h", AdSdk.screenHeight };
                    
                    byte[] bytes;
                        
                    if(AdSdk.connectionType == 1){
                        AdConnection connection = AdSdk.connection;
                        AdSdk.prepare();
                        bytes = connection.fetch(
                            AdSdk.buildUrl(AdConnection.secureBase+AdSdk.imagePath, 
                                    params, false), "");
                    } else {
                        AdSdk.prepare();
                        bytes = AdConnection.requestRaw(
                            AdSdk.buildUrl(AdConnection.plainBase+AdSdk.imagePath, 
                                    params, false), "");
                    }
                    this.imageData = bytes;
                    if(!slotVector.elementAt(3).equals("-1")) {
                        params = new String[] { "cn", AdSdk.clientId, "ca",
                            AdLoader.configValues[0], "ai", (String) slotVector.elementAt(3),
                            "w", AdSdk.screenWidth, "h", AdSdk.screenHeight };
                        
                        if(AdSdk.connectionType == 1){
                            AdConnection connection = AdSdk.connection;
                            AdSdk.prepare();
                            bytes = connection.fetch(
                                    AdSdk.buildUrl(AdConnection.secureBase+AdSdk.imagePath, 
                                            params, false), "");
                        } else {
                            AdSdk.prepare();
                            bytes = AdConnection.requestRaw(
                                    AdSdk.buildUrl(AdConnection.plainBase+AdSdk.imagePath, 
                                            params, false), "");
                        }
                        
                        this.altImageData = bytes;
                    }
                    // The same storage rules as type 1 apply: an empty result is skipped, and only
                    // slot 0 is flagged true.
                    if(this.imageData != null || this.altImageData != null) {
                        this.pendingSlots = new Vector();

                        if(this.imageData != null) {
                            this.pendingSlots.addElement(this.imageData);
                        }
                        if(this.altImageData != null) {
                            this.pendingSlots.addElement(this.altImageData);
                        }
                        if(i == 0) {
                            AdSdk.connection.storeSlot(temporary, adType, true, 
                                    this.pendingSlots);
                        } else {
                            AdSdk.connection.storeSlot(temporary, adType, false, 
                                    this.pendingSlots);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns eight key/value pairs as a flat 16-element array, keys at even positions and values
     * at odd ones. Only the slot and offer codes vary by call, and "v" is a fixed value.
     */
    private static String[] buildRequestParams(String slotCode, String offerCode) {
        return new String[] {
            "cn", AdSdk.clientId,
            "s", AdConnection.sdkNames[0],
            "ca", slotCode,
            "oi", offerCode,
            "v", "189722",
            "w", AdSdk.screenWidth,
            "h", AdSdk.screenHeight,
            "ci", AdSdk.countryCode
        };
    }
}
