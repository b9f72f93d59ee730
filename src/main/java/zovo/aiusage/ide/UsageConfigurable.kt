/*
 * Settings page for the stored usage settings. createComponent builds the form and fills it
 * through reset, isModified compares each component with the stored state, and apply writes the
 * components back and then notifies the usage service. Text is trimmed both when compared and when
 * saved, so whitespace alone never marks the page as changed. The components are fields, so they
 * outlive the panel that disposeUIResources releases.
 */
package zovo.aiusage.ide

import com.intellij.openapi.options.Configurable
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

class UsageConfigurable : Configurable {
    private var panel: JPanel? = null
    private val claude = JBCheckBox("Claude Code")
    private val codex = JBCheckBox("Codex")
    private val gemini = JBCheckBox("Gemini CLI")
    private val tokens = JBCheckBox("Show today's tokens and cost in the status bar for every tool")
    /**
     * Starts at 60 and steps by 15 between 15 and 3600 seconds; reset clamps stored values into
     * the same range.
     */
    private val refresh = JSpinner(SpinnerNumberModel(60, 15, 3600, 15))
    /**
     * Percent of a limit, from 1 to 100 in steps of 1, starting at 90.
     */
    private val warnAt = JSpinner(SpinnerNumberModel(90, 1, 100, 1))
    private val notify = JBCheckBox("Show a notification once per limit window when it reaches the warning level")
    private val accounts = JBCheckBox("Find other Claude Code config folders (~/.claude-*) in the home folder")
    private val extra = JBTextArea(3, 40)
    private val codexHome = JBTextField()
    private val geminiDir = JBTextField()

    override fun getDisplayName() = "AI Usage Meter"
    /**
     * Looks up the stored state on every access; each method reads it once into a local and works
     * on that.
     */
    private val s get() = UsageSettings.get().state

    override fun createComponent(): JComponent {
        val tools = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0)).apply {
            add(claude); add(codex); add(gemini)
        }
        panel = FormBuilder.createFormBuilder()
            .addLabeledComponent("Show:", tools)
            .addComponent(tokens)
            .addLabeledComponent("Refresh every (seconds):", refresh)
            .addLabeledComponent("Warn at (% of a limit):", warnAt)
            .addComponent(notify)
            .addComponent(accounts)
            .addLabeledComponent("Extra Claude Code config folders (one per line):", JBScrollPane(extra), true)
            .addLabeledComponent("Codex home folder (empty: CODEX_HOME or ~/.codex):", codexHome)
            .addLabeledComponent("Gemini CLI tmp folder (empty: ~/.gemini/tmp):", geminiDir)
            .addComponent(JBLabel("<html>Keeps only token counts, model ids, times and limit numbers. No prompt text kept, no login tokens, no network.</html>").apply { foreground = UIUtil.getContextHelpForeground() })
            .addComponentFillVertically(JPanel(), 0)
            .panel
        // Fills the new form from stored settings before it is shown; the panel was just assigned,
        // so the non-null assertion holds.
        reset()
        return panel!!
    }

    /**
     * Out-of-range stored numbers make this true right after reset: a stored refresh of 5 shows as
     * 15, and 15 != 5 reports a change until apply stores 15.
     */
    override fun isModified(): Boolean {
        val st = s
        return claude.isSelected != st.showClaude || codex.isSelected != st.showCodex ||
            gemini.isSelected != st.showGemini ||
            tokens.isSelected != st.showTokens ||
            (refresh.value as Int) != st.refreshSeconds || (warnAt.value as Int) != st.warnAt ||
            notify.isSelected != st.notify || accounts.isSelected != st.findClaudeAccounts ||
            extra.text.trim() != st.extraClaudeDirs || codexHome.text.trim() != st.codexHome ||
            geminiDir.text.trim() != st.geminiDir
    }

    override fun apply() {
        val st = s
        st.showClaude = claude.isSelected; st.showCodex = codex.isSelected
        st.showGemini = gemini.isSelected
        st.showTokens = tokens.isSelected
        // The casts hold because both spinner models were built from Int values.
        st.refreshSeconds = refresh.value as Int; st.warnAt = warnAt.value as Int
        st.notify = notify.isSelected; st.findClaudeAccounts = accounts.isSelected
        st.extraClaudeDirs = extra.text.trim()
        st.codexHome = codexHome.text.trim(); st.geminiDir = geminiDir.text.trim()
        // Called only after every field is written, so the service sees the whole new state at
        // once.
        UsageService.get().settingsChanged()
    }

    /**
     * Copies the stored state into the components; this also discards unsaved edits.
     */
    override fun reset() {
        val st = s
        claude.isSelected = st.showClaude; codex.isSelected = st.showCodex
        gemini.isSelected = st.showGemini
        tokens.isSelected = st.showTokens
        refresh.value = st.refreshSeconds.coerceIn(15, 3600)
        warnAt.value = st.warnAt.coerceIn(1, 100)
        notify.isSelected = st.notify; accounts.isSelected = st.findClaudeAccounts
        extra.text = st.extraClaudeDirs
        codexHome.text = st.codexHome; geminiDir.text = st.geminiDir
    }

    /**
     * Only the panel reference is dropped; the same component fields are placed into a fresh form
     * if createComponent runs again.
     */
    override fun disposeUIResources() { panel = null }
}
