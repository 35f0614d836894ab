/*
 * Runs AdLoader.run() on the test thread against an HttpServer on loopback. The server logs each
 * request's path and raw query. It answers /ad from the answers map by the oi parameter, and
 * /image with "image " plus the requested id. setUp resets the static SDK, connection and loader
 * state before each test. The tests then check the query parameters received, the answers stored
 * by index and the image bytes filed per ad type. Successful and failing runs must both end with
 * loaded true and busy false.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * AdLoader.run() against a small ad server on loopback, through the stand-in SDK in stubs/.
 * Ad answers are the stand-in's key=value lines (see AdConnection); an image is the text
 * "image " plus the id it was asked for.
 */
public class AdLoaderTest {
    private static final String CONNECTOR_HINT =
            "ad requests the server got (javax.microedition.io.Connector needs microemu-javase)";
    /**
     * The exact query keys, in order; assertRequestParams compares the whole key list, so a
     * missing, extra or reordered key fails.
     */
    private static final String[] REQUEST_KEYS = { "cn", "s", "ca", "oi", "v", "w", "h", "ci" };

    private HttpServer server;
    private String base;
    /** Every request the server got: path and raw query. */
    private final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
    /** The answer to an ad request, by its "oi" value. */
    private final Map<String, String> answers = new LinkedHashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Runs on the server's threads, hence the synchronized requests list; another path, or an
        // oi with no entry in answers, leaves body null and gets a 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(new String[] { path, query });
            Map<String, String> params = params(query);
            String body = null;
            if(path.equals("/ad")) {
                body = answers.get(params.get("oi"));
            } else if(path.equals("/image")) {
                // The first image of a slot is asked for with ii and the alternate with ai; ii=31
                // is answered with "image 31".
                body = "image " + (params.containsKey("ii") ? params.get("ii") : params.get("ai"));
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, so a 404 or an empty answer goes
            // out without one rather than chunked.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // These statics outlive each test, so every field the loader reads is reset here.
        AdSdk.connectionType = 0;
        AdSdk.fullAds = false;
        AdSdk.restricted = false;
        AdSdk.simpleMode = false;
        AdSdk.allowRetry = false;
        AdSdk.loaded = false;
        AdSdk.sessionCount = 2;   // no further load is scheduled
        AdSdk.connection = new AdConnection();
        AdSdk.clientId = "test client&1";
        AdSdk.screenWidth = "240";
        AdSdk.screenHeight = "320";
        AdSdk.countryCode = "US";
        // Both bases get the same URL, so whichever connectionType picks, requests reach this
        // server.
        AdConnection.plainBase = base;
        AdConnection.secureBase = base;
        // busy and loaded start opposite to what assertEndState expects, so a run that skips its
        // final step fails.
        AdConnection.busy = true;
        // Fresh config array and null slot caches, so no test sees the previous test's values.
        AdLoader.configValues = new String[8];
        AdLoader.slotIds = null;
        AdLoader.slotVectors = null;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void adMode1StoresBothAnswersAndTheirSlotImages() throws Exception {
        AdSdk.adMode = 1;
        // Mode 1 asks first with oi -1, then 0. c0 becomes the image requests' ca; a slot line
        // gives type, text, image id and alternate id, -1 meaning none.
        answers.put("-1", "c0=17\nslot=2,First,31,32\n");
        answers.put("0", "c0=18\nslot=1,Second,41,42\nslot=1,Skipped,-1,-1\n");

        new AdLoader().run();

        List<Map<String, String>> adRequests = requestsTo("/ad");
        assertEquals(CONNECTOR_HINT, 2, adRequests.size());
        assertRequestParams(adRequests.get(0), AdConnection.slotCodes[0], "-1");
        assertRequestParams(adRequests.get(1), AdConnection.slotCodes[0], "0");
        List<Map<String, String>> imageRequests = requestsTo("/image");
        // Two images per kept slot, 31/32 and 41/42; the slot with both ids -1 makes no request.
        assertEquals(4, imageRequests.size());
        assertEquals("17", imageRequests.get(0).get("ca"));
        assertEquals("31", imageRequests.get(0).get("ii"));
        assertEquals("32", imageRequests.get(1).get("ai"));
        assertEquals("test client&1", imageRequests.get(2).get("cn"));
        assertEquals("18", imageRequests.get(2).get("ca"));
        assertEquals("41", imageRequests.get(2).get("ii"));
        assertEquals("42", imageRequests.get(3).get("ai"));

        // The answer to oi -1 is stored at index 8, to oi 0 at index 7.
        assertEquals(answers.get("-1"), AdSdk.connection.answers.get(8));
        assertEquals(answers.get("0"), AdSdk.connection.answers.get(7));
        // Mode 1 files slots under their own type and drops the slot without ids, so type 1 holds
        // one entry.
        assertSlotImages(2, new String[][] { { "image 31", "image 32" } });
        assertSlotImages(1, new String[][] { { "image 41", "image 42" } });
        assertEndState();
    }

    @Test
    public void adMode3StoresItsAnswerAndEverySlotsImages() throws Exception {
        AdSdk.adMode = 3;
        AdSdk.connectionType = 1;
        answers.put(AdConnection.slotCodes[1], "c0=19\nslot=2,One,51,52\nslot=1,Two,53,-1\nslot=2,Three,54,-1\n");

        new AdLoader().run();

        List<Map<String, String>> adRequests = requestsTo("/ad");
        assertEquals(CONNECTOR_HINT, 1, adRequests.size());
        assertRequestParams(adRequests.get(0), AdConnection.slotCodes[0], AdConnection.slotCodes[1]);
        assertEquals(4, requestsTo("/image").size());

        // Mode 3 stores its answer at index 9 and files every slot under type 3, whatever each
        // line's type.
        assertEquals(answers.get(AdConnection.slotCodes[1]), AdSdk.connection.answers.get(9));
        // a slot of either type without an alternate image keeps none, not an earlier slot's
        assertSlotImages(3, new String[][] { { "image 51", "image 52" }, { "image 53" }, { "image 54" } });
        assertEndState();
    }

    @Test
    public void failedLoadsStillEndLoadedAndNotBusy() throws Exception {
        // With the server stopped, every connection fails.
        server.stop(0);

        AdSdk.adMode = 1;
        new AdLoader().run();
        // A failed load stores an empty string at each answer index it would fill and keeps no
        // slots.
        assertEquals("", AdSdk.connection.answers.get(8));
        assertEquals("", AdSdk.connection.answers.get(7));
        assertTrue(AdSdk.connection.slots.isEmpty());
        assertEndState();

        AdSdk.adMode = 3;
        AdSdk.loaded = false;
        AdConnection.busy = true;
        new AdLoader().run();
        assertEquals("", AdSdk.connection.answers.get(9));
        assertTrue(AdSdk.connection.slots.isEmpty());
        assertEndState();

        // After clearCaches the run fails on the null arrays and still ends the same way.
        AdLoader.clearCaches();
        AdSdk.loaded = false;
        AdConnection.busy = true;
        new AdLoader().run();
        // clearCaches nulled configValues and run() did not recreate it.
        assertNull(AdLoader.configValues);
        assertEndState();
    }

    private void assertRequestParams(Map<String, String> params, String slotCode, String offerCode) {
        // params keeps query order, so key order is checked too; "test client&1" only comes back
        // whole if the space and & were encoded, since a raw & would split the pair.
        assertEquals(Arrays.asList(REQUEST_KEYS), new ArrayList<String>(params.keySet()));
        assertEquals("test client&1", params.get("cn"));
        assertEquals(AdConnection.sdkNames[0], params.get("s"));
        assertEquals(slotCode, params.get("ca"));
        assertEquals(offerCode, params.get("oi"));
        assertEquals("189722", params.get("v"));
        assertEquals("240", params.get("w"));
        assertEquals("320", params.get("h"));
        assertEquals("US", params.get("ci"));
    }

    private void assertSlotImages(int adType, String[][] expected) throws Exception {
        // slots maps an ad type to a Vector of slots, each a Vector of image bytes: first image,
        // then alternate.
        Vector stored = (Vector) AdSdk.connection.slots.get(adType);
        assertEquals(expected.length, stored.size());
        for(int i = 0; i < expected.length; i++) {
            Vector images = (Vector) stored.elementAt(i);
            assertEquals(expected[i].length, images.size());
            for(int j = 0; j < expected[i].length; j++) {
                assertArrayEquals(expected[i][j].getBytes("UTF-8"), (byte[]) images.elementAt(j));
            }
        }
    }

    private static void assertEndState() {
        assertTrue(AdSdk.loaded);
        assertFalse(AdConnection.busy);
    }

    private List<Map<String, String>> requestsTo(String path) throws Exception {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        // Iterating a synchronized list needs its lock held by hand while the server thread may
        // still add.
        synchronized(requests) {
            for(String[] request : requests) {
                if(request[0].equals(path)) {
                    found.add(params(request[1]));
                }
            }
        }
        return found;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if(query == null) {
            return params;
        }
        try{
            // URLDecoder turns + into a space; a pair without = gives indexOf -1, substring
            // throws, and the wrapped exception fails the test.
            for(String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
        return params;
    }
}
