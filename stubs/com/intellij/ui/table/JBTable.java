/* Stand-in for the IntelliJ Platform (the host IDE, which cannot be had here): only what this plugin calls. */
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
    public JBTable(TableModel model) {
        super(model);
    }

    /** With the inherited setShowGrid, lets Kotlin set showGrid as a property. */
    public boolean getShowGrid() {
        return getShowHorizontalLines() && getShowVerticalLines();
    }
}
