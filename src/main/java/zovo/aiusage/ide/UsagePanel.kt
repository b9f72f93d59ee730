/*
 * Builds the scrollable usage dashboard: a status line with action links, a tile for each enabled
 * tool's token totals today, tables for Claude and Codex limits, daily totals over 30 days and
 * per-model totals, plus static privacy and link sections. The constructor lays out every section
 * once into a vertical root and wraps it in a scroll pane. It then subscribes to UsageService and
 * calls update. Each update reads the current snapshot and settings, rebuilds the tiles and
 * refills the four table models from empty, so repeated refreshes never stack rows.
 */
package zovo.aiusage.ide

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.BrowserLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Font
import java.awt.FlowLayout
import java.awt.GridLayout
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.table.DefaultTableModel
import zovo.aiusage.core.Aggregate
import zovo.aiusage.core.ClaudeLimits
import zovo.aiusage.core.Format

/**
 * The usage dashboard.
 *
 * The panel only renders the snapshots that [UsageService] provides.
 */
class UsagePanel(private val project: Project) : Disposable {

    private val root = JPanel()
    private val status = JBLabel("Reading local usage files…")
    /**
     * One row of up to three equal columns with a scaled 8-pixel gap, one tile for each tool
     * enabled in settings.
     */
    private val tiles = JPanel(GridLayout(1, 3, JBUI.scale(8), 0))
    private val claudeModel = ReadOnlyModel(
        arrayOf("Account", "Limit", "Used", "Resets in", "Resets at", "Saved"),
    )
    private val codexModel = ReadOnlyModel(
        arrayOf("Window", "Used", "Resets in", "Resets at", "Plan"),
    )
    private val daysModel = ReadOnlyModel(
        arrayOf("Day", "Claude Code", "Codex", "Gemini CLI", "Total tokens", "Est. cost"),
    )
    private val modelsModel = ReadOnlyModel(
        arrayOf("Tool", "Model", "Tokens", "Est. cost"),
    )
    /**
     * Empty-state labels sit above their tables; update sets their text and shows each one only
     * when its source has no limit data.
     */
    private val claudeEmpty = JBLabel()
    private val codexEmpty = JBLabel()
    /**
     * Formats the status time as 24-hour hours and minutes in the default time zone.
     */
    private val time = SimpleDateFormat("HH:mm")

    /**
     * Assigned at the end of init to the scroll pane around root; this, not root, is what the host
     * embeds.
     */
    val component: JComponent

    init {
        root.layout = BoxLayout(root, BoxLayout.Y_AXIS)
        root.border = JBUI.Borders.empty(8, 12)

        // Header row: status text followed by refresh, settings and external links, left-aligned
        // with a scaled 10-pixel gap.
        val head = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(10), 0))
        head.add(status)
        head.add(ActionLink("Refresh") { UsageService.get().refreshAsync() })
        head.add(ActionLink("Settings") {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, UsageConfigurable::class.java)
        })
        head.add(ActionLink("Acme All-Access (\$99/yr)") {
            BrowserUtil.browse("https://upgrade.acme.example/?src=jb-35877")
        })
        add(head)

        add(title("Today"))
        add(tiles)

        add(title("Claude Code plan limits, per account"))
        add(claudeEmpty)
        add(table(claudeModel))

        add(title("Codex rate limits"))
        add(codexEmpty)
        add(table(codexModel))

        add(title("Last 30 days"))
        add(table(daysModel))

        add(title("Models, last 30 days"))
        add(table(modelsModel))

        add(title("Privacy"))
        add(
            note(
                "Keeps only token counts, model ids, times and limit numbers from local files. " +
                    "Does not keep or show prompt text. Never reads login tokens. " +
                    "No network calls. Costs are estimates at API prices.",
            ),
        )

        add(title("Support and more tools"))
        val links = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(12), 0))
        links.add(
            BrowserLink(
                "Source and issues on GitHub",
                "https://github.com/acme-dev/ai-usage-meter-jetbrains",
            ),
        )
        links.add(
            BrowserLink(
                "Sponsor on GitHub",
                "https://github.com/sponsors/acme-dev",
            ),
        )
        add(links)
        val more = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(12), 0))
        more.add(JBLabel("More from Acme:"))
        for ((label, url) in Support.MORE) {
            more.add(BrowserLink(label, url))
        }
        more.add(BrowserLink("All Acme tools", "https://github.com/acme-dev"))
        add(more)

        // Glue takes up the extra height, so the sections stay packed at the top when the view is
        // taller than its content.
        root.add(Box.createVerticalGlue())

        component = JBScrollPane(root).apply { border = JBUI.Borders.empty() }

        // The listener is registered before ensureStarted, and update is also called directly, so
        // a snapshot that already exists is drawn at once; if none exists, update returns and the
        // status keeps its reading text.
        val service = UsageService.get()
        service.addListener(this) { update() }
        service.ensureStarted()
        update()
    }

    /**
     * BoxLayout on the Y axis positions children by alignmentX, so every section gets the same
     * left alignment; otherwise sections with different alignments would shift sideways.
     */
    private fun add(c: JComponent) {
        c.alignmentX = Component.LEFT_ALIGNMENT
        root.add(c)
    }

    private fun title(text: String): JComponent {
        val l = JBLabel(text)
        // Bold and one point larger than the default label font.
        l.font = l.font.deriveFont(Font.BOLD, l.font.size2D + 1f)
        l.border = JBUI.Borders.empty(12, 0, 4, 0)
        return l
    }

    private fun note(text: String): JComponent {
        // HTML content lets the long privacy note wrap to the panel width instead of running on
        // one line.
        val l = JBLabel("<html>$text</html>")
        l.foreground = UIUtil.getContextHelpForeground()
        return l
    }

    /**
     * The table is not in its own scroll pane, which would normally show the header, so the header
     * is placed above the table in a bordered panel.
     */
    private fun table(model: DefaultTableModel): JComponent {
        val t = JBTable(model)
        t.showGrid = false
        t.rowSelectionAllowed = true
        val p = JPanel(BorderLayout())
        p.add(t.tableHeader, BorderLayout.NORTH)
        p.add(t, BorderLayout.CENTER)
        p.border = JBUI.Borders.customLine(JBColor.border(), 1)
        return p
    }

    private fun tile(name: String, t: Aggregate.Totals): JComponent {
        val p = JPanel()
        p.layout = BoxLayout(p, BoxLayout.Y_AXIS)
        p.border = JBUI.Borders.compound(
            JBUI.Borders.customLine(JBColor.border(), 1),
            JBUI.Borders.empty(8, 10),
        )
        val head = JBLabel(name)
        head.font = head.font.deriveFont(Font.BOLD)
        p.add(head)
        val big = JBLabel("${Format.tokens(t.total)} tokens")
        big.font = big.font.deriveFont(big.font.size2D + 6f)
        p.add(big)
        p.add(JBLabel("${Format.money(t.cost)} estimated"))
        // The cache figure adds cache writes and cache reads into one number.
        val detail = JBLabel(
            "in ${Format.tokens(t.input)} · out ${Format.tokens(t.output)} · cache " +
                Format.tokens(t.cacheWrite + t.cacheRead),
        )
        detail.foreground = UIUtil.getContextHelpForeground()
        p.add(detail)
        return p
    }

    private fun update() {
        // With no snapshot yet, every section keeps whatever it last showed.
        val snap = UsageService.get().snapshot ?: return
        val s = snap.summary
        val now = s.now
        // The error suffix is added only when the snapshot carries an error.
        status.text = "Updated ${time.format(Date(snap.updatedAt))} · ${snap.files} files in the last ${UsageService.HISTORY_DAYS} days" +
            (snap.error?.let { " · last read failed: $it" } ?: "")

        // Tiles are thrown away and rebuilt on every update, so a settings toggle takes effect on
        // the next refresh; revalidate and repaint are needed because the child list changed.
        tiles.removeAll()
        val opts = UsageSettings.get().state
        // getValue throws when the key is absent, so today must hold an entry for each tool whose
        // tile is enabled.
        if (opts.showClaude) tiles.add(tile("Claude Code", s.today.getValue("claude")))
        if (opts.showCodex) tiles.add(tile("Codex", s.today.getValue("codex")))
        if (opts.showGemini) tiles.add(tile("Gemini CLI", s.today.getValue("gemini")))
        tiles.revalidate()
        tiles.repaint()

        // Clearing the row count first makes each update replace rows rather than append them.
        claudeModel.rowCount = 0
        for (a in s.claudeLimits) {
            for (w in a.windows) {
                val v = ClaudeLimits.windowView(w, now)
                // One row for each window of each account. The Saved column shows "just now" under
                // 60,000 ms, so 45 s reads just now while 90 s shows Format.duration(90000) plus
                // "ago". Reset windows leave both reset columns blank.
                claudeModel.addRow(
                    arrayOf(
                        a.account,
                        v.label,
                        v.usedPercent?.let { "$it%" } ?: "reset since saved",
                        if (v.reset) "" else v.resetsIn?.let { Format.duration(it) } ?: "",
                        if (v.reset) "" else v.resetsAt?.let { Format.clock(it) } ?: "",
                        a.fetchedAt?.let { if (now - it < 60_000L) "just now" else Format.duration(now - it) + " ago" } ?: "",
                    ),
                )
            }
        }
        claudeEmpty.text = if (s.claudeLimits.isEmpty()) {
            "No saved plan limits found. Claude Code saves them in .claude.json while you use it."
        } else {
            ""
        }
        // The hint is visible only when no account has saved limits; otherwise it is hidden and
        // its text is empty.
        claudeEmpty.isVisible = s.claudeLimits.isEmpty()

        codexModel.rowCount = 0
        val l = s.limits
        if (l != null) {
            for (w in listOf(l.primary, l.secondary)) {
                // A window that limitView maps to null is skipped, so the table can have zero, one
                // or two rows even when limits exist.
                val v = Format.limitView(w, now) ?: continue
                codexModel.addRow(
                    arrayOf(
                        v.name,
                        v.usedPercent?.let { "$it%" } ?: "reset since written",
                        if (v.reset) "" else v.resetsIn?.let { Format.duration(it) } ?: "",
                        if (v.reset) "" else v.resetsAt?.let { Format.clock(it) } ?: "",
                        l.plan,
                    ),
                )
            }
        }
        codexEmpty.text = if (l == null) "Codex has not written rate limits yet." else ""
        codexEmpty.isVisible = l == null

        daysModel.rowCount = 0
        // Days are listed in the reverse of the summary's order; every day must have entries for
        // all three tools, or getValue throws.
        for (d in s.perDay.reversed()) {
            daysModel.addRow(
                arrayOf(
                    d.day,
                    Format.tokens(d.byTool.getValue("claude").total),
                    Format.tokens(d.byTool.getValue("codex").total),
                    Format.tokens(d.byTool.getValue("gemini").total),
                    Format.tokens(d.all.total),
                    Format.money(d.all.cost),
                ),
            )
        }

        modelsModel.rowCount = 0
        // Unknown tool ids fall back to the raw id, and models without a price show "no price"
        // instead of a cost.
        for (m in s.perModel) {
            modelsModel.addRow(
                arrayOf(
                    Aggregate.TOOL_NAMES[m.tool] ?: m.tool,
                    m.name,
                    Format.tokens(m.total),
                    if (m.priced) Format.money(m.cost) else "no price",
                ),
            )
        }
        // The root is laid out again because the empty-state labels may have changed visibility,
        // which changes the section heights.
        root.revalidate()
        root.repaint()
    }

    override fun dispose() = Unit
}
