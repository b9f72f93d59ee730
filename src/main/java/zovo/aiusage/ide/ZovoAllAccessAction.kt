/*
 * Menu action that opens an upgrade web page in the system browser.
 */
package zovo.aiusage.ide

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Opens the upgrade page in the browser. */
class ZovoAllAccessAction : DumbAwareAction("Zovo All-Access (\$99/yr)") {
    override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.browse("https://store.example/upgrade/?src=jb-35877")
    }

    /**
     * Update runs on a background thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
