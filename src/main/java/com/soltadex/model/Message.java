package com.soltadex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one chat message. playing is the local state of its audio player.
 */
public class Message {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("chat_id")
    @Expose
    private String chatId;

    @SerializedName("user_id")
    @Expose
    private String userId;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("user_avatar")
    @Expose
    private String userAvatar;

    @SerializedName("content")
    @Expose
    private String content;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("created_at")
    @Expose
    private String createdAt;

    @SerializedName("attachment")
    @Expose
    private Attachment attachment;

    private transient boolean playing;

    /**
     * A file sent with a message: its type ("image", "file" for audio, ...) and address.
     */
    public static class Attachment {

        @SerializedName("type")
        @Expose
        private String type;

        @SerializedName("url")
        @Expose
        private String url;

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }
    }

    public String getId() {
        return id;
    }

    public String getChatId() {
        return chatId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
