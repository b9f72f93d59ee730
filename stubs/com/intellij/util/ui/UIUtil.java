/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.util.ui;

import java.awt.Color;

public final class UIUtil {
    private static final Color CONTEXT_HELP = new Color(0x787878);

    private UIUtil() {}

    public static Color getContextHelpForeground() {
        return CONTEXT_HELP;
    }
}
