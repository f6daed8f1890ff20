/*
 * Exercises SmartWebManager and SmartCaching against the BackendServer that AppTestSupport starts
 * before each test. send builds the same kind of JSON-object request the screens use, records the
 * listener's outcome in received, and runs the main looper until a code arrives. The first test
 * follows one session through login, a profile read, cookie removal, an unknown task and a stopped
 * server. The second parses a small JSON array and caches it.
 */
package com.smart;

import android.content.ContentValues;

import com.smart.caching.SmartCaching;
import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.smart.webservice.SmartWebManager;
import com.soltadex.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest extends AppTestSupport {

    /**
     * Slot 0 holds the response code, or -1 from onResponseError; slot 1 holds the reply body.
     * send resets both so a value from the previous request cannot satisfy the wait.
     */
    private final Object[] received = new Object[2];

    private void send(JSONObject body) throws Exception {
        received[0] = null;
        received[1] = null;
        HashMap<SmartWebManager.REQUEST_METHOD_PARAMS, Object> params = new HashMap<>();
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.CONTEXT, RuntimeEnvironment.getApplication());
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.REQUEST_TYPES, SmartWebManager.REQUEST_TYPE.JSON_OBJECT);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.URL, SmartApplication.REF_SMART_APPLICATION.DOMAIN_NAME);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.PARAMS, body);
        params.put(SmartWebManager.REQUEST_METHOD_PARAMS.RESPONSE_LISTENER, new SmartWebManager.OnResponseReceivedListener() {
            @Override
            public void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode) {
                received[0] = responseCode;
                received[1] = response;
            }

            @Override
            public void onResponseError() {
                received[0] = -1;
            }
        });
        SmartWebManager.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueueMultipart(params, null, "", false);
        // Only slot 0 is waited on, so after an error slot 1 stays null.
        waitFor(() -> received[0] != null);
    }

    @Test
    public void theReplysCodeReachesTheListenerAndTheSessionCookieIsKept() throws Exception {
        // The answer to this request depends on the session cookie, not on the body: after the
        // login below it returns that user's profile, and without the cookie the same body returns
        // 404.
        String ownProfile = "{\"extName\":\"jomsocial\",\"extView\":\"user\",\"extTask\":\"profile\",\"taskData\":{\"userID\":\"0\"}}";
        send(new JSONObject("{\"task\":\"login\",\"taskData\":{\"username\":\"bob\",\"password\":\"bob123\"}}"));
        assertEquals(200, received[0]);
        send(new JSONObject(ownProfile));
        assertEquals("Bob Brewer", ((JSONObject) received[1]).getJSONObject("user").getString("user_name"));

        // Dropping the cookie turns the same profile request into a 404, which shows that the
        // session is kept in that cookie.
        SmartUtils.removeCookie();
        send(new JSONObject(ownProfile));
        assertEquals(404, received[0]);

        send(new JSONObject("{\"task\":\"nothing\",\"taskData\":{}}"));
        assertEquals("unknown request", ((JSONObject) received[1]).getString("message"));

        // With the server stopped the request fails, and the listener reports it through
        // onResponseError as -1 rather than as a status code.
        backend.stop();
        send(new JSONObject("{\"task\":\"login\",\"taskData\":{}}"));
        assertEquals(-1, received[0]);
    }

    @Test
    public void parsedRowsKeepNestedValuesAsJsonAndCachedRowsReadBack() throws Exception {
        JSONArray data = new JSONArray("[{\"id\":\"7\",\"privacy\":{\"value\":\"20\"},\"options\":[{\"value\":\"a\"}]},{\"id\":\"8\"}]");
        SmartCaching caching = new SmartCaching(RuntimeEnvironment.getApplication());
        // privacy and options are named as nested keys, so their object and array values come back
        // as JSON text in the row and are parsed again below. The second object, which has only an
        // id, still makes a row.
        ArrayList<ContentValues> rows = caching.parseResponse(data, "fields", new String[]{"privacy", "options"}).get("fields");
        assertEquals(2, rows.size());
        assertEquals("20", new JSONObject(rows.get(0).getAsString("privacy")).getString("value"));
        assertEquals("a", new JSONArray(rows.get(0).getAsString("options")).getJSONObject(0).getString("value"));
        // An empty array still yields an entry for the table name, holding an empty list rather
        // than null.
        assertTrue(caching.parseResponse(new JSONArray(), "fields").get("fields").isEmpty());

        caching.cacheResponse(data, "fields");
        // The query is plain SQL on a table named after the key given to cacheResponse; a table
        // that was never cached gives null, not an empty list.
        ArrayList<ContentValues> cached = caching.getDataFromCache("fields", "SELECT * FROM fields WHERE id='8'");
        assertEquals(1, cached.size());
        assertEquals(null, caching.getDataFromCache("missing", "SELECT * FROM missing"));
    }
}
