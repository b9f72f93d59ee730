/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.ui.components;

import java.awt.Cursor;
import java.awt.event.ActionListener;
import javax.swing.JButton;

/** A button drawn as a link. */
public class ActionLink extends JButton {
    public ActionLink(String text, ActionListener listener) {
        super(text);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setForeground(new java.awt.Color(0x2F65CA));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addActionListener(listener);
    }
}
