/*
 * Holds the plugin's application-wide options, which the platform saves to aiUsageMeter.xml and
 * restores through loadState; UsageService reads them on every refresh.
 */
package zovo.aiusage.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.XmlSerializerUtil

/** Persisted, app-level settings. */
@Service(Service.Level.APP)
@State(name = "ZovoAiUsageMeter", storages = [Storage("aiUsageMeter.xml")])
class UsageSettings : PersistentStateComponent<UsageSettings.S> {

    /**
     * Mutable bean with defaults for XML serialization; out-of-range values are clamped where used
     * (refresh 15–3600 s, warnAt 1–100).
     */
    class S {
        var showClaude = true
        var showCodex = true
        var showGemini = true
        var showTokens = false
        var refreshSeconds = 60
        var warnAt = 90
        var notify = true
        var findClaudeAccounts = true
        /** Optional extra Claude config/project roots, one path per line. */
        var extraClaudeDirs = ""
        /** Optional Codex root (or its sessions dir). */
        var codexHome = ""
        /**
         * Blank means no explicit folder; otherwise the trimmed value is the only folder.
         */
        var geminiDir = ""
    }

    private var s = S()

    override fun getState(): S = s
    override fun loadState(state: S) {
        // Copies into the existing instance, so the object getState returns stays the same.
        XmlSerializerUtil.copyBean(state, s)
    }

    companion object {
        fun get(): UsageSettings = ApplicationManager.getApplication().getService(UsageSettings::class.java)

        /** Splits the multi-line textarea into trimmed, non-blank entries (handles both \r\n and \n). */
        fun lines(text: String): List<String> =
            text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
