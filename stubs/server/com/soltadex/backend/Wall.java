// Part of the backend stand-in (stubs/server): wall activities, their comments and likes, and
// posting to a wall.
package com.soltadex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Wall {

    private static final int PAGE_LIMIT = 10;

    private final State state;
    private final Social social;

    Wall(BackendServer server, Social social) {
        this.state = server.state;
        this.social = social;
        server.register("wall/activities", this::activities);
        server.register("wall/activityDetail", this::activityDetail);
        server.register("wall/getComments", this::getComments);
        server.register("wall/streamAddComment", this::addComment);
        server.register("wall/editComment", this::editComment);
        server.register("wall/streamRemoveComment", this::removeComment);
        server.register("wall/addlike", request -> like(request, true));
        server.register("wall/unlike", request -> like(request, false));
        server.register("wall/getLikes", request -> likes(state.find("activities", "id", request.str("wallID")), request));
        server.register("wall/getCommentLikes", request -> likes(state.find("comments", "id", request.str("commentID")), request));
        server.register("wall/generateActivity", this::generateActivity);
        server.register("wall/crawl_url", this::crawlUrl);
        server.register("media/videoCategories", request -> BackendServer.reply(200, "").put("categories", state.list("videoCategories")));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    private JSONObject activityRow(JSONObject activity, BackendServer.Request request) throws Exception {
        JSONObject actor = state.user(activity.getString("actor"));
        JSONObject attachment = activity.getJSONObject("attachment");
        JSONArray location = attachment.optJSONArray("location");
        JSONArray likes = activity.getJSONArray("likes");
        JSONObject row = new JSONObject();
        row.put("id", activity.getString("id"));
        row.put("user_id", actor.getString("id").equals(request.viewer) ? "0" : actor.getString("id"));
        row.put("user_name", actor.getString("name"));
        row.put("user_avatar", request.fileUrl(actor.getString("avatar")));
        row.put("message", activity.getString("message"));
        row.put("date", activity.getString("date"));
        row.put("likeCount", String.valueOf(likes.length()));
        row.put("liked", likes.toString().contains("\"" + request.viewer + "\"") ? "1" : "0");
        row.put("commentCount", String.valueOf(state.count("comments", "activity", activity.getString("id"))));
        row.put("location", location != null && location.length() == 3 ? location.getString(0) : "");
        row.put("lat", location != null && location.length() == 3 ? location.getString(1) : "");
        row.put("long", location != null && location.length() == 3 ? location.getString(2) : "");
        JSONObject mood = state.find("moods", "mood_id", attachment.optString("mood"));
        row.put("mood", mood == null || attachment.optString("mood").isEmpty() ? "" : mood.getString("mood_description"));
        row.put("fileUrl", attachment.has("file") ? request.fileUrl(attachment.getString("file")) : "");
        row.put("video_id", attachment.optString("video"));
        return row;
    }

    /** Whether the post's privacy (0 or 10 public, 20 site members, 30 friends, 40 only me) lets the viewer see it. */
    private boolean canSee(JSONObject activity, String viewer) throws Exception {
        String actor = activity.optString("actor");
        String privacy = activity.getJSONObject("attachment").optString("privacy", "0");
        if (actor.equals(viewer) || privacy.isEmpty() || "0".equals(privacy) || "10".equals(privacy) || "20".equals(privacy)) {
            return true;
        }
        return "30".equals(privacy) && "1".equals(social.friendship(viewer, actor));
    }

    /** The stream: the wall activities the viewer may see, the newest first. */
    private JSONObject activities(BackendServer.Request request) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray activities = state.list("activities");
        for (int i = activities.length() - 1; i >= 0; i--) {
            if (canSee(activities.getJSONObject(i), request.viewer)) {
                rows.add(activityRow(activities.getJSONObject(i), request));
            }
        }
        return Social.page("activities", rows, request, PAGE_LIMIT);
    }

    /** One activity by its id, or the one that shared a video (videoID). */
    private JSONObject activityDetail(BackendServer.Request request) throws Exception {
        JSONObject activity = null;
        JSONArray activities = state.list("activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONObject candidate = activities.getJSONObject(i);
            if (candidate.getString("id").equals(request.str("activityID"))
                    || (!request.str("videoID").isEmpty() && candidate.getJSONObject("attachment").optString("video").equals(request.str("videoID")))) {
                activity = candidate;
            }
        }
        if (activity == null || !canSee(activity, request.viewer)) {
            return BackendServer.reply(204, "");
        }
        return BackendServer.reply(200, "").put("activity", activityRow(activity, request));
    }

    private JSONObject commentRow(JSONObject comment, BackendServer.Request request) throws Exception {
        JSONObject author = state.user(comment.getString("user"));
        JSONObject activity = state.find("activities", "id", comment.getString("activity"));
        JSONArray likes = comment.getJSONArray("likes");
        boolean own = author.getString("id").equals(request.viewer);
        JSONObject row = new JSONObject();
        row.put("id", comment.getString("id"));
        row.put("user_id", own ? "0" : author.getString("id"));
        row.put("user_name", author.getString("name"));
        row.put("user_avatar", request.fileUrl(author.getString("avatar")));
        row.put("comment", comment.getString("comment"));
        row.put("date", comment.getString("date"));
        row.put("imageUrl", comment.getString("image").isEmpty() ? "" : request.fileUrl(comment.getString("image")));
        row.put("fileUrl", comment.getString("file").isEmpty() ? "" : request.fileUrl(comment.getString("file")));
        row.put("fileType", comment.getString("file").isEmpty() ? "" : "multimedia");
        row.put("deleteAllowed", own || activity.getString("actor").equals(request.viewer) ? "1" : "0");
        row.put("likeAllowed", "1");
        row.put("liked", likes.toString().contains("\"" + request.viewer + "\"") ? "1" : "0");
        row.put("likeCount", String.valueOf(likes.length()));
        row.put("user_profile", social.profileAccess(author.getString("id"), request.viewer));
        row.put("profile_access", social.profileAccess(author.getString("id"), request.viewer));
        return row;
    }

    private JSONObject getComments(BackendServer.Request request) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray comments = state.list("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i).getString("activity").equals(request.str("wallID"))) {
                rows.add(commentRow(comments.getJSONObject(i), request));
            }
        }
        if (rows.isEmpty()) {
            return BackendServer.reply(200, "").put("pageLimit", PAGE_LIMIT).put("total", 0).put("comments", new JSONArray());
        }
        return Social.page("comments", rows, request, PAGE_LIMIT);
    }

    /** Keeps the uploaded file as the comment's picture or audio clip. */
    private void attach(JSONObject comment, BackendServer.Request request) throws Exception {
        if (request.fileBytes == null) {
            return;
        }
        String kept = state.keep(request.fileName, request.fileBytes);
        String name = request.fileName.toLowerCase(Locale.US);
        boolean image = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif");
        comment.put(image ? "image" : "file", kept);
    }

    private JSONObject addComment(BackendServer.Request request) throws Exception {
        JSONObject activity = state.find("activities", "id", request.str("id"));
        if (activity == null || (request.str("comment").trim().isEmpty() && request.fileBytes == null)) {
            return BackendServer.reply(400, "The comment is empty.");
        }
        JSONObject comment = new JSONObject();
        comment.put("id", state.newId("comments"));
        comment.put("activity", activity.getString("id"));
        comment.put("user", request.viewer);
        comment.put("comment", request.str("comment"));
        comment.put("image", "");
        comment.put("file", "");
        comment.put("date", now());
        comment.put("likes", new JSONArray());
        attach(comment, request);
        state.list("comments").put(comment);
        if (!activity.getString("actor").equals(request.viewer)) {
            JSONObject viewer = state.user(request.viewer);
            social.notify(activity.getString("actor"), "profile.activity.add.comment", viewer.getString("name") + " commented on your post",
                    new JSONObject().put("actID", activity.getString("id")), new JSONObject().put("actor_name", viewer.getString("name")).put("actor_avatar", viewer.getString("avatar")), false);
        }
        return BackendServer.reply(200, "");
    }

    private JSONObject editComment(BackendServer.Request request) throws Exception {
        JSONObject comment = state.find("comments", "id", request.str("id"));
        if (comment == null || !comment.getString("user").equals(request.viewer)) {
            return BackendServer.reply(400, "Only your own comments can be edited.");
        }
        comment.put("comment", request.str("comment"));
        if ("-1".equals(request.str("image_change"))) {
            comment.put("image", "");
        }
        attach(comment, request);
        return BackendServer.reply(200, "");
    }

    private JSONObject removeComment(BackendServer.Request request) throws Exception {
        JSONObject comment = state.find("comments", "id", request.str("id"));
        if (comment == null || !"1".equals(commentRow(comment, request).getString("deleteAllowed"))) {
            return BackendServer.reply(400, "You may not delete this comment.");
        }
        JSONArray comments = state.list("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (comments.getJSONObject(i) == comment) {
                comments.remove(i);
            }
        }
        return BackendServer.reply(200, "");
    }

    /** Likes or unlikes a comment (type "comment") or an activity (type "activity"). */
    private JSONObject like(BackendServer.Request request, boolean like) throws Exception {
        JSONObject item = state.find("comment".equals(request.str("type")) ? "comments" : "activities", "id", request.str("uniqueID"));
        if (item == null) {
            return BackendServer.reply(400, "Nothing to like.");
        }
        JSONArray likes = item.getJSONArray("likes");
        int index = -1;
        for (int i = 0; i < likes.length(); i++) {
            if (likes.getString(i).equals(request.viewer)) {
                index = i;
            }
        }
        if (like && index < 0) {
            likes.put(request.viewer);
        } else if (!like && index >= 0) {
            likes.remove(index);
        }
        return BackendServer.reply(200, "");
    }

    private JSONObject likes(JSONObject item, BackendServer.Request request) throws Exception {
        JSONArray rows = new JSONArray();
        JSONArray likes = item == null ? new JSONArray() : item.getJSONArray("likes");
        for (int i = 0; i < likes.length(); i++) {
            JSONObject user = state.user(likes.getString(i));
            rows.put(new JSONObject().put("user_id", user.getString("id")).put("user_name", user.getString("name"))
                    .put("user_avatar", request.fileUrl(user.getString("avatar"))).put("profile_access", social.profileAccess(user.getString("id"), request.viewer)));
        }
        return BackendServer.reply(200, "").put("data", rows);
    }

    /** A post by the viewer on a profile, group or event wall, with its audio file. */
    private JSONObject generateActivity(BackendServer.Request request) throws Exception {
        JSONObject given = request.taskData.optJSONObject("attachment");
        if (given == null || request.fileBytes == null) {
            return BackendServer.reply(400, "Choose an audio file to post.");
        }
        JSONObject attachment = new JSONObject();
        attachment.put("type", given.optString("type"));
        attachment.put("file", state.keep(request.fileName, request.fileBytes));
        attachment.put("category", given.optString("categoryId"));
        attachment.put("privacy", given.optString("privacy"));
        attachment.put("mood", given.optString("mood"));
        attachment.put("location", given.optJSONArray("location") == null ? new JSONArray() : given.optJSONArray("location"));
        JSONObject activity = new JSONObject();
        activity.put("id", state.newId("activities"));
        activity.put("actor", request.viewer);
        activity.put("element", given.optString("element", "profile"));
        activity.put("target", given.optString("target").isEmpty() || "0".equals(given.optString("target")) ? request.viewer : given.optString("target"));
        activity.put("message", request.str("message"));
        activity.put("date", now());
        activity.put("attachment", attachment);
        activity.put("likes", new JSONArray());
        state.list("activities").put(activity);
        return BackendServer.reply(200, "");
    }

    /** A video card for a YouTube link: its id, address and thumbnail, and the categories. */
    private JSONObject crawlUrl(BackendServer.Request request) throws Exception {
        Matcher id = Pattern.compile("(?:v=|youtu\\.be/|embed/)([A-Za-z0-9_-]{11})").matcher(request.str("url"));
        if (!id.find()) {
            return BackendServer.reply(400, "This is not a video link.");
        }
        JSONObject video = new JSONObject();
        video.put("id", id.group(1));
        video.put("url", request.str("url"));
        video.put("thumb", request.fileUrl(state.user(request.viewer).getString("avatar")));
        video.put("caption", request.str("url"));
        video.put("description", request.str("url"));
        return BackendServer.reply(200, "").put("data", new JSONObject().put("video", video).put("categories", state.list("videoCategories")));
    }
}
