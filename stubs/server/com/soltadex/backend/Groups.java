// Part of the backend stand-in (stubs/server): groups, their members, discussions,
// announcements and files.
package com.soltadex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class Groups {

    private static final int PAGE_LIMIT = 10;

    private final State state;
    private final Social social;

    Groups(BackendServer server, Social social) {
        this.state = server.state;
        this.social = social;
        server.register("group/groups", this::groups);
        server.register("group/detail", this::detail);
        server.register("group/members", this::members);
        server.register("group/banMembers", this::banMembers);
        server.register("group/setAdmin", this::setAdmin);
        server.register("group/doBanUnbanMember", this::banUnban);
        server.register("group/discussion", this::discussions);
        server.register("group/addDiscussion", this::addDiscussion);
        server.register("group/discussionDetail", request -> post(request, "discussions", "discussionID"));
        server.register("group/announcementDetail", request -> post(request, "announcements", "announcementID"));
        server.register("group/files", this::files);
    }

    private JSONObject membership(String group, String user) {
        int index = state.find2("groupMembers", "group", group, "user", user);
        return index < 0 ? null : state.list("groupMembers").optJSONObject(index);
    }

    private boolean isAdmin(String group, String user) {
        JSONObject member = membership(group, user);
        return member != null && "member".equals(member.optString("status")) && "1".equals(member.optString("admin"));
    }

    private List<JSONObject> membersOf(String group, String status) {
        List<JSONObject> members = new ArrayList<>();
        JSONArray all = state.list("groupMembers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject member = all.optJSONObject(i);
            if (member.optString("group").equals(group) && (status == null || member.optString("status").equals(status))) {
                members.add(member);
            }
        }
        return members;
    }

    private JSONObject groupRow(JSONObject group, BackendServer.Request request) throws Exception {
        JSONObject owner = state.user(group.getString("owner"));
        JSONObject category = state.find("groupCategories", "id", group.getString("category"));
        JSONObject row = new JSONObject();
        row.put("id", group.getString("id"));
        row.put("title", group.getString("title"));
        row.put("description", group.getString("description"));
        row.put("summary", group.getString("summary"));
        row.put("avatar", request.fileUrl(group.getString("avatar")));
        row.put("cover", request.fileUrl(group.getString("cover")));
        row.put("user_name", owner.getString("name"));
        row.put("user_id", owner.getString("id").equals(request.viewer) ? "0" : owner.getString("id"));
        row.put("user_profile", "1");
        row.put("members", String.valueOf(membersOf(group.getString("id"), "member").size()));
        row.put("date", group.getString("date"));
        row.put("category_name", category == null ? "" : category.getString("name"));
        return row;
    }

    /** type "all": the groups by sort and category; type "pending": those inviting the viewer. */
    private JSONObject groups(BackendServer.Request request) throws Exception {
        final boolean pending = "pending".equals(request.str("type"));
        List<JSONObject> groups = new ArrayList<>();
        JSONArray all = state.list("groups");
        for (int i = 0; i < all.length(); i++) {
            JSONObject group = all.getJSONObject(i);
            boolean invited = state.find2("groupInvitations", "group", group.getString("id"), "user", request.viewer) >= 0;
            if (pending ? invited : request.str("categoryID").isEmpty() || group.getString("category").equals(request.str("categoryID"))) {
                groups.add(group);
            }
        }
        final String sort = request.str("sort");
        Collections.sort(groups, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                if ("alphabetical".equals(sort)) {
                    return a.optString("title").compareToIgnoreCase(b.optString("title"));
                }
                if ("mostmembers".equals(sort)) {
                    return membersOf(b.optString("id"), "member").size() - membersOf(a.optString("id"), "member").size();
                }
                return Integer.parseInt(b.optString("id")) - Integer.parseInt(a.optString("id"));
            }
        });
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject group : groups) {
            rows.add(groupRow(group, request));
        }
        JSONObject reply = Social.page("groups", rows, request, PAGE_LIMIT);
        if (!pending && request.taskData.optInt("pageNO", 1) == 1) {
            reply.put("categories", state.list("groupCategories"));
        }
        return reply;
    }

    /** One group with the viewer's place in it. */
    private JSONObject detail(BackendServer.Request request) throws Exception {
        JSONObject group = state.find("groups", "id", request.str("groupID"));
        if (group == null) {
            return BackendServer.reply(204, "");
        }
        JSONObject row = groupRow(group, request);
        JSONObject member = membership(group.getString("id"), request.viewer);
        row.put("isMember", member != null && "member".equals(member.optString("status")) ? "1" : "0");
        row.put("isAdmin", isAdmin(group.getString("id"), request.viewer) ? "1" : "0");
        return BackendServer.reply(200, "").put("group", row);
    }

    private JSONObject memberRow(JSONObject member, BackendServer.Request request, String group) throws Exception {
        JSONObject user = state.user(member.getString("user"));
        JSONObject row = social.memberRow(user, request);
        row.put("isAdmin", "1".equals(member.optString("admin")) ? "1" : "0");
        row.put("isOwner", user.getString("id").equals(state.find("groups", "id", group).getString("owner")) ? "1" : "0");
        row.put("canAdmin", "1".equals(member.optString("admin")) ? "0" : "1");
        row.put("isBanned", "banned".equals(member.optString("status")) ? "1" : "0");
        return row;
    }

    /** waiting "1": the join requests; otherwise the members (with isinvited for the group's event). */
    private JSONObject members(BackendServer.Request request) throws Exception {
        String group = request.str("uniqueID");
        List<JSONObject> rows = new ArrayList<>();
        JSONObject event = Events.eventOf(state, group);
        for (JSONObject member : membersOf(group, "1".equals(request.str("waiting")) ? "waiting" : "member")) {
            if (member.getString("user").equals(request.viewer)) {
                continue;
            }
            JSONObject row = memberRow(member, request, group);
            row.put("isinvited", event != null && state.find2("eventMembers", "event", event.getString("id"), "user", member.getString("user")) >= 0 ? "1" : "0");
            rows.add(row);
        }
        return Social.page("members", rows, request, PAGE_LIMIT);
    }

    /** The group's members and banned members, for its admins' list. */
    private JSONObject banMembers(BackendServer.Request request) throws Exception {
        String group = request.str("uniqueID");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject member : membersOf(group, null)) {
            if (!"waiting".equals(member.optString("status"))) {
                rows.add(memberRow(member, request, group));
            }
        }
        return Social.page("members", rows, request, PAGE_LIMIT);
    }

    private JSONObject setAdmin(BackendServer.Request request) throws Exception {
        JSONObject member = membership(request.str("uniqueID"), request.str("memberID"));
        if (member == null || !isAdmin(request.str("uniqueID"), request.viewer)) {
            return BackendServer.reply(403, "Only the group's admins may do that.");
        }
        member.put("admin", "1".equals(request.str("action")) ? "1" : "0");
        return BackendServer.reply(200, "");
    }

    /** action "1" lifts a ban (the member leaves the group), "0" bans. */
    private JSONObject banUnban(BackendServer.Request request) throws Exception {
        String group = request.str("uniqueID");
        JSONObject member = membership(group, request.str("memberID"));
        if (member == null || !isAdmin(group, request.viewer)) {
            return BackendServer.reply(403, "Only the group's admins may do that.");
        }
        if ("1".equals(request.str("action"))) {
            if (!"banned".equals(member.optString("status"))) {
                return BackendServer.reply(400, "This member is not banned.");
            }
            state.list("groupMembers").remove(state.find2("groupMembers", "group", group, "user", request.str("memberID")));
        } else {
            member.put("status", "banned").put("admin", "0");
        }
        return BackendServer.reply(200, "");
    }

    private JSONObject discussions(BackendServer.Request request) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = state.list("discussions");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject discussion = all.getJSONObject(i);
            if (discussion.getString("group").equals(request.str("uniqueID"))) {
                JSONObject author = state.user(discussion.getString("user"));
                rows.add(new JSONObject().put("id", discussion.getString("id")).put("title", discussion.getString("title"))
                        .put("user_name", author.getString("name")).put("user_avatar", request.fileUrl(author.getString("avatar")))
                        .put("date", discussion.getString("date")).put("topics", String.valueOf(discussion.getJSONArray("replies").length())));
            }
        }
        if (rows.isEmpty()) {
            return BackendServer.reply(200, "").put("pageLimit", PAGE_LIMIT).put("total", 0).put("discussions", new JSONArray());
        }
        return Social.page("discussions", rows, request, PAGE_LIMIT);
    }

    private JSONObject addDiscussion(BackendServer.Request request) throws Exception {
        String group = request.str("uniqueID");
        if (membership(group, request.viewer) == null || request.str("title").trim().isEmpty()) {
            return BackendServer.reply(400, "A discussion needs a title, and only members may start one.");
        }
        JSONObject discussion = new JSONObject();
        discussion.put("id", state.newId("discussions"));
        discussion.put("group", group);
        discussion.put("title", request.str("title"));
        discussion.put("message", request.str("message"));
        discussion.put("file", request.str("file"));
        discussion.put("user", request.viewer);
        discussion.put("date", Wall.now());
        discussion.put("replies", new JSONArray());
        state.list("discussions").put(discussion);
        JSONObject viewer = state.user(request.viewer);
        String title = state.find("groups", "id", group).getString("title");
        for (JSONObject member : membersOf(group, "member")) {
            if (!member.getString("user").equals(request.viewer)) {
                social.notify(member.getString("user"), "groups.create.discussion", viewer.getString("name") + " started a discussion in " + title,
                        new JSONObject().put("groupID", group).put("discussionID", discussion.getString("id")),
                        new JSONObject().put("group_name", title).put("actor_avatar", viewer.getString("avatar")), false);
            }
        }
        return BackendServer.reply(200, "");
    }

    /** A discussion (with its replies) or an announcement. */
    private JSONObject post(BackendServer.Request request, String list, String key) throws Exception {
        JSONObject post = state.find(list, "id", request.str(key));
        if (post == null) {
            return BackendServer.reply(204, "");
        }
        JSONObject author = state.user(post.getString("user"));
        JSONObject row = new JSONObject().put("id", post.getString("id")).put("title", post.getString("title")).put("message", post.getString("message"))
                .put("user_name", author.getString("name")).put("user_avatar", request.fileUrl(author.getString("avatar"))).put("date", post.getString("date"));
        JSONArray replies = new JSONArray();
        JSONArray given = post.optJSONArray("replies");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject reply = given.getJSONObject(i);
            replies.put(new JSONObject().put("user_name", state.user(reply.getString("user")).getString("name")).put("message", reply.getString("message")).put("date", reply.getString("date")));
        }
        return BackendServer.reply(200, "").put("data", row.put("replies", replies));
    }

    /** type "group": the group's files; type "delete": removes a file (uploader or admin). */
    private JSONObject files(BackendServer.Request request) throws Exception {
        JSONArray all = state.list("groupFiles");
        if ("delete".equals(request.str("type"))) {
            for (int i = 0; i < all.length(); i++) {
                JSONObject file = all.getJSONObject(i);
                if (file.getString("id").equals(request.str("uniqueID")) && (file.getString("user").equals(request.viewer) || isAdmin(file.getString("group"), request.viewer))) {
                    all.remove(i);
                    return BackendServer.reply(200, "The file was removed.");
                }
            }
            return BackendServer.reply(403, "You may not remove this file.");
        }
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject file = all.getJSONObject(i);
            if (file.getString("group").equals(request.str("uniqueID"))) {
                boolean allowed = file.getString("user").equals(request.viewer) || isAdmin(file.getString("group"), request.viewer);
                rows.add(new JSONObject().put("id", file.getString("id")).put("name", file.getString("name")).put("size", file.getString("size"))
                        .put("hits", file.getString("hits")).put("user_name", state.user(file.getString("user")).getString("name"))
                        .put("date", file.getString("date")).put("deleteAllowed", allowed ? "1" : "0").put("url", request.fileUrl(file.getString("file"))));
            }
        }
        return Social.page("files", rows, request, PAGE_LIMIT);
    }
}
