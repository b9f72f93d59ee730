/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** The tool windows of one project. */
public final class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> MANAGERS = new WeakHashMap<>();
    private final Project project;
    private final Map<String, ToolWindow> windows = new ConcurrentHashMap<>();

    private ToolWindowManager(Project project) {
        this.project = project;
    }

    public static synchronized ToolWindowManager getInstance(Project project) {
        return MANAGERS.computeIfAbsent(project, ToolWindowManager::new);
    }

    /** Null when no tool window is registered under the id. */
    public ToolWindow getToolWindow(String id) {
        return windows.get(id);
    }

    /** Called by the host for each toolWindow of plugin.xml. */
    public ToolWindow register(String id, ToolWindowFactory factory) {
        return windows.computeIfAbsent(id, i -> new ToolWindow(project, factory));
    }
}
