package com.soltadex.deeplinkin;

import java.util.ArrayList;

/**
 * The site's settings from the applicationConfig reply.
 */
public class JomConfigurations {

    private static String serverTimeZone = "";
    private static String defaultAvatar = "";
    private static String defaultAvatarFemale = "";
    private static String createEvent = "0";
    private static String createGroup = "0";
    private static String isVideoUpload = "0";
    private static int videoUploadSize;
    private static String isPhotoUpload = "0";
    private static int photoUploadSize;
    private static String isEnableTerms = "0";
    private static ArrayList<String> reportTypes = new ArrayList<>();

    public static void setServerTimeZone(String value) {
        serverTimeZone = value;
    }

    public static void setDefaultAvatar(String value) {
        defaultAvatar = value;
    }

    public static void setDefaultAvatarFemale(String value) {
        defaultAvatarFemale = value;
    }

    public static void setCreateEvent(String value) {
        createEvent = value;
    }

    public static void setCreateGroup(String value) {
        createGroup = value;
    }

    public static void setIsVideoUpload(String value) {
        isVideoUpload = value;
    }

    public static void setVideoUploadSize(int value) {
        videoUploadSize = value;
    }

    public static int getVideoUploadSize() {
        return videoUploadSize;
    }

    public static void setIsPhotoUpload(String value) {
        isPhotoUpload = value;
    }

    public static void setPhotoUploadSize(int value) {
        photoUploadSize = value;
    }

    public static void setIsEnableTerms(String value) {
        isEnableTerms = value;
    }

    public static String isEnableTerms() {
        return isEnableTerms;
    }

    public static void setReportTypes(ArrayList<String> value) {
        reportTypes = value;
    }

    /**
     * The request that fetches the site's terms and conditions.
     */
    public static String getTermsObject() {
        return "{\"extName\":\"jomsocial\",\"extView\":\"user\",\"extTask\":\"terms\",\"taskData\":{}}";
    }
}
