/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.notification;

import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Notification {
    /** Where notify hands each notification: the host window, or standard output without one. */
    public static volatile Consumer<Notification> shown = n -> System.out.println(
            "Notification [" + n.getGroupId() + "] " + n.getTitle() + ": " + n.getContent());

    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;
    private final List<NotificationAction> actions = new ArrayList<>();
    private volatile boolean expired;

    Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title;
        this.content = content;
        this.type = type;
    }

    public Notification addAction(NotificationAction action) {
        actions.add(action);
        return this;
    }

    public void notify(Project project) {
        shown.accept(this);
    }

    public void expire() {
        expired = true;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    public List<NotificationAction> getActions() {
        return actions;
    }
}
