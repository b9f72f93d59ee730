/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.notification;

/** A button on a notification. */
public final class NotificationAction {
    private final String text;
    private final Runnable action;

    private NotificationAction(String text, Runnable action) {
        this.text = text;
        this.action = action;
    }

    /** Runs the action, then expires the notification it was pressed on. */
    public static NotificationAction createSimpleExpiring(String text, Runnable action) {
        return new NotificationAction(text, action);
    }

    public String getText() {
        return text;
    }

    public void actionPerformed(Notification notification) {
        action.run();
        notification.expire();
    }
}
