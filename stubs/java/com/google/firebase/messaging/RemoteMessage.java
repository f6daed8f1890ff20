// Stand-in for Firebase Cloud Messaging's RemoteMessage (the push service is not served for
// this build): a push built from its data map, with a notification part when it has one.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Map<String, String> data;
    private final Notification notification;

    /** A data-only push. */
    public RemoteMessage(Map<String, String> data) {
        this(data, null, null);
    }

    /** A push with a notification part. */
    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = new HashMap<>(data);
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
