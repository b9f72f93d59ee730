/*
 * Runs the plugin headless on a temporary home and drives it as a user would: the status-bar
 * widget, the tool-window dashboard, the settings page, scheduled and failing refreshes, limit
 * notifications and the review prompt. start writes one session per tool, plus a Claude session in
 * a folder outside the default roots, and then starts the plugin with Launcher.load. Every test
 * shares that home, the host, the service and the recorded notifications and updates. Tests that
 * change settings or system properties therefore restore them in finally blocks.
 */
package zovo.aiusage.ide

import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.table.JBTable
import java.awt.Component
import java.awt.Container
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import javax.swing.JComponent
import javax.swing.JSpinner
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import standin.Launcher
import zovo.aiusage.Sessions.claude
import zovo.aiusage.Sessions.claudeJson
import zovo.aiusage.Sessions.codexContext
import zovo.aiusage.Sessions.codexLimits
import zovo.aiusage.Sessions.codexTotal
import zovo.aiusage.Sessions.gemini
import zovo.aiusage.Sessions.geminiMessage
import zovo.aiusage.Sessions.write

/** The plugin as plugin.xml joins it, started headless by the stand-in's launcher on a temporary home. */
class PluginTest {
    companion object {
        private val home: Path = Files.createTempDirectory("home")
        private val notes = CopyOnWriteArrayList<Notification>()
        private val updates = CopyOnWriteArrayList<String>()
        private lateinit var host: Launcher
        private var readingText = ""

        @BeforeAll
        @JvmStatic
        fun start() {
            val now = System.currentTimeMillis()
            write(
                home.resolve(".claude/projects/-home-u-app/s.jsonl"),
                claude(now, "m1", "claude-sonnet-4-5", 10_000, 2_000), claude(now, "m2", "mystery-model", 100, 50),
            )
            // The 93% weekly window is the one job 11 expects to be announced.
            write(home.resolve(".claude.json"), claudeJson(now - 60_000, "five_hour" to (42 to now + 3 * 3_600_000), "seven_day" to (93 to now + 4 * 86_400_000)))
            write(
                home.resolve(".codex/sessions/2026/12/18/rollout-a.jsonl"),
                codexContext(now, "gpt-5-codex", "/w/api"),
                codexTotal(now, 5000, 2000, 600, limits = codexLimits(12, 3, now / 1000 + 86_400, "plus")),
            )
            write(home.resolve(".gemini/tmp/web/chats/session-1.json"), gemini(geminiMessage(now, "g1", "gemini-2.5-pro", 1200, 0)))
            // This folder is not a default root and is read only after job 4 adds it in the
            // settings.
            write(home.resolve("other-account/projects/p/x.jsonl"), claude(now, "m3", "claude-opus-4-5", 1000, 0))

            System.setProperty("zovo.aiusage.home", home.toString())
            // Every notification shown is recorded for the alert and review tests.
            Notification.shown = Consumer { notes.add(it) }
            // A widget made before any refresh reports that it is still reading, and its text is
            // kept for job 1.
            readingText = (UsageWidgetFactory().createWidget { false } as UsageWidget).text
            host = Launcher.load { updates.add(it) }
        }
    }

    private val widget get() = host.widgets.getValue(UsageWidget.ID) as UsageWidget
    private val service get() = UsageService.get()

    private fun refresh() {
        service.refreshNow()
        // An empty task run with invokeAndWait returns only after the Swing events queued before
        // it, so UI updates posted by the refresh are in place for the asserts.
        SwingUtilities.invokeAndWait {}
    }

    private fun panel(): JComponent {
        val tw = ToolWindowManager.getInstance(host.project).getToolWindow(UsageWidget.TOOL_WINDOW)!!
        tw.show()
        return tw.contentManager.contents.single().component
    }

    /**
     * Collects matches depth-first with each parent before its children, the order in which job 3
     * destructures the tables.
     */
    private fun <T> components(c: Component, type: Class<T>): List<T> =
        (if (type.isInstance(c)) listOf(type.cast(c)) else emptyList()) +
            ((c as? Container)?.components?.flatMap { components(it, type) } ?: emptyList())

    private fun link(root: Component, text: String) = components(root, ActionLink::class.java).single { it.text == text }

    /**
     * The buffer catches what the browser helper prints, and System.out is restored even if the
     * block throws.
     */
    private fun printed(block: () -> Unit): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try { block() } finally { System.setOut(out) }
        return buffer.toString()
    }

    /**
     * Polls every 20 ms for up to ten seconds and returns the final check.
     */
    private fun waitFor(check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) Thread.sleep(20)
        return check()
    }

    @Test
    fun `job 1 - the status-bar widget shows the header and the tooltip`() {
        assertEquals("AI usage: reading…", readingText)
        refresh()
        // Codex shows both windows because its five-hour reset is an hour after the event.
        assertEquals("Claude 5h 42% wk 93% · Codex 5h 12% wk 3% · Gemini 1.2k <\$0.01", widget.text)
        assertTrue(UsageWidget.ID in updates)
        val tip = widget.tooltipText!!
        for (part in listOf("<b>Today</b>", "<b>Claude Code plan limits</b>", "<b>Claude Code 5-hour block</b>", "<b>Codex rate limits</b>")) {
            assertTrue(part in tip, part)
        }
    }

    @Test
    fun `job 2 - clicking the readout opens the tool window`() {
        val tw = ToolWindowManager.getInstance(host.project).getToolWindow(UsageWidget.TOOL_WINDOW)!!
        widget.clickConsumer!!.consume(null)
        assertTrue(tw.isVisible)
        assertEquals(1, tw.contentManager.contents.size)
    }

    @Test
    fun `job 3 - the dashboard fills its tables, and its links refresh and open the settings`() {
        val root = panel()
        refresh()
        val (claudeTable, codexTable, days, models) = components(root, JBTable::class.java)
        // Claude and Codex each have two limit windows. There are 30 days and four models: two
        // Claude, one Codex and one Gemini.
        assertEquals(listOf(2, 2, 30, 4), listOf(claudeTable.rowCount, codexTable.rowCount, days.rowCount, models.rowCount))
        assertEquals("93%", claudeTable.getValueAt(1, 2))
        assertEquals("plus", codexTable.getValueAt(0, 4))
        assertEquals("no price", (0 until 4).single { models.getValueAt(it, 1) == "mystery-model" }.let { models.getValueAt(it, 3) })
        val labels = components(root, JBLabel::class.java).map { it.text }
        // Three files are counted, one per tool. The extra account folder is not read yet.
        assertTrue(labels.any { it.startsWith("Updated ") && it.endsWith("3 files in the last 31 days") })
        assertTrue(labels.any { "No network calls" in it })

        val before = service.snapshot!!.updatedAt
        // The pause makes the next snapshot's time strictly later.
        Thread.sleep(5)
        link(root, "Refresh").doClick()
        assertTrue(waitFor { service.snapshot!!.updatedAt > before })

        var opened: Configurable? = null
        // Opening the settings is captured here instead of showing a dialog.
        ShowSettingsUtil.getInstance().dialog = Consumer { opened = it }
        link(root, "Settings").doClick()
        assertTrue(opened is UsageConfigurable)
    }

    @Test
    fun `job 4 - the settings page shows, compares and applies the stored settings`() {
        val page = host.configurables.single()
        val form = page.createComponent()
        assertFalse(page.isModified)
        val boxes = components(form, JBCheckBox::class.java).associateBy { it.text }
        boxes.getValue("Gemini CLI").isSelected = false
        boxes.getValue("Show today's tokens and cost in the status bar for every tool").isSelected = true
        components(form, JSpinner::class.java)[1].value = 40
        components(form, JBTextArea::class.java).single().text = home.resolve("other-account").toString()
        assertTrue(page.isModified)
        try {
            page.apply()
            assertFalse(page.isModified)
            refresh()
            // With Gemini off, the header adds today's tokens and cost. Claude's 10,000 + 2,000 +
            // 100 + 50 + 1,000 = 13,150 shows as 13k. Codex's 5,000 input (2,000 of it cached) +
            // 600 output = 5,600 shows as 5.6k.
            assertEquals("Claude 13k \$0.07 5h 42% wk 93% · Codex 5.6k \$0.01 5h 12% wk 3%", widget.text)
            // The three files are the Claude session, the extra account's file and the Codex
            // rollout.
            assertEquals(3, service.snapshot!!.files)
            assertTrue(notes.any { it.content.startsWith("Claude Code 5-hour limit: 42% used") })
        } finally {
            // The stored settings go back to defaults first, then the form is reset from them and
            // the service is told, so later tests run on defaults.
            UsageSettings.get().loadState(UsageSettings.S())
            page.reset()
            service.settingsChanged()
        }
    }

    @Test
    fun `job 5 - the service refreshes on its schedule, and a failed refresh keeps the last snapshot with its error`() {
        assertTrue(waitFor { service.snapshot != null })
        val before = service.snapshot!!
        // A NUL character cannot appear in a path, so the next read fails with
        // InvalidPathException.
        UsageSettings.get().state.codexHome = "bad\u0000path"
        // The setting is cleared before any assert, so a failed check cannot leave it broken for
        // other tests.
        try { refresh() } finally { UsageSettings.get().state.codexHome = "" }
        val failed = service.snapshot!!
        // The failed refresh keeps the very same summary object and adds only an error.
        assertSame(before.summary, failed.summary)
        assertTrue(failed.error!!.contains("InvalidPathException"))
        assertTrue(components(panel(), JBLabel::class.java).any { "last read failed" in it.text })
        refresh()
        assertNull(service.snapshot!!.error)
    }

    @Test
    fun `job 11 - each limit window at the warn level is announced once`() {
        // Notes are shared by all tests, so the single notice counted below holds over every
        // refresh made so far, not just these three.
        repeat(3) { refresh() }
        val weekly = notes.filter { it.content.startsWith("Claude Code weekly limit: 93% used") }
        assertEquals(1, weekly.size)
        assertEquals(listOf(UsageService.GROUP, "AI usage limit", NotificationType.WARNING), weekly[0].let { listOf(it.groupId, it.title, it.type) })
        val shown = PropertiesComponent.getInstance().getValue("zovo.aiusage.shownAlerts")!!
        // The ids of shown alerts are stored one per line in the IDE properties.
        assertTrue(shown.lines().any { it.startsWith("claude|~/.claude|seven_day|") })
    }

    @Test
    fun `job 12 - five refreshes with data bring one review request, and never again`() {
        fun reviews() = notes.filter { it.actions.isNotEmpty() }
        repeat(5) { refresh() }
        // Five refreshes under the test-mode properties bring no review request.
        assertTrue(reviews().isEmpty())
        System.setProperty("idea.is.unit.test", "false")
        System.setProperty("java.awt.headless", "false")
        try {
            // With both properties false, ten more refreshes bring exactly one request. The
            // properties are restored even if a refresh throws.
            repeat(10) { refresh() }
        } finally {
            System.setProperty("idea.is.unit.test", "true")
            System.setProperty("java.awt.headless", "true")
        }
        val review = reviews().single()
        assertEquals(listOf("Rate Plugin", "Dismiss"), review.actions.map { it.text })
        // The rate action opens the reviews page, seen here as printed text, and then the
        // notification is expired.
        assertTrue(printed { review.actions[0].actionPerformed(review) }.contains(ReviewPrompt.REVIEWS_URL))
        assertTrue(review.isExpired)
    }

    @Test
    fun `job 13 - the upgrade action and the panel's links open their pages`() {
        val action = host.actions.single()
        assertEquals("Zovo All-Access (\$99/yr)", action.templateText)
        val root = panel()
        // BrowserUtil prints each address instead of opening it, so both pages show up in the
        // captured output.
        val out = printed {
            action.actionPerformed(AnActionEvent())
            link(root, "Source and issues on GitHub").doClick()
        }
        assertTrue("Browse: https://store.example/upgrade/?src=jb-35877" in out)
        assertTrue("Browse: https://github.com/acme-dev/ai-usage-meter-jetbrains" in out)
    }
}
