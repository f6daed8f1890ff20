// Part of the backend stand-in (stubs/server): the state in memory, loaded from seed.json, and
// the uploaded files.
package com.soltadex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class State {

    public final JSONObject seed;
    private final File uploads;

    private State(JSONObject seed, File uploads) {
        this.seed = seed;
        this.uploads = uploads;
    }

    static Path folder() {
        return Paths.get(System.getProperty("basedir", System.getProperty("user.dir")), "stubs", "server");
    }

    static State load() throws Exception {
        String text = new String(Files.readAllBytes(folder().resolve("seed.json")), StandardCharsets.UTF_8);
        return new State(new JSONObject(text), Files.createTempDirectory("backend-uploads").toFile());
    }

    public JSONArray list(String name) {
        return seed.optJSONArray(name);
    }

    public JSONObject user(String id) {
        return find("users", "id", id);
    }

    public JSONObject find(String list, String key, String value) {
        JSONArray rows = list(list);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row.optString(key).equalsIgnoreCase(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    /** Another request's answer, for the handlers that build on it. */
    JSONObject handle(String name, BackendServer.Request request) throws Exception {
        return server.handle(name, request);
    }

    BackendServer server;

    /** The index of the row of a list with both values, or -1. */
    public int find2(String list, String key1, String value1, String key2, String value2) {
        JSONArray rows = list(list);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row.optString(key1).equals(value1) && row.optString(key2).equals(value2)) {
                return i;
            }
        }
        return -1;
    }

    /** An id that no row of the list has: one more than the largest. */
    public String newId(String list) {
        long max = 0;
        JSONArray rows = list(list);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            max = Math.max(max, rows.optJSONObject(i).optLong("id"));
        }
        return String.valueOf(max + 1);
    }

    /** How many rows of a list have the value. */
    public int count(String list, String key, String value) {
        int count = 0;
        JSONArray rows = list(list);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (rows.optJSONObject(i).optString(key).equals(value)) {
                count++;
            }
        }
        return count;
    }

    /** Keeps an uploaded file and gives the name it is served under. */
    public String keep(String fileName, byte[] bytes) throws Exception {
        String name = System.nanoTime() + "_" + new File(fileName).getName();
        Files.write(new File(uploads, name).toPath(), bytes);
        return name;
    }

    File file(String name) {
        File uploaded = new File(uploads, name);
        if (uploaded.isFile()) {
            return uploaded;
        }
        File seeded = folder().resolve("files").resolve(name).toFile();
        return seeded.isFile() ? seeded : null;
    }
}
