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
