/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.util.ui;

import java.awt.Color;
import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class JBUI {
    private JBUI() {}

    /** The stand-in draws at 100%, so sizes stay as given. */
    public static int scale(int size) {
        return size;
    }

    public static final class Borders {
        private Borders() {}

        public static Border empty() {
            return BorderFactory.createEmptyBorder();
        }

        public static Border empty(int topAndBottom, int leftAndRight) {
            return BorderFactory.createEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight);
        }

        public static Border empty(int top, int left, int bottom, int right) {
            return BorderFactory.createEmptyBorder(top, left, bottom, right);
        }

        public static Border customLine(Color color, int thickness) {
            return BorderFactory.createLineBorder(color, thickness);
        }

        public static Border compound(Border outside, Border inside) {
            return BorderFactory.createCompoundBorder(outside, inside);
        }
    }
}
