// Part of the backend stand-in (stubs/server): events, their members and invitations.
package com.soltadex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

class Events {

    private final State state;
    private final Social social;

    Events(BackendServer server, Social social) {
        this.state = server.state;
        this.social = social;
        server.register("event/invite", this::invite);
    }

    /** The event of the id, or else the latest event of the group of the id. */
    static JSONObject eventOf(State state, String id) {
        JSONObject event = state.find("events", "id", id);
        if (event != null) {
            return event;
        }
        JSONArray events = state.list("events");
        for (int i = events.length() - 1; i >= 0; i--) {
            if (events.optJSONObject(i).optString("group").equals(id)) {
                return events.optJSONObject(i);
            }
        }
        return null;
    }

    /** Invites members (userID, comma-separated) and e-mail addresses to an event. */
    private JSONObject invite(BackendServer.Request request) throws Exception {
        JSONObject event = eventOf(state, request.str("uniqueID"));
        if (event == null) {
            return BackendServer.reply(400, "There is no such event.");
        }
        JSONObject viewer = state.user(request.viewer);
        for (String user : request.str("userID").split(",")) {
            if (state.user(user.trim()) != null && state.find2("eventMembers", "event", event.getString("id"), "user", user.trim()) < 0) {
                state.list("eventMembers").put(new JSONObject().put("event", event.getString("id")).put("user", user.trim()).put("status", "invited").put("admin", "0"));
                social.notify(user.trim(), "events.invite", viewer.getString("name") + " invited you to " + event.getString("title"),
                        new JSONObject().put("eventID", event.getString("id")), new JSONObject().put("event_title", event.getString("title")).put("actor_avatar", viewer.getString("avatar")), false);
            }
        }
        for (String email : request.str("email").split(",")) {
            if (!email.trim().isEmpty()) {
                state.list("invitations").put(new JSONObject().put("from", request.viewer).put("email", email.trim()).put("message", request.str("message")).put("event", event.getString("id")));
            }
        }
        return BackendServer.reply(200, "Invitations sent.");
    }
}
