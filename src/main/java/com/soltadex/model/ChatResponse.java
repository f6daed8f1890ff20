/*
 * Gson model for a chat response: the message list plus the mute flag, delete timeout and total,
 * all kept as strings exactly as the JSON key names them.
 */
package com.soltadex.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatResponse {

    /**
     * Stays null when the response has no "messages" key, so callers of getMessages must check for
     * null.
     */
    @SerializedName("messages")
    @Expose
    private List<Message> messages = null;

    @SerializedName("message_delete_timeout")
    @Expose
    private String messageDeleteTimeout;


    public String getMute() {
        return mute;
    }

    public void setMute(String mute) {
        this.mute = mute;
    }

    @SerializedName("mute")
    @Expose
    private String mute;

    /**
     * Held as a String; callers must parse it before doing any arithmetic.
     */
    @SerializedName("total")
    @Expose
    private String total;

    public String getMessageDeleteTimeout() {
        return messageDeleteTimeout;
    }

    public void setMessageDeleteTimeout(String messageDeleteTimeout) {
        this.messageDeleteTimeout = messageDeleteTimeout;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }


}
