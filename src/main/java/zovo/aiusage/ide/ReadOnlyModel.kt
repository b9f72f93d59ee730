/*
 * Table model for display-only tables: every cell refuses editing, so rows change only through
 * code.
 */
package zovo.aiusage.ide

import javax.swing.table.DefaultTableModel

/** Tables show data only — users must not edit cells. */
class ReadOnlyModel(cols: Array<String>) : DefaultTableModel(cols, 0) {
    override fun isCellEditable(row: Int, column: Int) = false
}
