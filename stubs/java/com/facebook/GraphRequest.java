// Stand-in for the Facebook SDK's GraphRequest (the SDK is not served for this build):
// newMeRequest answers the signed-in stand-in profile on the main thread; no network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                if (accessToken != null) {
                    me = new JSONObject();
                    try {
                        // Only id, name and email are ever filled in, each chosen by a substring
                        // match on the fields string, so a field such as first_name also adds
                        // name. The GraphResponse passed to the callback carries neither data nor
                        // an error.
                        String fields = parameters.getString("fields", "id,name,email");
                        for (String field : new String[]{"id", "name", "email"}) {
                            if (fields.contains(field)) {
                                me.put(field, accessToken.getProfileValue(field));
                            }
                        }
                    } catch (Exception e) {
                        me = null;
                    }
                }
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
