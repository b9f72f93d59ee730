/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
    private static final Color BORDER = new Color(0xD1D1D1);

    private JBColor(int rgb) {
        super(rgb);
    }

    public static Color border() {
        return BORDER;
    }
}
