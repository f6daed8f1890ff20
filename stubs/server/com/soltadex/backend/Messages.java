// Part of the backend stand-in (stubs/server): conversations and their messages, the sent box,
// and the uploaded attachments.
package com.soltadex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class Messages {

    private static final int PAGE_LIMIT = 10;
    private static final int MAX_ATTACHMENT = 10 * 1024 * 1024;

    private final State state;
    private final Social social;

    Messages(BackendServer server, Social social) {
        this.state = server.state;
        this.social = social;
        server.register("message/conversations", this::conversations);
        server.register("message/newChat", this::newChat);
        server.register("message/getLastChat", this::getLastChat);
        server.register("message/addChat", this::addChat);
        server.register("message/removeChat", this::removeChat);
        server.register("message/leaveGroupChat", this::leaveGroupChat);
        server.register("message/muteUnmuteChat", this::muteUnmuteChat);
        server.register("message/addPeopleToGroup", this::addPeopleToGroup);
        server.register("message/sent", this::sent);
        server.register("message/removeMessage", this::removeMessage);
    }

    private JSONObject participant(JSONObject chat, String user) {
        JSONArray participants = chat.optJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            if (participants.optJSONObject(i).optString("user").equals(user)) {
                return participants.optJSONObject(i);
            }
        }
        return null;
    }

    /** The chat, when the viewer takes part in it. */
    private JSONObject chatOf(BackendServer.Request request) {
        JSONObject chat = state.find("chats", "id", request.str("chat_id"));
        return chat == null || participant(chat, request.viewer) == null ? null : chat;
    }

    private List<JSONObject> messagesOf(String chatId) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray messages = state.list("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.optJSONObject(i).optString("chat_id").equals(chatId)) {
                rows.add(messages.optJSONObject(i));
            }
        }
        return rows;
    }

    private String others(JSONObject chat, String viewer, String key) {
        StringBuilder names = new StringBuilder();
        JSONArray participants = chat.optJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            String user = participants.optJSONObject(i).optString("user");
            if (!user.equals(viewer)) {
                names.append(names.length() > 0 ? ", " : "").append(state.user(user).optString(key));
            }
        }
        return names.toString();
    }

    private JSONObject messageRow(JSONObject message, JSONObject chat, BackendServer.Request request) throws Exception {
        JSONObject author = state.user(message.getString("user_id"));
        JSONObject row = new JSONObject();
        row.put("id", message.getString("id"));
        row.put("chat_id", message.getString("chat_id"));
        row.put("user_id", message.getString("user_id"));
        row.put("name", author.getString("name"));
        row.put("user_avatar", request.fileUrl(author.getString("avatar")));
        row.put("content", message.getString("content"));
        row.put("created_at", message.getString("created_at"));
        row.put("user_type", chat.getString("type"));
        JSONObject attachment = message.optJSONObject("attachment");
        if (attachment != null) {
            String url = request.fileUrl(attachment.getString("file"));
            row.put("attachment", new JSONObject().put("type", attachment.getString("type")).put("url", url));
            row.put("url", url);
        } else {
            row.put("attachment", JSONObject.NULL);
            row.put("url", "");
        }
        return row;
    }

    /** How many of the member's conversations end with a message from another that the member has not opened since. */
    int unread(String user) {
        int count = 0;
        JSONArray chats = state.list("chats");
        for (int i = 0; i < chats.length(); i++) {
            JSONObject me = participant(chats.optJSONObject(i), user);
            List<JSONObject> messages = messagesOf(chats.optJSONObject(i).optString("id"));
            if (me != null && !messages.isEmpty()) {
                JSONObject last = messages.get(messages.size() - 1);
                if (!last.optString("user_id").equals(user) && !last.optString("id").equals(me.optString("read"))) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The viewer's conversations, the latest first. */
    private JSONObject conversations(BackendServer.Request request) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray chats = state.list("chats");
        for (int i = chats.length() - 1; i >= 0; i--) {
            JSONObject chat = chats.getJSONObject(i);
            JSONObject me = participant(chat, request.viewer);
            List<JSONObject> messages = messagesOf(chat.getString("id"));
            if (me == null || messages.isEmpty()) {
                continue;
            }
            JSONObject last = messages.get(messages.size() - 1);
            JSONArray userIds = new JSONArray();
            JSONArray participants = chat.getJSONArray("participants");
            for (int p = 0; p < participants.length(); p++) {
                userIds.put(participants.getJSONObject(p).getString("user"));
            }
            JSONObject first = state.user(others(chat, request.viewer, "id").split(", ")[0]);
            JSONObject row = new JSONObject();
            row.put("chat_id", chat.getString("id"));
            row.put("name", others(chat, request.viewer, "name"));
            row.put("user_avatar", request.fileUrl(first == null ? "avatar1.png" : first.getString("avatar")));
            row.put("message", last.getString("content"));
            row.put("created_at", last.getString("created_at"));
            row.put("mute", me.optString("mute", "0"));
            row.put("user_type", chat.getString("type"));
            row.put("user_ids", userIds);
            rows.add(row);
        }
        return Social.page("conversations", rows, request, PAGE_LIMIT);
    }

    private JSONObject addMessage(String chatId, String user, String content, BackendServer.Request request) throws Exception {
        JSONObject message = new JSONObject();
        message.put("id", state.newId("messages"));
        message.put("chat_id", chatId);
        message.put("user_id", user);
        message.put("content", content);
        message.put("created_at", String.valueOf(System.currentTimeMillis() / 1000));
        if (request.fileBytes != null) {
            String name = request.fileName.toLowerCase();
            boolean image = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif");
            message.put("attachment", new JSONObject().put("type", image ? "image" : "file").put("file", state.keep(request.fileName, request.fileBytes)));
        } else {
            message.put("attachment", JSONObject.NULL);
        }
        state.list("messages").put(message);
        JSONObject chat = state.find("chats", "id", chatId);
        JSONObject author = state.user(user);
        JSONArray participants = chat.getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            String to = participants.getJSONObject(i).getString("user");
            if (!to.equals(user)) {
                social.notify(to, "inbox.create.message", author.getString("name") + " sent you a message",
                        new JSONObject().put("chat_id", chatId).put("messageID", message.getString("id")).put("recipientCount", String.valueOf(participants.length() - 1)).put("msgBody", content),
                        new JSONObject().put("actor_name", author.getString("name")).put("actor_avatar", author.getString("avatar")), false);
            }
        }
        return message;
    }

    /** A new conversation with the chosen members and its first message. */
    private JSONObject newChat(BackendServer.Request request) throws Exception {
        JSONArray userIds = request.taskData.optJSONArray("userids");
        if (userIds == null || userIds.length() == 0 || request.str("message").trim().isEmpty()) {
            return BackendServer.reply(400, "Choose at least one friend and write a message.");
        }
        JSONArray participants = new JSONArray().put(new JSONObject().put("user", request.viewer).put("mute", "0"));
        for (int i = 0; i < userIds.length(); i++) {
            if (state.user(userIds.getString(i)) != null) {
                participants.put(new JSONObject().put("user", userIds.getString(i)).put("mute", "0"));
            }
        }
        JSONObject chat = new JSONObject();
        chat.put("id", state.newId("chats"));
        chat.put("type", participants.length() > 2 ? "group" : "single");
        chat.put("participants", participants);
        state.list("chats").put(chat);
        addMessage(chat.getString("id"), request.viewer, request.str("message").trim(), request);
        return BackendServer.reply(200, "").put("chat_id", chat.getString("id"));
    }

    private JSONObject getLastChat(BackendServer.Request request) throws Exception {
        JSONObject chat = chatOf(request);
        if (chat == null) {
            return BackendServer.reply(204, "");
        }
        List<JSONObject> messages = messagesOf(chat.getString("id"));
        if (!messages.isEmpty()) {
            participant(chat, request.viewer).put("read", messages.get(messages.size() - 1).getString("id"));
        }
        JSONArray rows = new JSONArray();
        for (int i = messages.size() - 1; i >= 0; i--) {
            rows.put(messageRow(messages.get(i), chat, request));
        }
        JSONObject reply = BackendServer.reply(200, "");
        reply.put("messages", rows);
        reply.put("message_delete_timeout", "600");
        reply.put("mute", participant(chat, request.viewer).optString("mute", "0"));
        reply.put("total", String.valueOf(rows.length()));
        return reply;
    }

    private JSONObject addChat(BackendServer.Request request) throws Exception {
        JSONObject chat = chatOf(request);
        if (chat == null) {
            return BackendServer.reply(400, "There is no such conversation.");
        }
        if (request.fileBytes != null && request.fileBytes.length > MAX_ATTACHMENT) {
            return BackendServer.reply(705, "The file is too large.");
        }
        if (request.fileBytes == null && request.str("message").trim().isEmpty()) {
            return BackendServer.reply(400, "The message is empty.");
        }
        addMessage(chat.getString("id"), request.viewer, request.str("message"), request);
        return BackendServer.reply(200, "");
    }

    /** full "0": one of the viewer's messages; full "1": the whole conversation, for the viewer. */
    private JSONObject removeChat(BackendServer.Request request) throws Exception {
        JSONObject chat = chatOf(request);
        if (chat == null) {
            return BackendServer.reply(400, "There is no such conversation.");
        }
        if ("1".equals(request.str("full"))) {
            return leave(chat, request.viewer);
        }
        JSONArray messages = state.list("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getString("id").equals(request.str("msgID")) && message.getString("user_id").equals(request.viewer)) {
                messages.remove(i);
                return BackendServer.reply(200, "");
            }
        }
        return BackendServer.reply(403, "Only your own messages can be deleted.");
    }

    private JSONObject leave(JSONObject chat, String user) {
        JSONArray participants = chat.optJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            if (participants.optJSONObject(i).optString("user").equals(user)) {
                participants.remove(i);
            }
        }
        return BackendServer.reply(200, "");
    }

    private JSONObject leaveGroupChat(BackendServer.Request request) throws Exception {
        JSONObject chat = chatOf(request);
        if (chat == null || !"group".equals(chat.getString("type"))) {
            return BackendServer.reply(400, "Only a group conversation can be left.");
        }
        return leave(chat, request.viewer);
    }

    private JSONObject muteUnmuteChat(BackendServer.Request request) throws Exception {
        JSONObject chat = chatOf(request);
        if (chat == null) {
            return BackendServer.reply(400, "There is no such conversation.");
        }
        participant(chat, request.viewer).put("mute", "1".equals(request.str("mute")) ? "1" : "0");
        return BackendServer.reply(200, "");
    }

    private JSONObject addPeopleToGroup(BackendServer.Request request) throws Exception {
        JSONObject chat = chatOf(request);
        if (chat == null) {
            return BackendServer.reply(400, "There is no such conversation.");
        }
        JSONArray userIds = request.taskData.optJSONArray("userids");
        for (int i = 0; userIds != null && i < userIds.length(); i++) {
            if (state.user(userIds.getString(i)) != null && participant(chat, userIds.getString(i)) == null) {
                chat.getJSONArray("participants").put(new JSONObject().put("user", userIds.getString(i)).put("mute", "0"));
            }
        }
        if (chat.getJSONArray("participants").length() > 2) {
            chat.put("type", "group");
        }
        return BackendServer.reply(200, "");
    }

    /** One row per conversation the viewer wrote in: its last message by the viewer. */
    private JSONObject sent(BackendServer.Request request) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray chats = state.list("chats");
        for (int i = chats.length() - 1; i >= 0; i--) {
            JSONObject chat = chats.getJSONObject(i);
            if (participant(chat, request.viewer) == null || state.find2("sentRemoved", "user", request.viewer, "chat", chat.getString("id")) >= 0) {
                continue;
            }
            JSONObject last = null;
            for (JSONObject message : messagesOf(chat.getString("id"))) {
                if (message.getString("user_id").equals(request.viewer)) {
                    last = message;
                }
            }
            if (last == null) {
                continue;
            }
            JSONObject first = state.user(others(chat, request.viewer, "id").split(", ")[0]);
            JSONObject row = new JSONObject();
            row.put("id", last.getString("id"));
            row.put("parent", chat.getString("id"));
            row.put("user_avatar", request.fileUrl(first == null ? "avatar1.png" : first.getString("avatar")));
            row.put("to_name", others(chat, request.viewer, "name"));
            row.put("subject", last.getString("content"));
            row.put("posted_on", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(Long.parseLong(last.getString("created_at")) * 1000)));
            row.put("recipientCount", String.valueOf(chat.getJSONArray("participants").length() - 1));
            rows.add(row);
        }
        return Social.page("data", rows, request, PAGE_LIMIT);
    }

    private JSONObject removeMessage(BackendServer.Request request) throws Exception {
        JSONObject message = state.find("messages", "id", request.str("msgID"));
        if (message == null || !message.getString("user_id").equals(request.viewer)) {
            return BackendServer.reply(400, "There is no such message.");
        }
        state.list("sentRemoved").put(new JSONObject().put("user", request.viewer).put("chat", message.getString("chat_id")));
        return BackendServer.reply(200, "");
    }
}
