// Part of the backend stand-in (stubs/server): members, friendships and notifications, with the
// accept and reject answers that notifications offer.
package com.soltadex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class Social {

    private static final int PAGE_LIMIT = 10;
    private static final int NOTIFICATIONS_PAGE = 10;

    private final State state;

    Social(BackendServer server) {
        this.state = server.state;
        server.register("friend/members", this::members);
        server.register("friend/addfriend", this::addFriend);
        server.register("user/notifications", this::notifications);
        server.register("group/doAcceptRejectInvitation", this::answerGroupInvitation);
        server.register("group/approveMember", request -> answerJoin(request, "groupMembers", "group", "member", "groups.member.approved", "groupID"));
        server.register("group/removeMember", request -> answerJoin(request, "groupMembers", "group", null, null, null));
        server.register("event/approveMember", request -> answerJoin(request, "eventMembers", "event", "guest", "events.invitation.approved", "eventID"));
        server.register("event/removeMember", request -> answerJoin(request, "eventMembers", "event", null, null, null));
    }

    //region friendships

    /** 1 friends, 2 a request from viewer to other, 3 a request from other to viewer, 4 none. */
    String friendship(String viewer, String other) {
        JSONArray friends = state.list("friendships");
        for (int i = 0; i < friends.length(); i++) {
            JSONObject pair = friends.optJSONObject(i);
            if ((pair.optString("a").equals(viewer) && pair.optString("b").equals(other)) || (pair.optString("b").equals(viewer) && pair.optString("a").equals(other))) {
                return "1";
            }
        }
        JSONArray requests = state.list("friendRequests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i);
            if (request.optString("from").equals(viewer) && request.optString("to").equals(other)) {
                return "2";
            }
            if (request.optString("from").equals(other) && request.optString("to").equals(viewer)) {
                return "3";
            }
        }
        return "4";
    }

    int friendsCount(String user) {
        int count = 0;
        JSONArray friends = state.list("friendships");
        for (int i = 0; i < friends.length(); i++) {
            JSONObject pair = friends.optJSONObject(i);
            if (pair.optString("a").equals(user) || pair.optString("b").equals(user)) {
                count++;
            }
        }
        return count;
    }

    /** A member as a list row, seen by the viewer ("0" as the viewer's own id). */
    JSONObject memberRow(JSONObject user, BackendServer.Request request) throws Exception {
        String id = user.getString("id");
        JSONObject row = new JSONObject();
        row.put("user_id", id.equals(request.viewer) ? "0" : id);
        row.put("user_name", user.getString("name"));
        row.put("user_avatar", request.fileUrl(user.getString("avatar")));
        row.put("user_online", user.optString("online", "0"));
        row.put("friendship_status", friendship(request.viewer, id));
        row.put("friendsCount", String.valueOf(friendsCount(id)));
        row.put("field_donaine_dactivite", user.optString("domain"));
        row.put("FIELD_POSTE_OCUPPE", user.optString("job"));
        row.put("show_add_as_friend_text", "1");
        row.put("show_follow_icon", "0");
        row.put("show_add_as_friend_icon", "0");
        row.put("user_profile", "1");
        row.put("profile_access", "1");
        row.put("is_featured", user.optString("featured", "0"));
        row.put("is_blocked", "0");
        row.put("is_ignored", "0");
        row.put("adminAccess", new JSONObject().put("canBeFeatured", "0").put("canBeBanned", "0"));
        return row;
    }

    /** One page of rows under the given key, with pageLimit and total; 204 for an empty first page. */
    static JSONObject page(String key, List<JSONObject> rows, BackendServer.Request request, int limit) throws Exception {
        int pageNo = Math.max(1, request.taskData.optInt("pageNO", 1));
        if (rows.isEmpty()) {
            return BackendServer.reply(204, "");
        }
        JSONArray items = new JSONArray();
        for (int i = (pageNo - 1) * limit; i < Math.min(rows.size(), pageNo * limit); i++) {
            items.put(rows.get(i));
        }
        return BackendServer.reply(200, "").put("pageLimit", limit).put("total", rows.size()).put(key, items);
    }

    private JSONObject members(BackendServer.Request request) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray users = state.list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.getString("id").equals(request.viewer) && "1".equals(user.optString("activated"))) {
                rows.add(memberRow(user, request));
            }
        }
        return page("member", rows, request, PAGE_LIMIT);
    }

    private JSONObject addFriend(BackendServer.Request request) throws Exception {
        String target = request.str("memberId");
        JSONObject user = state.user(target);
        if (user == null || target.equals(request.viewer) || !"4".equals(friendship(request.viewer, target))) {
            return BackendServer.reply(400, "A friend request cannot be sent to this member.");
        }
        state.list("friendRequests").put(new JSONObject().put("from", request.viewer).put("to", target).put("message", request.str("message")));
        JSONObject viewer = state.user(request.viewer);
        notify(target, "friends.request.connection", viewer.getString("name") + " wants to be your friend", new JSONObject().put("actorID", request.viewer),
                new JSONObject().put("actor_name", viewer.getString("name")).put("actor_avatar", viewer.getString("avatar")), true);
        return BackendServer.reply(200, "Friend request sent.");
    }

    //endregion

    //region notifications

    /** Adds a notification for a member; actionable ones wait for an answer. */
    void notify(String to, String type, String message, JSONObject details, JSONObject metadata, boolean actionable) throws Exception {
        JSONArray all = state.list("notifications");
        JSONObject notification = new JSONObject();
        notification.put("id", String.valueOf(all.length() + 1));
        notification.put("to", to);
        notification.put("type", type);
        notification.put("message", message);
        notification.put("details", details);
        notification.put("metadata", metadata);
        notification.put("actionable", actionable ? "1" : "0");
        notification.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        all.put(notification);
    }

    private JSONObject notificationRow(JSONObject notification, BackendServer.Request request) throws Exception {
        JSONObject row = new JSONObject(notification.toString());
        JSONObject metadata = row.getJSONObject("metadata");
        metadata.put("actor_avatar", request.fileUrl(metadata.optString("actor_avatar")));
        row.remove("to");
        return row;
    }

    /** type1: the viewer's unanswered actionable ones; type2: the others, newest first, after last_id. */
    private JSONObject notifications(BackendServer.Request request) throws Exception {
        String lastId = request.taskData.optString("last_id", "0");
        JSONArray type1 = new JSONArray();
        List<JSONObject> others = new ArrayList<>();
        JSONArray all = state.list("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject notification = all.getJSONObject(i);
            if (!notification.getString("to").equals(request.viewer)) {
                continue;
            }
            if ("1".equals(notification.optString("actionable"))) {
                if ("0".equals(lastId)) {
                    type1.put(notificationRow(notification, request));
                }
            } else if ("0".equals(lastId) || Integer.parseInt(notification.getString("id")) < Integer.parseInt(lastId)) {
                others.add(notification);
            }
        }
        Collections.reverse(others);
        JSONArray type2 = new JSONArray();
        for (int i = 0; i < Math.min(NOTIFICATIONS_PAGE, others.size()); i++) {
            type2.put(notificationRow(others.get(i), request));
        }
        return BackendServer.reply(200, "").put("data", new JSONObject().put("type1", type1).put("type2", type2));
    }

    /** Marks the viewer's actionable notifications of a type and detail value as answered. */
    private void answered(String viewer, String type, String key, String value) {
        JSONArray all = state.list("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject notification = all.optJSONObject(i);
            if (notification.optString("to").equals(viewer) && notification.optString("type").equals(type)
                    && notification.optJSONObject("details").optString(key).equals(value)) {
                try {
                    notification.put("actionable", "0");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private JSONObject answerGroupInvitation(BackendServer.Request request) throws Exception {
        String group = request.str("uniqueID");
        JSONArray invitations = state.list("groupInvitations");
        for (int i = 0; i < invitations.length(); i++) {
            JSONObject invitation = invitations.getJSONObject(i);
            if (invitation.getString("group").equals(group) && invitation.getString("user").equals(request.viewer)) {
                invitations.remove(i);
                if ("1".equals(request.str("type"))) {
                    state.list("groupMembers").put(new JSONObject().put("group", group).put("user", request.viewer).put("status", "member").put("admin", "0"));
                }
                answered(request.viewer, "groups.invite", "groupID", group);
                return BackendServer.reply(200, "1".equals(request.str("type")) ? "You joined the group." : "Invitation declined.");
            }
        }
        return BackendServer.reply(400, "There is no such invitation.");
    }

    /** A waiting member of a group or event approved (as status) or turned away (status null). */
    private JSONObject answerJoin(BackendServer.Request request, String list, String key, String status, String notifyType, String detailKey) throws Exception {
        String id = request.str("uniqueID");
        String member = request.taskData.has("memberID") ? request.str("memberID") : request.str("memberId");
        JSONArray members = state.list(list);
        for (int i = 0; i < members.length(); i++) {
            JSONObject row = members.getJSONObject(i);
            if (row.getString(key).equals(id) && row.getString("user").equals(member)) {
                if (status == null) {
                    members.remove(i);
                } else {
                    row.put("status", status);
                    notify(member, notifyType, "Your request to join was approved", new JSONObject().put(detailKey, id), new JSONObject().put("actor_name", "").put("event_title", "").put("group_name", ""), false);
                }
                answered(request.viewer, "group".equals(key) ? "groups.member.join" : "event.join.request", "actorID", member);
                return BackendServer.reply(200, "");
            }
        }
        return BackendServer.reply(400, "There is no such member.");
    }

    //endregion
}
