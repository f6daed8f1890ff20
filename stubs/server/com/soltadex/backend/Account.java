// Part of the backend stand-in (stubs/server): signing in and the app's configuration.
package com.soltadex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

class Account {

    private final State state;

    Account(BackendServer server) {
        this.state = server.state;
        server.register("login", this::login);
        server.register("applicationConfig", this::applicationConfig);
    }

    /** The signed-in user as the app stores it (userData). */
    static JSONObject userData(JSONObject user, BackendServer.Request request) throws Exception {
        JSONObject data = new JSONObject();
        data.put("user_id", user.getString("id"));
        data.put("user_name", user.getString("name"));
        data.put("name", user.getString("name"));
        data.put("username", user.getString("username"));
        data.put("email", user.getString("email"));
        data.put("user_avatar", request.fileUrl(user.getString("avatar")));
        return data;
    }

    private JSONObject login(BackendServer.Request request) throws Exception {
        JSONObject user = state.find("users", "username", request.str("username"));
        if (user == null || !user.getString("password").equals(request.str("password"))) {
            return BackendServer.reply(401, "Invalid username or password.");
        }
        if (!"1".equals(user.optString("activated"))) {
            return BackendServer.reply(401, "Your account is not activated yet.");
        }
        user.put("devicetoken", request.str("devicetoken"));
        user.put("lat", request.str("lat"));
        user.put("long", request.str("long"));
        request.signIn(user.getString("id"));
        JSONObject reply = BackendServer.reply(200, "");
        reply.put("userData", userData(user, request));
        return reply;
    }

    private JSONObject applicationConfig(BackendServer.Request request) throws Exception {
        JSONObject global = new JSONObject();
        global.put("offsetLocation", "UTC");
        global.put("defaultAvatar", request.fileUrl("avatar1.png"));
        global.put("defaultAvatarFemale", request.fileUrl("avatar3.png"));
        global.put("default_landing_screen", state.seed.getJSONObject("landingScreen"));

        JSONObject jomsocial = new JSONObject();
        jomsocial.put("createEvent", "1");
        jomsocial.put("createGroup", "1");
        jomsocial.put("isVideoUpload", "1");
        jomsocial.put("videoUploadSize", 10);
        jomsocial.put("isPhotoUpload", "1");
        jomsocial.put("PhotoUploadSize", 5);
        jomsocial.put("isEnableTerms", "1");

        JSONArray reportType = new JSONArray();
        JSONArray reasons = state.list("reportTypes");
        for (int i = 0; i < reasons.length(); i++) {
            reportType.put(new JSONObject().put("value", reasons.getString(i)));
        }
        JSONArray moods = new JSONArray();
        for (int i = 0; i < state.list("moods").length(); i++) {
            JSONObject mood = new JSONObject(state.list("moods").getJSONObject(i).toString());
            mood.put("mood_image", request.fileUrl(mood.getString("mood_image")));
            moods.put(mood);
        }

        JSONObject configuration = new JSONObject();
        configuration.put("globalconfig", global);
        configuration.put("extentionconfig", new JSONObject().put("jomsocial", jomsocial));
        configuration.put("reportType", reportType);
        configuration.put("MoodDetails", moods);
        configuration.put("menus", state.list("menus"));
        JSONObject reply = BackendServer.reply(200, "");
        reply.put("configuration", configuration);
        return reply;
    }
}
