package com.smart.caching;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The app's cache: turns JSON lists into rows and keeps them in its SQLite database, one
 * table per name.
 */
public class SmartCaching {

    public interface OnResponseParsedListener {
        void onParsed(HashMap<String, ArrayList<ContentValues>> parsed);
    }

    private static final String DATABASE_NAME = "SmartCaching.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    public SmartCaching(Context context) {
        synchronized (SmartCaching.class) {
            if (helper == null || helperContext != context.getApplicationContext()) {
                helperContext = context.getApplicationContext();
                helper = openHelper(helperContext);
            }
        }
    }

    private static SQLiteOpenHelper openHelper(Context context) {
        return new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * One row per item of data, with every key of the item; nested objects and arrays are kept
     * as their JSON text. Gives {tableName: rows}, an empty list for an empty array.
     */
    public HashMap<String, ArrayList<ContentValues>> parseResponse(JSONArray data, String tableName) throws JSONException {
        return parseResponse(data, tableName, new String[0]);
    }

    /**
     * As parseResponse(data, tableName); the unNormalizedFields are the nested values that the
     * callers read back as raw JSON.
     */
    public HashMap<String, ArrayList<ContentValues>> parseResponse(JSONArray data, String tableName, String[] unNormalizedFields) throws JSONException {
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            ContentValues row = new ContentValues();
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = item.get(key);
                if (value == JSONObject.NULL) {
                    row.putNull(key);
                } else {
                    row.put(key, value.toString());
                }
            }
            rows.add(row);
        }
        HashMap<String, ArrayList<ContentValues>> parsed = new HashMap<>();
        parsed.put(tableName, rows);
        return parsed;
    }

    /**
     * Replaces the rows of tableName with the items of data.
     */
    public void cacheResponse(JSONArray data, String tableName) throws JSONException {
        store(tableName, parseResponse(data, tableName).get(tableName));
    }

    /**
     * Replaces the rows of tableName with the items of data, then hands the rows to the
     * listener.
     */
    public void cacheResponse(JSONArray data, String tableName, boolean notify, OnResponseParsedListener listener, String[] unNormalizedFields) throws JSONException {
        HashMap<String, ArrayList<ContentValues>> parsed = parseResponse(data, tableName, unNormalizedFields);
        store(tableName, parsed.get(tableName));
        if (notify && listener != null) {
            listener.onParsed(parsed);
        }
    }

    /**
     * The rows the query gives, or null when it cannot run (no such table).
     */
    public ArrayList<ContentValues> getDataFromCache(String tableName, String sql) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
            ArrayList<ContentValues> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            return null;
        }
    }

    private void store(String tableName, ArrayList<ContentValues> rows) {
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        for (ContentValues row : rows) {
            columns.addAll(row.keySet());
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + quote(tableName));
            StringBuilder create = new StringBuilder("CREATE TABLE " + quote(tableName) + " (");
            if (columns.isEmpty()) {
                create.append("_empty TEXT");
            }
            int i = 0;
            for (String column : columns) {
                create.append(i++ == 0 ? "" : ", ").append(quote(column)).append(" TEXT");
            }
            db.execSQL(create.append(")").toString());
            for (ContentValues row : rows) {
                db.insert(quote(tableName), null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
