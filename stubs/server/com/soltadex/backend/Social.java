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
        server.register("friend/friends", this::friends);
        server.register("friend/friendRequests", this::friendRequests);
        server.register("friend/approveRequest", this::approveRequest);
        server.register("friend/removeFriend", this::removeFriend);
        server.register("friend/deleteSentFriendReq", request -> removeRequest(request.viewer, request.str("memberId")) ? BackendServer.reply(200, "") : BackendServer.reply(400, "There is no such request."));
        server.register("friend/blockUnblockUser", request -> toggle(request, "blocks", "block"));
        server.register("friend/ignoreUnignoreUser", request -> toggle(request, "ignores", "ignore"));
        server.register("friend/doFeaturedUnfeaturedUser", request -> adminFlag(request, "featured", "0".equals(request.str("action")) ? "1" : "0"));
        server.register("friend/doBanUnbanUser", request -> adminFlag(request, "banned", "0".equals(request.str("action")) ? "1" : "0"));
        server.register("friend/inviteFriend", this::inviteFriend);
        server.register("friend/search", this::search);
        server.register("user/profile", this::profile);
        server.register("user/advanceSearch", this::advanceSearch);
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
        String access = profileAccess(id, request.viewer);
        row.put("show_add_as_friend_text", !id.equals(request.viewer) && "1".equals(access) && !listed("blocks", request.viewer, id) ? "1" : "0");
        // The stand-in keeps no followers and offers friendship by the text button alone.
        row.put("show_follow_icon", "0");
        row.put("show_add_as_friend_icon", "0");
        row.put("user_profile", access);
        row.put("profile_access", access);
        row.put("is_featured", user.optString("featured", "0"));
        row.put("is_blocked", listed("blocks", request.viewer, id) ? "1" : "0");
        row.put("is_ignored", listed("ignores", request.viewer, id) ? "1" : "0");
        row.put("user_lat", user.optString("lat"));
        row.put("user_long", user.optString("long"));
        row.put("isinvited", "0");
        String admin = isAdmin(request.viewer) ? "1" : "0";
        row.put("adminAccess", new JSONObject().put("canBeFeatured", admin).put("canBeBanned", admin));
        return row;
    }

    /** "1" when the viewer may open the member's profile: the member has not blocked the viewer. */
    String profileAccess(String user, String viewer) {
        return user.equals(viewer) || !listed("blocks", user, viewer) ? "1" : "0";
    }

    boolean isAdmin(String user) {
        JSONObject viewer = state.user(user);
        return viewer != null && "1".equals(viewer.optString("admin"));
    }

    boolean visible(JSONObject user) {
        return "1".equals(user.optString("activated")) && !"1".equals(user.optString("banned"));
    }

    private boolean listed(String list, String by, String user) {
        return state.find2(list, "by", by, "user", user) >= 0;
    }

    /** The member whose id the request names ("0" or nothing: the viewer). */
    private String target(BackendServer.Request request, String key) {
        String id = request.str(key);
        return id.isEmpty() || "0".equals(id) ? request.viewer : id;
    }

    private List<String> friendIds(String user) {
        List<String> ids = new ArrayList<>();
        JSONArray friends = state.list("friendships");
        for (int i = 0; i < friends.length(); i++) {
            JSONObject pair = friends.optJSONObject(i);
            if (pair.optString("a").equals(user)) {
                ids.add(pair.optString("b"));
            } else if (pair.optString("b").equals(user)) {
                ids.add(pair.optString("a"));
            }
        }
        return ids;
    }

    private List<JSONObject> rows(List<String> ids, BackendServer.Request request, String filter) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (String id : ids) {
            JSONObject user = state.user(id);
            if (user != null && visible(user) && (filter == null || user.getString("name").toLowerCase(Locale.US).contains(filter)
                    || user.getString("username").toLowerCase(Locale.US).contains(filter))) {
                rows.add(memberRow(user, request));
            }
        }
        return rows;
    }

    private JSONObject friends(BackendServer.Request request) throws Exception {
        String name = request.str("name").trim().toLowerCase(Locale.US);
        return page("member", rows(friendIds(target(request, "userID")), request, name.isEmpty() ? null : name), request, PAGE_LIMIT);
    }

    /** The requests waiting for the viewer (type "received") or sent by the viewer ("sent"). */
    private JSONObject friendRequests(BackendServer.Request request) throws Exception {
        boolean received = !"sent".equals(request.str("type"));
        List<String> ids = new ArrayList<>();
        JSONArray requests = state.list("friendRequests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject pending = requests.getJSONObject(i);
            if (received && pending.getString("to").equals(request.viewer)) {
                ids.add(pending.getString("from"));
            } else if (!received && pending.getString("from").equals(request.viewer)) {
                ids.add(pending.getString("to"));
            }
        }
        return page("member", rows(ids, request, null), request, PAGE_LIMIT);
    }

    private boolean removeRequest(String from, String to) {
        int index = state.find2("friendRequests", "from", from, "to", to);
        if (index >= 0) {
            state.list("friendRequests").remove(index);
        }
        return index >= 0;
    }

    /** action "1" makes the requester a friend, "0" turns the request down. */
    private JSONObject approveRequest(BackendServer.Request request) throws Exception {
        String from = request.str("memberId");
        if (!removeRequest(from, request.viewer)) {
            return BackendServer.reply(400, "There is no such request.");
        }
        answered(request.viewer, "friends.request.connection", "actorID", from);
        if ("1".equals(request.str("action"))) {
            state.list("friendships").put(new JSONObject().put("a", from).put("b", request.viewer));
            JSONObject viewer = state.user(request.viewer);
            notify(from, "friends.create.connection", viewer.getString("name") + " and you are now friends", new JSONObject().put("actorID", request.viewer),
                    new JSONObject().put("actor_name", viewer.getString("name")).put("actor_avatar", viewer.getString("avatar")), false);
        }
        return BackendServer.reply(200, "");
    }

    private JSONObject removeFriend(BackendServer.Request request) throws Exception {
        String other = request.str("memberId");
        int index = state.find2("friendships", "a", other, "b", request.viewer);
        if (index < 0) {
            index = state.find2("friendships", "a", request.viewer, "b", other);
        }
        if (index < 0) {
            return BackendServer.reply(400, "You are not friends.");
        }
        state.list("friendships").remove(index);
        return BackendServer.reply(200, "");
    }

    /** Form 1 {userID, action "0" add / "1" remove}; form 2 {memberId, type "block" / "unblock"}. */
    private JSONObject toggle(BackendServer.Request request, String list, String word) throws Exception {
        boolean formTwo = request.taskData.has("type");
        String user = formTwo ? request.str("memberId") : request.str("userID");
        boolean add = formTwo ? word.equals(request.str("type")) : "0".equals(request.str("action"));
        int index = state.find2(list, "by", request.viewer, "user", user);
        if (add && index < 0) {
            state.list(list).put(new JSONObject().put("by", request.viewer).put("user", user));
        } else if (!add && index >= 0) {
            state.list(list).remove(index);
        }
        return BackendServer.reply(200, "");
    }

    private JSONObject adminFlag(BackendServer.Request request, String flag, String value) throws Exception {
        JSONObject user = state.user(request.str("userID"));
        if (!isAdmin(request.viewer) || user == null) {
            return BackendServer.reply(403, "Only site administrators may do that.");
        }
        user.put(flag, value);
        return BackendServer.reply(200, "");
    }

    private JSONObject inviteFriend(BackendServer.Request request) throws Exception {
        String[] emails = request.str("email").split(",");
        int count = 0;
        for (String email : emails) {
            if (!email.trim().isEmpty()) {
                state.list("invitations").put(new JSONObject().put("from", request.viewer).put("email", email.trim()).put("message", request.str("message")));
                count++;
            }
        }
        return count == 0 ? BackendServer.reply(400, "No address given.") : BackendServer.reply(200, "Invitations sent.");
    }

    /** Members whose name or username holds the keyword. */
    private JSONObject search(BackendServer.Request request) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray users = state.list("users");
        for (int i = 0; i < users.length(); i++) {
            if (!users.getJSONObject(i).getString("id").equals(request.viewer)) {
                ids.add(users.getJSONObject(i).getString("id"));
            }
        }
        return page("member", rows(ids, request, request.str("keyword").trim().toLowerCase(Locale.US)), request, PAGE_LIMIT);
    }

    private JSONObject profile(BackendServer.Request request) throws Exception {
        JSONObject user = state.user(target(request, "userID"));
        if (user == null || !visible(user)) {
            return BackendServer.reply(404, "No such member.");
        }
        JSONObject row = memberRow(user, request);
        row.put("username", user.getString("username"));
        row.put("cover", request.fileUrl(user.optString("cover")));
        return BackendServer.reply(200, "").put("user", row);
    }

    /** Members whose profile values meet every (operator "and") or any ("or") criterion. */
    private JSONObject advanceSearch(BackendServer.Request request) throws Exception {
        JSONArray criteria = request.taskData.optJSONArray("formData");
        boolean all = !"or".equalsIgnoreCase(request.str("operator"));
        List<String> ids = new ArrayList<>();
        JSONArray users = state.list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("id").equals(request.viewer) || ("1".equals(request.str("avatarOnly")) && user.optString("avatar").isEmpty())) {
                continue;
            }
            boolean match = all;
            for (int c = 0; criteria != null && c < criteria.length(); c++) {
                boolean meets = meets(user, criteria.getJSONObject(c));
                match = all ? match && meets : match || meets;
            }
            if (match) {
                ids.add(user.getString("id"));
            }
        }
        return page("member", rows(ids, request, null), request, PAGE_LIMIT);
    }

    private boolean meets(JSONObject user, JSONObject criterion) {
        JSONArray stored = user.optJSONObject("profile") == null ? null : user.optJSONObject("profile").optJSONArray(criterion.optString("fieldid"));
        String have = stored == null ? "" : stored.optString(0).toLowerCase(Locale.US);
        Object wanted = criterion.opt("value");
        List<String> values = new ArrayList<>();
        if (wanted instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) wanted).length(); i++) {
                values.add(((JSONArray) wanted).optString(i).toLowerCase(Locale.US));
            }
        } else {
            values.add(String.valueOf(wanted).toLowerCase(Locale.US));
        }
        for (String value : values) {
            boolean ok = "equal".equalsIgnoreCase(criterion.optString("condition")) ? have.equals(value) : have.contains(value);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** The list requests whose screens handle 204 (nothing found) for their first page; the others get an empty page. */
    private static final List<String> NOTHING_FOUND = java.util.Arrays.asList("user/advanceSearch", "friend/members", "friend/friendRequests",
            "friend/search", "group/groups", "message/sent", "event/events all", "event/events my");

    /** One page of rows under the given key, with pageLimit and total; 204 for an empty first page of the screens that handle it. */
    static JSONObject page(String key, List<JSONObject> rows, BackendServer.Request request, int limit) throws Exception {
        int pageNo = Math.max(1, request.taskData.optInt("pageNO", 1));
        String name = request.body.optString("extView") + "/" + request.body.optString("extTask");
        if (rows.isEmpty() && pageNo == 1 && (NOTHING_FOUND.contains(name) || NOTHING_FOUND.contains(name + " " + request.str("type")))) {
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
            if (!user.getString("id").equals(request.viewer) && visible(user)) {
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
        notification.put("id", state.newId("notifications"));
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

    /** How many notifications wait for the member's answer. */
    int unanswered(String user) {
        JSONArray all = state.list("notifications");
        int count = 0;
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("to").equals(user) && "1".equals(all.optJSONObject(i).optString("actionable"))) {
                count++;
            }
        }
        return count;
    }

    /** Drops the viewer's actionable notifications of a type and detail value: once answered, they are not offered again. */
    private void answered(String viewer, String type, String key, String value) {
        JSONArray all = state.list("notifications");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject notification = all.optJSONObject(i);
            if (notification.optString("to").equals(viewer) && notification.optString("type").equals(type)
                    && notification.optJSONObject("details").optString(key).equals(value)) {
                all.remove(i);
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
                    JSONObject viewer = state.user(request.viewer);
                    JSONObject joined = "group".equals(key) ? state.find("groups", "id", id) : state.find("events", "id", id);
                    String title = joined == null ? "" : joined.optString("title");
                    notify(member, notifyType, viewer.getString("name") + " approved your request to join " + title, new JSONObject().put(detailKey, id),
                            new JSONObject().put("actor_name", viewer.getString("name")).put("actor_avatar", viewer.getString("avatar"))
                                    .put("event_title", "event".equals(key) ? title : "").put("group_name", "group".equals(key) ? title : ""), false);
                }
                answered(request.viewer, "group".equals(key) ? "groups.member.join" : "event.join.request", "actorID", member);
                return BackendServer.reply(200, "");
            }
        }
        return BackendServer.reply(400, "There is no such member.");
    }

    //endregion
}
