/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the notification groups that plugin.xml registers. */
public final class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();
    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    public static NotificationGroupManager getInstance() {
        return INSTANCE;
    }

    /** Null for an id that no plugin.xml registers. */
    public NotificationGroup getNotificationGroup(String id) {
        return groups.get(id);
    }

    /** Called by the host for each notificationGroup of plugin.xml. */
    public void register(String id) {
        groups.putIfAbsent(id, new NotificationGroup(id));
    }
}
