// Stands in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, served only as an
// AndroidX build that does not fit support library 28). A message is built from its data map and,
// when it carries one, a notification title and body.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
        this.notification = null;
    }

    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data;
        this.notification = new Notification(title, body);
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Null when the message carries only data.
     */
    public Notification getNotification() {
        return notification;
    }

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
}
