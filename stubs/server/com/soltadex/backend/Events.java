// Part of the backend stand-in (stubs/server): events, their members and invitations.
package com.soltadex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class Events {

    private final State state;
    private final Social social;

    Events(BackendServer server, Social social) {
        this.state = server.state;
        this.social = social;
        server.register("event/invite", this::invite);
        server.register("event/events", this::events);
        server.register("event/detail", this::detail);
        server.register("event/members", this::members);
        server.register("event/setAdmin", this::setAdmin);
        server.register("event/sendmail", this::sendMail);
        server.register("event/friendList", this::friendList);
        server.register("event/addEvent", this::addEvent);
    }

    private static final int PAGE_LIMIT = 10;
    private static final String NOW = "2026-12-17 00:00:00";

    private JSONObject attendance(String event, String user) {
        int index = state.find2("eventMembers", "event", event, "user", user);
        return index < 0 ? null : state.list("eventMembers").optJSONObject(index);
    }

    private boolean isAdmin(JSONObject event, String user) {
        JSONObject member = attendance(event.optString("id"), user);
        return event.optString("creator").equals(user) || (member != null && "1".equals(member.optString("admin")));
    }

    private int countOf(String event, String status) {
        int count = 0;
        JSONArray members = state.list("eventMembers");
        for (int i = 0; i < members.length(); i++) {
            if (members.optJSONObject(i).optString("event").equals(event) && members.optJSONObject(i).optString("status").equals(status)) {
                count++;
            }
        }
        return count;
    }

    private JSONObject eventRow(JSONObject event, BackendServer.Request request) throws Exception {
        JSONObject creator = state.user(event.getString("creator"));
        JSONObject row = new JSONObject();
        for (String key : new String[]{"id", "title", "description", "location", "lat", "long", "startdate", "enddate", "allday", "category"}) {
            row.put(key, event.optString(key));
        }
        row.put("cover", request.fileUrl(event.optString("cover")));
        row.put("is_24format", "1");
        row.put("user_name", creator.getString("name"));
        row.put("user_avatar", request.fileUrl(creator.getString("avatar")));
        row.put("user_id", creator.getString("id").equals(request.viewer) ? "0" : creator.getString("id"));
        return row;
    }

    /** type all (upcoming, by category), my (created or joined), past (ended), search (query). */
    private JSONObject events(BackendServer.Request request) throws Exception {
        String type = request.str("type");
        String query = request.str("query").toLowerCase(Locale.US);
        List<JSONObject> rows = new ArrayList<>();
        JSONArray events = state.list("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            boolean upcoming = event.optString("enddate").compareTo(NOW) >= 0;
            boolean match;
            if ("my".equals(type)) {
                match = event.optString("creator").equals(request.viewer) || attendance(event.getString("id"), request.viewer) != null;
            } else if ("past".equals(type)) {
                match = !upcoming;
            } else if ("search".equals(type)) {
                match = event.optString("title").toLowerCase(Locale.US).contains(query) || event.optString("description").toLowerCase(Locale.US).contains(query);
            } else {
                match = upcoming && (request.str("categoryID").isEmpty() || event.optString("category").equals(request.str("categoryID")));
            }
            if (match) {
                rows.add(eventRow(event, request));
            }
        }
        JSONObject reply = Social.page("events", rows, request, PAGE_LIMIT);
        if ("all".equals(type)) {
            reply.put("categories", state.list("eventCategories"));
        }
        return reply;
    }

    /** One event with its attendance counts and the viewer's place in it. */
    private JSONObject detail(BackendServer.Request request) throws Exception {
        JSONObject event = state.find("events", "id", request.str("eventID"));
        if (event == null) {
            return BackendServer.reply(204, "");
        }
        JSONObject row = eventRow(event, request);
        String id = event.getString("id");
        row.put("guest", String.valueOf(countOf(id, "guest")));
        row.put("maybe", String.valueOf(countOf(id, "maybe")));
        row.put("notgoing", String.valueOf(countOf(id, "notgoing")));
        row.put("waiting", String.valueOf(countOf(id, "waiting")));
        row.put("group", event.optString("group", "0"));
        row.put("isAdmin", isAdmin(event, request.viewer) ? "1" : "0");
        return BackendServer.reply(200, "").put("event", row);
    }

    /** The members of an event with the given status (guest, maybe, notgoing, waiting). */
    private JSONObject members(BackendServer.Request request) throws Exception {
        JSONObject event = state.find("events", "id", request.str("uniqueID"));
        List<JSONObject> rows = new ArrayList<>();
        JSONArray members = state.list("eventMembers");
        for (int i = 0; event != null && i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.getString("event").equals(event.getString("id")) && member.getString("status").equals(request.str("type"))) {
                JSONObject row = social.memberRow(state.user(member.getString("user")), request);
                boolean own = member.getString("user").equals(request.viewer);
                row.put("canAdmin", "1".equals(member.optString("admin")) ? "1" : "0");
                row.put("canRemove", !own && isAdmin(event, request.viewer) && !"1".equals(member.optString("admin")) ? "1" : "0");
                rows.add(row);
            }
        }
        return Social.page("members", rows, request, PAGE_LIMIT);
    }

    /** admin is the member's current flag: "1" revokes, "0" grants. */
    private JSONObject setAdmin(BackendServer.Request request) throws Exception {
        JSONObject event = state.find("events", "id", request.str("uniqueID"));
        JSONObject member = attendance(request.str("uniqueID"), request.str("memberId"));
        if (event == null || member == null || !isAdmin(event, request.viewer)) {
            return BackendServer.reply(403, "Only the event's admins may do that.");
        }
        member.put("admin", "1".equals(request.str("admin")) ? "0" : "1");
        return BackendServer.reply(200, "");
    }

    /** A mail to the event's members of a status (type 1 guest, 2 notgoing, 3 maybe). */
    private JSONObject sendMail(BackendServer.Request request) throws Exception {
        JSONObject event = state.find("events", "id", request.str("uniqueID"));
        if (event == null || request.str("title").trim().isEmpty()) {
            return BackendServer.reply(400, "A mail needs a title.");
        }
        String status = "2".equals(request.str("type")) ? "notgoing" : "3".equals(request.str("type")) ? "maybe" : "guest";
        state.list("eventMails").put(new JSONObject().put("event", event.getString("id")).put("status", status)
                .put("title", request.str("title")).put("message", request.str("message")));
        JSONArray members = state.list("eventMembers");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.getString("event").equals(event.getString("id")) && member.getString("status").equals(status) && !member.getString("user").equals(request.viewer)) {
                social.notify(member.getString("user"), "events.sendmail", request.str("title"), new JSONObject().put("eventID", event.getString("id")),
                        new JSONObject().put("event_title", event.getString("title")).put("actor_avatar", state.user(request.viewer).getString("avatar")), false);
            }
        }
        return BackendServer.reply(200, "The mail was sent.");
    }

    /** The viewer's friends by name, marked when already invited to the event. */
    private JSONObject friendList(BackendServer.Request request) throws Exception {
        JSONObject friends = state.handle("friend/friends", request);
        JSONArray rows = friends.optJSONArray("member");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            row.put("isinvited", attendance(request.str("uniqueID"), row.getString("user_id")) != null ? "1" : "0");
        }
        return friends;
    }

    private static JSONObject field(String name, String type, String caption, String required, String value, JSONArray options) throws Exception {
        return new JSONObject().put("name", name).put("type", type).put("caption", caption).put("required", required).put("value", value)
                .put("options", options).put("data", "{\"is_numeric\":\"0\"}").put("privacy", new JSONObject());
    }

    /** fields "1": the event form (filled when editing); fields "0": creates or updates the event. */
    private JSONObject addEvent(BackendServer.Request request) throws Exception {
        JSONObject event = request.str("uniqueID").isEmpty() ? null : state.find("events", "id", request.str("uniqueID"));
        if (event != null && !isAdmin(event, request.viewer)) {
            return BackendServer.reply(403, "Only the event's admins may edit it.");
        }
        if ("1".equals(request.str("fields"))) {
            JSONObject values = event == null ? new JSONObject() : event;
            JSONArray categories = new JSONArray();
            JSONArray all = state.list("eventCategories");
            for (int i = 0; i < all.length(); i++) {
                categories.put(new JSONObject().put("value", all.getJSONObject(i).getString("id")).put("name", all.getJSONObject(i).getString("name")));
            }
            JSONArray fields = new JSONArray();
            fields.put(field("title", "text", "Title", "1", values.optString("title"), new JSONArray()));
            fields.put(field("description", "textarea", "Description", "0", values.optString("description"), new JSONArray()));
            fields.put(field("category", "select", "Category", "1", values.optString("category", "1"), categories));
            fields.put(field("location", "map", "Location", "1", values.optString("location"), new JSONArray()));
            fields.put(field("startdate", "datetime", "Start", "1", values.optString("startdate"), new JSONArray()));
            fields.put(field("enddate", "datetime", "End", "1", values.optString("enddate"), new JSONArray()));
            fields.put(field("allday", "checkbox", "All day", "0", values.optString("allday", "0"), new JSONArray()));
            return BackendServer.reply(200, "").put("fields", fields);
        }
        for (String key : new String[]{"title", "location", "startdate", "enddate"}) {
            if (request.str(key).trim().isEmpty()) {
                return BackendServer.reply(400, "The " + key + " is required.");
            }
        }
        boolean created = event == null;
        if (created) {
            event = new JSONObject().put("id", state.newId("events")).put("creator", request.viewer)
                    .put("group", request.str("groupID").isEmpty() ? "0" : request.str("groupID")).put("cover", "avatar2.png").put("lat", "").put("long", "");
            state.list("events").put(event);
            state.list("eventMembers").put(new JSONObject().put("event", event.getString("id")).put("user", request.viewer).put("status", "guest").put("admin", "1"));
        }
        Iterator<String> keys = request.taskData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("uniqueID") && !key.equals("groupID") && !key.equals("fields")) {
                event.put(key, request.taskData.getString(key));
            }
        }
        return BackendServer.reply(200, created ? "The event was created." : "The event was updated.");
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
        int invited = 0;
        for (String user : request.str("userID").split(",")) {
            if (state.user(user.trim()) != null && state.find2("eventMembers", "event", event.getString("id"), "user", user.trim()) < 0) {
                invited++;
                state.list("eventMembers").put(new JSONObject().put("event", event.getString("id")).put("user", user.trim()).put("status", "invited").put("admin", "0"));
                social.notify(user.trim(), "events.invite", viewer.getString("name") + " invited you to " + event.getString("title"),
                        new JSONObject().put("eventID", event.getString("id")), new JSONObject().put("event_title", event.getString("title")).put("actor_avatar", viewer.getString("avatar")), false);
            }
        }
        for (String email : request.str("email").split(",")) {
            if (!email.trim().isEmpty()) {
                invited++;
                state.list("invitations").put(new JSONObject().put("from", request.viewer).put("email", email.trim()).put("message", request.str("message")).put("event", event.getString("id")));
            }
        }
        if (invited == 0) {
            return BackendServer.reply(400, "Nobody was invited.");
        }
        return BackendServer.reply(200, invited == 1 ? "1 invitation sent." : invited + " invitations sent.");
    }
}
