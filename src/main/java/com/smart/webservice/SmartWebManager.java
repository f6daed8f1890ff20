/*
 * Runs backend requests one at a time on a single background thread, writes each body by hand over
 * HttpURLConnection, and passes the parsed reply back through a main-thread handler. Callers put
 * the context, URL, JSON body and listener into a map keyed by REQUEST_METHOD_PARAMS and call
 * addToRequestQueueMultipart on the shared instance from getInstance. A reply that does not arrive
 * or does not parse ends in onResponseError. Otherwise any badge counts in it are saved to the
 * application's preferences before the listener sees it.
 */
package com.smart.webservice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;

import com.smart.framework.SmartApplication;
import com.smart.framework.SmartUtils;
import com.soltadex.deeplinkin.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends every request to the backend as a multipart/form-data POST: part "reqObject" holds
 * the request JSON, and a file part is added when a file is given. The reply is a JSON object
 * whose "code" reaches the listener, on the main thread. Session cookies are kept. When the
 * caller asks for it, a failed request shows its error, or the reply's message, in a snackbar.
 */
public class SmartWebManager {

    /**
     * Keys read from the reply's "notification" object and reused as preference keys, so each
     * count is stored under the name the server sent it with.
     */
    private static final String[] BADGES = {"friendNotification", "messageNotification", "globalNotification"};


    public enum REQUEST_METHOD_PARAMS {
        CONTEXT, REQUEST_TYPES, TAG, URL, PARAMS, RESPONSE_LISTENER, SHOW_SNACKBAR
    }

    public enum REQUEST_TYPE {
        JSON_OBJECT
    }

    public interface OnResponseReceivedListener {
        void onResponseReceived(JSONObject response, boolean isValidResponse, int responseCode);

        void onResponseError();
    }

    private static final String BOUNDARY = "SmartWebManagerBoundary";
    private static final String LINE_END = "\r\n";
    private static SmartWebManager instance;

    /**
     * One worker thread: requests run in the order given, and a slow upload holds up the ones
     * behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Replies are posted here so listeners and snackbars run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SmartWebManager() {
        // Installs a cookie manager only if none is set, so server cookies are kept for later
        // requests in this process; ACCEPT_ALL keeps cookies from any host.
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
    }

    /**
     * synchronized so two threads cannot each create an instance.
     */
    public static synchronized SmartWebManager getInstance(Context context) {
        if (instance == null) {
            instance = new SmartWebManager();
        }
        return instance;
    }

    public void addToRequestQueueMultipart(final HashMap<REQUEST_METHOD_PARAMS, Object> params, final String filePath, final String fileKey, final boolean showSnackbar) {
        final OnResponseReceivedListener listener = (OnResponseReceivedListener) params.get(REQUEST_METHOD_PARAMS.RESPONSE_LISTENER);
        final Object context = params.get(REQUEST_METHOD_PARAMS.CONTEXT);
        // A SHOW_SNACKBAR of Boolean.FALSE turns snackbars off; a missing entry leaves the
        // argument in charge.
        final boolean snackbarWanted = showSnackbar && !Boolean.FALSE.equals(params.get(REQUEST_METHOD_PARAMS.SHOW_SNACKBAR));
        // A missing URL becomes the text "null", which fails as a URL inside the worker and so
        // takes the error path.
        final String url = String.valueOf(params.get(REQUEST_METHOD_PARAMS.URL));
        final String body = String.valueOf(params.get(REQUEST_METHOD_PARAMS.PARAMS));

        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                try {
                    // Any failure, whether connecting, sending or a reply that is not a JSON
                    // object, leaves reply null; a missing fileKey becomes the part name "file".
                    reply = new JSONObject(post(url, body, filePath, TextUtils.isEmpty(fileKey) ? "file" : fileKey));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied into a final local so the main-thread runnable can read it.
                final JSONObject response = reply;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response == null) {
                            // isFinishing keeps a snackbar off an activity that is closing.
                            if (snackbarWanted && context instanceof Activity && !((Activity) context).isFinishing()) {
                                SmartUtils.showSnackBar((Activity) context, ((Activity) context).getString(R.string.error_occured), Snackbar.LENGTH_LONG);
                            }
                            if (listener != null) {
                                listener.onResponseError();
                            }
                        } else {
                            // A reply without "code" gives 0, which is not 200, so its message can
                            // still show.
                            int code = response.optInt("code");
                            // The home badges: the counts the server sends with its replies.
                            JSONObject badges = response.optJSONObject("notification");
                            // The null check sits in the loop condition, so a reply without
                            // "notification" skips the loop; a missing count is stored as "0".
                            for (int i = 0; badges != null && i < BADGES.length; i++) {
                                SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences(BADGES[i], badges.optString(BADGES[i], "0"));
                            }
                            // A message shows only for codes other than 200 and only when it is
                            // not empty.
                            if (snackbarWanted && code != 200 && response.optString("message").length() > 0 && context instanceof Activity && !((Activity) context).isFinishing()) {
                                SmartUtils.showSnackBar((Activity) context, response.optString("message"), Snackbar.LENGTH_LONG);
                            }
                            if (listener != null) {
                                // The listener hears every parsed reply, error codes included, so
                                // it must check the code itself.
                                listener.onResponseReceived(response, true, code);
                            }
                        }
                    }
                });
            }
        });
    }

    private String post(String url, String body, String filePath, String fileKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 60 s between reads; a timeout throws and takes the error path.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // Each part below opens with "--" plus this boundary, and the body ends with the boundary
        // followed by "--".
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // Closing the stream at the end of this block finishes the body before the response code
        // is read.
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            out.writeBytes("--" + BOUNDARY + LINE_END);
            out.writeBytes("Content-Disposition: form-data; name=\"reqObject\"" + LINE_END);
            out.writeBytes("Content-Type: application/json; charset=UTF-8" + LINE_END + LINE_END);
            // The JSON goes out as UTF-8 bytes; writeBytes, used for the headers, keeps only the
            // low byte of each char.
            out.write(body.getBytes("UTF-8"));
            out.writeBytes(LINE_END);
            // A file part is added only when the path names an existing regular file; otherwise
            // only reqObject is sent, with no error.
            if (!TextUtils.isEmpty(filePath) && new File(filePath).isFile()) {
                File file = new File(filePath);
                out.writeBytes("--" + BOUNDARY + LINE_END);
                out.writeBytes("Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                out.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.writeBytes(LINE_END);
            }
            out.writeBytes("--" + BOUNDARY + "--" + LINE_END);
        }
        // Codes of 400 and up are read from the error stream, so the server's error body is still
        // returned and parsed.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // getErrorStream can be null, for example when there is no body; the reply is then empty
        // text, which fails JSON parsing.
        if (in != null) {
            try {
                copy(in, reply);
            } finally {
                in.close();
            }
        }
        connection.disconnect();
        return reply.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // Copies in 8 KB chunks, so a large upload is never held whole in memory; read returns -1
        // at the end of the stream.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
