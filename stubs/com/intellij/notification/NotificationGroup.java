/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.notification;

public final class NotificationGroup {
    private final String id;

    NotificationGroup(String id) {
        this.id = id;
    }

    public Notification createNotification(String title, String content, NotificationType type) {
        return new Notification(id, title, content, type);
    }
}
