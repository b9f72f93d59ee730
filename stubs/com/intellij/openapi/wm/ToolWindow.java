/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;
import java.util.function.Consumer;

/** A side window; its factory fills it the first time it is shown. */
public final class ToolWindow {
    private final Project project;
    private final ToolWindowFactory factory;
    private final ContentManager contentManager = new ContentManager();
    private boolean filled;
    private volatile boolean visible;
    /** Called on each show: the host window puts the content on screen. */
    public volatile Consumer<ToolWindow> onShow = t -> {};

    ToolWindow(Project project, ToolWindowFactory factory) {
        this.project = project;
        this.factory = factory;
    }

    public ContentManager getContentManager() {
        return contentManager;
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        synchronized (this) {
            if (!filled) {
                filled = true;
                factory.createToolWindowContent(project, this);
            }
        }
        visible = true;
        onShow.accept(this);
    }
}
