/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.util.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Lays out a settings form: one row per call, labels left of (or above) their components. */
public final class FormBuilder {
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    private FormBuilder() {}

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    public FormBuilder addLabeledComponent(String label, JComponent component) {
        return addLabeledComponent(label, component, false);
    }

    public FormBuilder addLabeledComponent(String label, JComponent component, boolean labelOnTop) {
        if (labelOnTop) {
            add(new JLabel(label), 0, 2, 0);
            return add(component, 0, 2, 0);
        }
        add(new JLabel(label), 0, 1, 0);
        row--;
        return add(component, 1, 1, 0);
    }

    public FormBuilder addComponent(JComponent component) {
        return add(component, 0, 2, 0);
    }

    /**
     * The inset argument is ignored in this stub, unlike the platform's FormBuilder, which uses it
     * as the gap above the component.
     */
    public FormBuilder addComponentFillVertically(JComponent component, int inset) {
        return add(component, 0, 2, 1);
    }

    public JPanel getPanel() {
        return panel;
    }

    private FormBuilder add(JComponent component, int column, int width, double weighty) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = column;
        c.gridy = row++;
        c.gridwidth = width;
        c.weightx = column == 0 && width == 1 ? 0 : 1;
        c.weighty = weighty;
        c.fill = weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 0, 2, 6);
        panel.add(component, c);
        return this;
    }
}
