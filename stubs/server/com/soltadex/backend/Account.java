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
        server.register("fblogin", this::fblogin);
        server.register("registration", this::registration);
        server.register("user/profileTypes", this::profileTypes);
        server.register("user/terms", request -> BackendServer.reply(200, "").put("termsNcondition", state.seed.getString("terms")));
        server.register("user/activationResend", this::activationResend);
        server.register("user/forgotUsername", request -> mail(request, "username"));
        server.register("user/forgotPassword", request -> mail(request, "password reset link"));
    }

    private JSONObject signedIn(JSONObject user, BackendServer.Request request) throws Exception {
        user.put("devicetoken", request.str("devicetoken"));
        user.put("lat", request.str("lat"));
        user.put("long", request.str("long"));
        request.signIn(user.getString("id"));
        return BackendServer.reply(200, "").put("userData", userData(user, request));
    }

    private JSONObject newUser(String name, String username, String password, String email) throws Exception {
        if (state.find("users", "username", username) != null || state.find("users", "email", email) != null) {
            return null;
        }
        JSONObject user = new JSONObject();
        user.put("id", state.newId("users"));
        user.put("username", username);
        user.put("password", password);
        user.put("name", name);
        user.put("email", email);
        user.put("avatar", "avatar1.png");
        user.put("activated", "1");
        user.put("fbid", "");
        state.list("users").put(user);
        return user;
    }

    /** regopt 0: the account of the Facebook id or e-mail; 1: links a site account; 2: a new account. */
    private JSONObject fblogin(BackendServer.Request request) throws Exception {
        String regopt = request.taskData.optString("regopt", "0");
        JSONObject user;
        if ("1".equals(regopt)) {
            user = state.find("users", "username", request.str("username"));
            if (user == null || !user.getString("password").equals(request.str("password"))) {
                return BackendServer.reply(401, "Invalid username or password.");
            }
            user.put("fbid", request.str("fbid"));
        } else if ("2".equals(regopt)) {
            user = newUser(request.str("name"), request.str("username"), request.str("password"), request.str("email"));
            if (user == null) {
                return BackendServer.reply(400, "The username or e-mail address is already taken.");
            }
            user.put("fbid", request.str("fbid"));
        } else {
            user = request.str("fbid").isEmpty() ? null : state.find("users", "fbid", request.str("fbid"));
            if (user == null && !request.str("email").isEmpty()) {
                user = state.find("users", "email", request.str("email"));
            }
            if (user == null) {
                return BackendServer.reply(703, "This Facebook account is not linked to a member.");
            }
        }
        return signedIn(user, request);
    }

    private JSONObject profileTypes(BackendServer.Request request) throws Exception {
        return BackendServer.reply(200, "").put("profiletype", state.list("profileTypes")).put("fields", state.list("profileFields"));
    }

    /** A new account with its profile values ("f" + field id: [value, privacy]) and picture. */
    private JSONObject registration(BackendServer.Request request) throws Exception {
        if (request.str("username").isEmpty() || request.str("password").isEmpty() || request.str("email").isEmpty()) {
            return BackendServer.reply(400, "Username, password and e-mail are required.");
        }
        JSONObject user = newUser(request.str("name"), request.str("username"), request.str("password"), request.str("email"));
        if (user == null) {
            return BackendServer.reply(400, "The username or e-mail address is already taken.");
        }
        JSONObject profile = new JSONObject();
        JSONArray fields = state.list("profileFields");
        for (int i = 0; i < fields.length(); i++) {
            String key = "f" + fields.getJSONObject(i).getString("id");
            if (request.taskData.has(key)) {
                profile.put(fields.getJSONObject(i).getString("id"), request.taskData.get(key));
            }
        }
        user.put("profile", profile);
        if (request.fileBytes != null) {
            user.put("avatar", state.keep(request.fileName, request.fileBytes));
        }
        return BackendServer.reply(200, "Registration done.");
    }

    private JSONObject activationResend(BackendServer.Request request) throws Exception {
        JSONObject user = state.find("users", "email", request.str("email"));
        if (user == null) {
            return BackendServer.reply(400, "No member uses this e-mail address.");
        }
        if ("1".equals(user.optString("activated"))) {
            return BackendServer.reply(400, "This account is already active.");
        }
        state.list("outbox").put(new JSONObject().put("to", user.getString("email")).put("subject", "activation code"));
        return BackendServer.reply(200, "The activation code was sent again.");
    }

    private JSONObject mail(BackendServer.Request request, String subject) throws Exception {
        JSONObject user = state.find("users", "email", request.str("email"));
        if (user == null) {
            return BackendServer.reply(400, "No member uses this e-mail address.");
        }
        // The mail is only recorded as an entry in the outbox list and is never delivered, unlike
        // a site that actually e-mails the member.
        state.list("outbox").put(new JSONObject().put("to", user.getString("email")).put("subject", subject));
        return BackendServer.reply(200, "Your " + subject + " was sent to " + user.getString("email") + ".");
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
        if ("1".equals(user.optString("banned"))) {
            return BackendServer.reply(403, "This account is banned.");
        }
        if (!"1".equals(user.optString("activated"))) {
            return BackendServer.reply(401, "Your account is not activated yet.");
        }
        return signedIn(user, request);
    }

    private JSONObject applicationConfig(BackendServer.Request request) throws Exception {
        JSONObject global = new JSONObject();
        global.put("offsetLocation", "UTC");
        global.put("defaultAvatar", request.fileUrl("avatar1.png"));
        global.put("defaultAvatarFemale", request.fileUrl("avatar3.png"));
        global.put("default_landing_screen", state.seed.getJSONObject("landingScreen"));

        JSONObject jomsocial = new JSONObject();
        // The extension flags and upload sizes are fixed constants here and are not read from any
        // stored site settings.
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
