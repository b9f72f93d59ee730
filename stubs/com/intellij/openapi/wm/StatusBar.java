/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.openapi.wm;

/** The bottom bar that shows the widgets; the host makes it. */
public interface StatusBar {
    void updateWidget(String id);
}
