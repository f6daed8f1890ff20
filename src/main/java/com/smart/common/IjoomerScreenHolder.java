/*
 * Holds a static table from menu item keys to fully qualified activity class names, filled once
 * when the class is loaded. Five of the ten keys point to the same home screen.
 */
package com.smart.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The screen each menu item (its "itemview") opens, by class name.
 */
public class IjoomerScreenHolder {

    private static final String HOME = "com.soltadex.deeplinkin.JomHomeActivity";

    /**
     * This map is public and mutable, so any caller can add or replace entries, and get returns
     * null for a key that is not present.
     */
    public static Map<String, String> originalScreens = new HashMap<>();

    static {
        originalScreens.put("home", HOME);
        originalScreens.put("JomActivities", HOME);
        originalScreens.put("JomFriendList", HOME);
        originalScreens.put("JomMessage", HOME);
        originalScreens.put("followers", HOME);
        originalScreens.put("JomGroups", "com.soltadex.deeplinkin.JomGroupsActivity");
        originalScreens.put("JomEvents", "com.soltadex.deeplinkin.JomEventsActivity");
        originalScreens.put("JomVideos", "com.soltadex.deeplinkin.JomVideosActivity");
        originalScreens.put("JomAlbums", "com.soltadex.deeplinkin.JomAlbumsActivity");
        originalScreens.put("JomLinkPreview", "com.soltadex.deeplinkin.JomLinkPreviewActivity");
    }
}
