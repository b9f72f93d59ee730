/*
 * Keeps one periodically refreshed usage snapshot for the whole application. A scheduled task, or
 * a direct refreshAsync or refreshNow call, resolves the configured tool folders, feeds recent
 * transcript files into the UsageStore, and summarizes them with the price table and any active
 * limits into a status view. The result replaces `snapshot`, and listeners are then told on the UI
 * thread. Refreshes are serialized on `lock`, which guards the store and the announced alert ids,
 * while scheduler fields are guarded by the instance monitor. ensureStarted must be called to
 * begin the schedule, and settingsChanged re-arms it.
 */
package zovo.aiusage.ide

import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Disposer
import com.intellij.util.EnvironmentUtil
import com.intellij.util.concurrency.AppExecutorUtil
import zovo.aiusage.core.Aggregate
import zovo.aiusage.core.ClaudeLimits
import zovo.aiusage.core.Prices
import zovo.aiusage.core.Roots
import zovo.aiusage.core.StatusView
import zovo.aiusage.core.UsageStore
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Application-level service: periodically scans the Claude / Codex / Gemini
 * transcript folders into a [UsageStore], summarizes them, and exposes the
 * latest [Snapshot] to its listeners.
 */
@Service(Service.Level.APP)
class UsageService : Disposable {

    /**
     * Immutable result of one refresh; `error` is null after success and carries the failure text
     * when a later refresh failed, with the other fields kept from the last success.
     */
    class Snapshot(
        val summary: Aggregate.Summary,
        val view: StatusView.View,
        val files: Int,
        val roots: Roots.Resolved,
        val updatedAt: Long,
        val error: String?,
    )

    // Volatile so it can be read from any thread without taking `lock`.
    @Volatile
    var snapshot: Snapshot? = null
        private set

    /**
     * A non-blank zovo.aiusage.home property replaces the user home for every path lookup; a blank
     * value falls back to user.home.
     */
    private val home: String = System.getProperty("zovo.aiusage.home")?.takeIf { it.isNotBlank() }
        ?: System.getProperty("user.home")

    /**
     * Lives across refreshes and is written only by refreshLocked, under `lock`.
     */
    private val store = UsageStore(HISTORY_DAYS)
    private val limitsReader = ClaudeLimits.Reader(home)
    private val table: Prices.Table = Prices.buildTable()

    /**
     * Copy-on-write lets fire iterate on the UI thread while listeners are added or removed
     * concurrently.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    // Alert ids already announced, restored from the persisted property.
    private val notified: LinkedHashSet<String> = try {
        // If reading or parsing the stored value throws, the set starts empty, so earlier alerts
        // can be announced again.
        StatusView.parseShown(PropertiesComponent.getInstance().getValue(SHOWN_KEY))
    } catch (_: Exception) {
        LinkedHashSet()
    }

    // The listener is removed again once its parent is disposed.
    fun addListener(parent: Disposable, l: () -> Unit) {
        listeners.add(l)
        Disposer.register(parent) { listeners.remove(l) }
    }

    private val lock = Any() // one refresh at a time (single writer to `store`/`notified`)
    private var future: ScheduledFuture<*>? = null
    private var interval = 0

    @Synchronized
    fun ensureStarted() {
        // Clamped to 15–3600 seconds, e.g. 5 becomes 15 and 7200 becomes 3600.
        val want = UsageSettings.get().state.refreshSeconds.coerceIn(15, 3600)
        // Returns early when already scheduled at the same interval, so repeated calls don't
        // restart the timer.
        if (future != null && interval == want) return
        future?.cancel(false)
        interval = want
        // Zero initial delay refreshes at once; with a fixed delay the next run waits `want`
        // seconds after the previous one ends, so scheduled runs don't overlap.
        future = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(
            { refreshNow() }, 0, want.toLong(), TimeUnit.SECONDS
        )
    }

    /** Re-arms the scheduler after a settings change. */
    fun settingsChanged() {
        // Clearing `future` forces ensureStarted past its early return even when the interval is
        // unchanged.
        synchronized(this) {
            future?.cancel(false)
            future = null
        }
        ensureStarted()
    }

    fun refreshAsync() {
        // Runs on a pooled thread; the lock inside refreshNow serializes it with scheduled runs.
        AppExecutorUtil.getAppExecutorService().execute { refreshNow() }
    }

    /**
     * An IDE launched as a GUI process may not inherit the shell's environment
     * (`CLAUDE_CONFIG_DIR`, `CODEX_HOME`, etc.), so the environment recovered by
     * [EnvironmentUtil.getEnvironmentMap] is merged over `System.getenv()`.
     * Skipped when `zovo.aiusage.home` is set.
     */
    private fun env(): Map<String, String> {
        if (System.getProperty("zovo.aiusage.home") != null) return System.getenv()
        val m = HashMap(System.getenv())
        try {
            // For duplicate keys the recovered value wins over the process environment.
            m.putAll(EnvironmentUtil.getEnvironmentMap())
        } catch (_: Exception) {
            // Best-effort — a failed probe falls back to the process environment.
        }
        return m
    }

    fun refreshNow() {
        try {
            synchronized(lock) { refreshLocked() }
        } catch (e: ProcessCanceledException) {
            // Cooperative cancellation — never convert this into a "refresh failed" snapshot.
            throw e
        } catch (e: Exception) {
            LOG.info("AI Usage Meter: refresh failed", e)
            // Only an existing snapshot gets the error attached; before any successful refresh,
            // snapshot stays null.
            snapshot?.let {
                snapshot = Snapshot(it.summary, it.view, it.files, it.roots, it.updatedAt, e.toString())
            }
        }
        // Listeners are told after both success and failure.
        fire()
    }

    /**
     * Accepts either a tool's root folder or its `last` subfolder; the subfolder
     * is appended when the path doesn't already end with it.
     */
    private fun folders(text: String, last: String): List<String> {
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        val p = Roots.expandHome(t, home)
        // Example: "/x/.codex" with "sessions" becomes "/x/.codex/sessions", while
        // "/x/.codex/sessions" stays as is; a path with no file name gets the subfolder appended.
        val s = if (Paths.get(p).fileName?.toString() == last) p else Paths.get(p, last).toString()
        return listOf(s)
    }

    private fun refreshLocked() {
        val st = UsageSettings.get().state
        val settings = Roots.Settings(
            extraClaudeConfigs = UsageSettings.lines(st.extraClaudeDirs),
            codexRoots = folders(st.codexHome, "sessions"),
            geminiRoots = st.geminiDir.trim().let { if (it.isEmpty()) emptyList() else listOf(it) },
            findClaudeAccounts = st.findClaudeAccounts,
        )
        val roots = Roots.resolve(settings, env(), home)
        val tools = Roots.Tools(
            claude = st.showClaude,
            codex = st.showCodex,
            gemini = st.showGemini,
        )
        val now = System.currentTimeMillis()
        val files = Roots.listFiles(roots, tools, now - HISTORY_DAYS * UsageStore.DAY_MS)
        val names = if (st.showGemini) Roots.geminiProjectNames(roots.gemini) else null
        store.update(files, now, names)
        // Limits are read only when `showClaude` is on; otherwise an empty list feeds the summary.
        val active = if (st.showClaude) limitsReader.read(roots.claudeConfigs) else emptyList()
        val summary = Aggregate.summarize(
            store.entries(),
            Aggregate.Options(now, table, 30, tools, store.limits, active)
        )
        val view = StatusView.build(
            summary,
            StatusView.Options(tools, st.showTokens, warnAt = st.warnAt.coerceIn(1, 100))
        )
        snapshot = Snapshot(summary, view, files.size, roots, now, null)
        // Only count this as "use" if there's transcript or limit data.
        if (files.isNotEmpty() || active.isNotEmpty()) ReviewPrompt.recordUse()
        // Each distinct limit warning is announced once; the announced ids are persisted.
        var shown = false
        if (st.notify) {
            for (a in view.alerts) {
                if (notified.add(a.id)) {
                    // Keeps at most 200 ids by evicting in insertion order; once a 201st is added,
                    // the oldest id is dropped and its alert could show again.
                    while (notified.size > 200) notified.remove(notified.first())
                    shown = true
                    NotificationGroupManager.getInstance().getNotificationGroup(GROUP)
                        .createNotification("AI usage limit", a.text, NotificationType.WARNING)
                        .notify(null)
                }
            }
        }
        // Writes the property only when a new id was added, not on every refresh.
        if (shown) {
            try {
                PropertiesComponent.getInstance().setValue(SHOWN_KEY, StatusView.formatShown(notified))
            } catch (_: Exception) {
                // best-effort persistence
            }
        }
    }

    private fun fire() {
        // Skips posting an empty UI task; listeners always run through invokeLater, never on the
        // refresh thread.
        if (listeners.isEmpty()) return
        ApplicationManager.getApplication().invokeLater {
            for (l in listeners) l()
        }
    }

    @Synchronized
    override fun dispose() {
        // Cancelling without interrupting lets an in-flight refresh finish.
        future?.cancel(false)
        future = null
    }

    companion object {
        fun get(): UsageService = ApplicationManager.getApplication().getService(UsageService::class.java)

        /**
         * Used both as the store's window and as the file-listing cutoff.
         */
        const val HISTORY_DAYS = 31
        const val GROUP = "AI Usage Meter"
        private const val SHOWN_KEY = "zovo.aiusage.shownAlerts"
        private val LOG = Logger.getInstance(UsageService::class.java)
    }
}
