// Part of the backend stand-in (stubs/server): videos.
package com.soltadex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class Media {

    private static final int PAGE_LIMIT = 10;

    private final State state;

    Media(BackendServer server) {
        this.state = server.state;
        server.register("media/allVideos", this::allVideos);
        server.register("media/myVideos", this::myVideos);
        server.register("media/searchVideo", this::searchVideo);
        server.register("media/videoDetail", this::videoDetail);
        server.register("media/createVideo", this::createVideo);
        server.register("media/saveVideoInformation", this::saveVideoInformation);
        server.register("media/myAlbums", this::myAlbums);
        server.register("media/allAlbums", this::allAlbums);
        server.register("media/photos", this::photos);
        server.register("media/createAlbum", this::createAlbum);
        server.register("media/setCover", this::setCover);
    }

    private JSONObject albumRow(JSONObject album, BackendServer.Request request) throws Exception {
        JSONObject owner = state.user(album.getString("owner"));
        String thumb = "avatar1.png";
        JSONArray photos = state.list("photos");
        for (int i = photos.length() - 1; i >= 0; i--) {
            if (photos.getJSONObject(i).getString("album").equals(album.getString("id"))) {
                thumb = photos.getJSONObject(i).getString("thumb");
            }
        }
        return new JSONObject().put("id", album.getString("id")).put("name", album.getString("name")).put("thumb", request.fileUrl(thumb))
                .put("location", album.getString("location")).put("date", album.getString("date")).put("user_name", owner.getString("name"))
                .put("viewCount", album.getString("viewCount")).put("commentCount", album.getString("commentCount"))
                .put("count", String.valueOf(state.count("photos", "album", album.getString("id"))));
    }

    /** sort "alphabetical" by name, otherwise the newest first. */
    private JSONObject albums(BackendServer.Request request, String type, String owner) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray albums = state.list("albums");
        for (int i = albums.length() - 1; i >= 0; i--) {
            JSONObject album = albums.getJSONObject(i);
            if (album.getString("type").equals(type) && (owner == null || album.getString("owner").equals(owner))) {
                rows.add(albumRow(album, request));
            }
        }
        if ("alphabetical".equals(request.str("sort"))) {
            java.util.Collections.sort(rows, new java.util.Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return a.optString("name").compareToIgnoreCase(b.optString("name"));
                }
            });
        }
        if (rows.isEmpty()) {
            return BackendServer.reply(200, "").put("pageLimit", PAGE_LIMIT).put("total", 0).put("albums", new JSONArray());
        }
        return Social.page("albums", rows, request, PAGE_LIMIT);
    }

    private JSONObject myAlbums(BackendServer.Request request) throws Exception {
        String user = request.str("userID");
        return albums(request, "user", user.isEmpty() || "0".equals(user) ? request.viewer : user);
    }

    private JSONObject allAlbums(BackendServer.Request request) throws Exception {
        return albums(request, "event".equals(request.str("type")) ? "event" : "group", null);
    }

    /** One page (of limit photos) of an album. */
    private JSONObject photos(BackendServer.Request request) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray photos = state.list("photos");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            if (photo.getString("album").equals(request.str("albumID"))) {
                rows.add(new JSONObject().put("id", photo.getString("id")).put("caption", photo.getString("caption"))
                        .put("thumb", request.fileUrl(photo.getString("thumb"))).put("url", request.fileUrl(photo.getString("url"))));
            }
        }
        int limit = request.taskData.optInt("limit", 6);
        int pageNo = Math.max(1, request.taskData.optInt("pageNO", 1));
        if ((pageNo - 1) * limit >= rows.size()) {
            return BackendServer.reply(204, "");
        }
        return Social.page("photos", rows, request, limit);
    }

    private JSONObject createAlbum(BackendServer.Request request) throws Exception {
        if (request.str("name").trim().isEmpty()) {
            return BackendServer.reply(400, "An album needs a name.");
        }
        JSONObject album = new JSONObject().put("id", state.newId("albums")).put("name", request.str("name").trim())
                .put("owner", request.viewer).put("type", "user").put("group", "0").put("event", "0").put("location", request.str("location"))
                .put("date", Wall.now().substring(0, 10)).put("viewCount", "0").put("commentCount", "0").put("description", request.str("description"));
        state.list("albums").put(album);
        return BackendServer.reply(200, "The album was created.").put("albumID", album.getString("id"));
    }

    /** The photo becomes the viewer's profile cover. */
    private JSONObject setCover(BackendServer.Request request) throws Exception {
        JSONObject photo = state.find("photos", "id", request.str("photoID"));
        if (photo == null) {
            return BackendServer.reply(400, "There is no such photo.");
        }
        state.user(request.viewer).put("cover", photo.getString("url"));
        return BackendServer.reply(200, "The cover was changed.");
    }

    JSONObject videoRow(JSONObject video, BackendServer.Request request) throws Exception {
        JSONObject owner = state.user(video.getString("owner"));
        JSONObject category = state.find("videoCategories", "id", video.getString("category"));
        JSONObject row = new JSONObject();
        row.put("id", video.getString("id"));
        row.put("caption", video.getString("caption"));
        row.put("title", video.getString("caption"));
        row.put("description", video.getString("description"));
        row.put("url", video.getString("url"));
        row.put("thumb", request.fileUrl(video.getString("thumb")));
        row.put("date", video.getString("date"));
        row.put("viewCount", video.getString("viewCount"));
        row.put("user_name", owner.getString("name"));
        row.put("user_id", owner.getString("id").equals(request.viewer) ? "0" : owner.getString("id"));
        row.put("categoryId", video.getString("category"));
        row.put("categoryName", category == null ? "" : category.getString("name"));
        row.put("permissions", video.getString("permissions"));
        row.put("location", video.optString("location"));
        row.put("lat", video.optString("lat"));
        row.put("long", video.optString("long"));
        return row;
    }

    private JSONObject videoPage(BackendServer.Request request, List<JSONObject> rows) throws Exception {
        if (rows.isEmpty()) {
            return BackendServer.reply(200, "").put("pageLimit", PAGE_LIMIT).put("total", 0).put("videos", new JSONArray());
        }
        return Social.page("videos", rows, request, PAGE_LIMIT);
    }

    private List<JSONObject> videos(BackendServer.Request request, String owner, String group, String status, String query, String category) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray videos = state.list("videos");
        for (int i = videos.length() - 1; i >= 0; i--) {
            JSONObject video = videos.getJSONObject(i);
            if ((owner == null || video.getString("owner").equals(owner)) && (group == null || video.getString("group").equals(group))
                    && video.getString("status").equals(status) && (query == null || video.getString("caption").toLowerCase(Locale.US).contains(query))
                    && (category == null || category.isEmpty() || video.getString("category").equals(category))) {
                rows.add(videoRow(video, request));
            }
        }
        if ("mostviewed".equals(request.str("sort"))) {
            java.util.Collections.sort(rows, new java.util.Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Integer.parseInt(b.optString("viewCount", "0")) - Integer.parseInt(a.optString("viewCount", "0"));
                }
            });
        }
        return rows;
    }

    /** A group's videos (groupID), otherwise every ready video. */
    private JSONObject allVideos(BackendServer.Request request) throws Exception {
        return videoPage(request, videos(request, null, request.taskData.has("groupID") ? request.str("groupID") : null, "ready", null, null));
    }

    private JSONObject searchVideo(BackendServer.Request request) throws Exception {
        return videoPage(request, videos(request, null, null, "ready", request.str("query").toLowerCase(Locale.US), null));
    }

    /** A member's ready videos (userID; none or "0": the viewer), or with status "pending" the viewer's pending ones. */
    private JSONObject myVideos(BackendServer.Request request) throws Exception {
        boolean pending = "pending".equals(request.str("status"));
        String user = request.str("userID");
        String owner = pending || user.isEmpty() || "0".equals(user) ? request.viewer : user;
        JSONObject reply = videoPage(request, videos(request, owner, null, pending ? "pending" : "ready", null, request.str("categoryID")));
        if (request.taskData.optInt("pageNO", 1) == 1) {
            reply.put("categories", state.list("videoCategories"));
        }
        return reply;
    }

    private JSONObject videoDetail(BackendServer.Request request) throws Exception {
        JSONObject video = state.find("videos", "id", request.str("videoID"));
        if (video == null) {
            return BackendServer.reply(204, "");
        }
        video.put("viewCount", String.valueOf(Integer.parseInt(video.getString("viewCount")) + 1));
        JSONObject row = videoRow(video, request);
        row.put("canEdit", video.getString("owner").equals(request.viewer) ? "1" : "0");
        row.put("groupID", video.getString("group"));
        row.put("eventID", video.getString("event"));
        return BackendServer.reply(200, "").put("video", row);
    }

    /** A linked video (videoLinkUrl) or an uploaded file, in a group or event when given. */
    private JSONObject createVideo(BackendServer.Request request) throws Exception {
        boolean upload = request.fileBytes != null;
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("(?:v=|youtu\\.be/|embed/)([A-Za-z0-9_-]{11})").matcher(request.str("videoLinkUrl"));
        if (!upload && !id.find()) {
            return BackendServer.reply(400, "This is not a video link.");
        }
        JSONObject video = new JSONObject();
        video.put("id", state.newId("videos"));
        video.put("caption", upload ? (request.str("title").isEmpty() ? request.fileName : request.str("title")) : request.str("videoLinkUrl"));
        video.put("description", request.str("description"));
        video.put("url", upload ? request.fileUrl(state.keep(request.fileName, request.fileBytes)) : id.group(1));
        video.put("thumb", state.user(request.viewer).getString("avatar"));
        video.put("owner", request.viewer);
        video.put("date", Wall.now().substring(0, 10));
        video.put("viewCount", "0");
        video.put("category", request.str("category_id").isEmpty() ? "1" : request.str("category_id"));
        video.put("permissions", request.str("permissions").isEmpty() ? "0" : request.str("permissions"));
        video.put("group", request.str("groupID").isEmpty() ? "0" : request.str("groupID"));
        video.put("event", request.str("eventID").isEmpty() ? "0" : request.str("eventID"));
        video.put("status", "ready");
        place(video, request);
        state.list("videos").put(video);
        return BackendServer.reply(200, "The video was added.");
    }

    private JSONObject saveVideoInformation(BackendServer.Request request) throws Exception {
        JSONObject video = state.find("videos", "id", request.str("id"));
        if (video == null || !video.getString("owner").equals(request.viewer)) {
            return BackendServer.reply(403, "Only the video's owner may edit it.");
        }
        video.put("caption", request.str("title"));
        video.put("description", request.str("description"));
        if (!request.str("category_id").isEmpty()) {
            video.put("category", request.str("category_id"));
        }
        video.put("permissions", request.str("permission"));
        place(video, request);
        return BackendServer.reply(200, "The video was saved.");
    }

    /** The place sent with a video (lat, long; 0 for none), which the video also shows as its location. */
    private static void place(JSONObject video, BackendServer.Request request) throws Exception {
        boolean given = request.taskData.optDouble("lat", 0) != 0 || request.taskData.optDouble("long", 0) != 0;
        video.put("lat", given ? request.str("lat") : "");
        video.put("long", given ? request.str("long") : "");
        video.put("location", given ? request.str("lat") + ", " + request.str("long") : "");
    }
}
