/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;

/** One tab of a tool window. */
public final class Content {
    private final JComponent component;
    private Disposable disposer;

    Content(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }

    /** Disposed together with this content when the host closes it. */
    public void setDisposer(Disposable disposer) {
        this.disposer = disposer;
    }

    public Disposable getDisposer() {
        return disposer;
    }
}
