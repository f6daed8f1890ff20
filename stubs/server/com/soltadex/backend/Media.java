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
        server.register("media/myAlbums", this::myAlbums);
        server.register("media/allAlbums", this::allAlbums);
        server.register("media/photos", this::photos);
        server.register("media/createAlbum", this::createAlbum);
        server.register("media/setCover", this::setCover);
    }

    private int photoCount(String album) {
        int count = 0;
        JSONArray photos = state.list("photos");
        for (int i = 0; i < photos.length(); i++) {
            if (photos.optJSONObject(i).optString("album").equals(album)) {
                count++;
            }
        }
        return count;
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
                .put("count", String.valueOf(photoCount(album.getString("id"))));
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
        JSONObject album = new JSONObject().put("id", String.valueOf(state.list("albums").length() + 1)).put("name", request.str("name").trim())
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

    /** A group's videos (groupID), or the videos whose caption holds the query. */
    private JSONObject allVideos(BackendServer.Request request) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray videos = state.list("videos");
        String query = request.str("query").toLowerCase(Locale.US);
        for (int i = videos.length() - 1; i >= 0; i--) {
            JSONObject video = videos.getJSONObject(i);
            boolean match = request.taskData.has("groupID") ? video.getString("group").equals(request.str("groupID"))
                    : video.getString("caption").toLowerCase(Locale.US).contains(query);
            if (match && "ready".equals(video.getString("status"))) {
                rows.add(videoRow(video, request));
            }
        }
        if (rows.isEmpty()) {
            return BackendServer.reply(200, "").put("pageLimit", PAGE_LIMIT).put("total", 0).put("videos", new JSONArray());
        }
        return Social.page("videos", rows, request, PAGE_LIMIT);
    }
}
