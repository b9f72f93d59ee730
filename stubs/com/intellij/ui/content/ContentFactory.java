/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.ui.content;

import javax.swing.JComponent;

public final class ContentFactory {
    private static final ContentFactory INSTANCE = new ContentFactory();

    public static ContentFactory getInstance() {
        return INSTANCE;
    }

    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new Content(component);
    }
}
