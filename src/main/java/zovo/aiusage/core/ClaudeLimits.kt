/*
 * Reads Claude plan usage windows from Claude Code config files on disk and turns them into
 * per-account window lists for display. `parse` pulls the `cachedUsageUtilization` block out of a
 * parsed config object, taking the fixed windows first and then filling gaps from the `limits`
 * array. `Reader.readFile` parses a single file and remembers the result keyed by size and
 * modification time. `Reader.read` walks each account's candidate files from `configFiles`, keeps
 * the sample with the latest fetch time, and sorts the accounts newest first. `windowView` turns a
 * stored window into display values relative to a given time.
 */
package zovo.aiusage.core

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes

/**
 * Claude plan usage limits (5h / weekly windows) from the local Claude Code config file. Purely
 * local: no network or auth, only the usage data your own Claude Code wrote.
 */
object ClaudeLimits {

    /**
     * The quotes are part of the key, so a file is parsed only when this exact JSON key literal
     * appears in its text.
     */
    private const val KEY = "\"cachedUsageUtilization\""

    /** The utilization windows shown, in display order. */
    val WINDOWS = listOf(            // key, short name, long name
        Triple("five_hour", "5h", "5-hour"),
        Triple("seven_day", "wk", "weekly"),
        Triple("seven_day_opus", "wk Opus", "weekly Opus"),
        Triple("seven_day_sonnet", "wk Sonnet", "weekly Sonnet"),
    )

    /** Upper bound on the config file size that is read (64 MB). A larger file is treated as
     *  "no limits cached". */
    const val MAX_BYTES = 64L * 1024 * 1024

    /** The candidate Claude Code config files for one account, most-authoritative first. */
    fun configFiles(dir: String, home: String): List<String> {
        // The account's own `.claude.json` is always a candidate.
        val out = mutableListOf(Paths.get(dir, ".claude.json").toString())
        val resolved = Paths.get(dir).toAbsolutePath().normalize()
        // When `dir` resolves to `<home>/.claude`, the home-level `.claude.json` is put first; for
        // example, dir `/u/.claude` with home `/u` gives [`/u/.claude.json`,
        // `/u/.claude/.claude.json`].
        if (resolved == Paths.get(home, ".claude").toAbsolutePath().normalize()) {
            out.add(0, Paths.get(home, ".claude.json").toString())
        }
        return out
    }

    /** One usage window: a named percent used, and (when known) when it resets (epoch ms). */
    data class Window(val key: String, val name: String, val label: String,
                      val usedPercent: Double, val resetsAt: Long?)

    data class Limits(val fetchedAt: Long?, val windows: List<Window>)
    data class Account(val account: String, val fetchedAt: Long?, val windows: List<Window>)

    /** Parsed utilization block -> [Limits], or null when absent/malformed. */
    fun parse(obj: JsonObject?): Limits? {
        /**
         * A null object or a missing block gives null.
         */
        val cached = obj?.obj("cachedUsageUtilization") ?: return null
        val u = cached.obj("utilization") ?: return null
        val windows = mutableListOf<Window>()
        /**
         * Windows come out in `WINDOWS` order, and entries lacking a numeric `utilization` are
         * skipped; a value of 130 is clamped to 100.
         */
        for ((key, name, label) in WINDOWS) {
            val w = u.obj(key) ?: continue
            val pct = w.number("utilization") ?: continue
            windows.add(Window(key, name, label, pct.coerceIn(0.0, 100.0), timeMs(w["resets_at"])))
        }
        // Entries of the "limits" array are mapped to a window by their kind and merged only when
        // that window's key isn't already present, so they never collide with a window from the
        // block above or with each other.
        val overlays: JsonArray? = u.arr("limits")
        if (overlays != null) {
            // Seeded with the keys already taken from the block above, so those windows win over
            // overlays.
            val have = windows.mapTo(HashSet()) { it.key }
            for (el in overlays) {
                val l = el.asObj() ?: continue
                val pct = l.number("percent") ?: continue
                val kind = l.str("kind")
                val window: Triple<String, String, String> = when (kind) {
                    // Per-model weekly window. Skipped when it has no model name or one that isn't a
                    // safe plain label; the key is `seven_day_<lowercased model>`.
                    "weekly_scoped" -> {
                        val model = l.obj("scope")?.obj("model")?.str("display_name")
                        if (model != null && model.matches(MODEL_NAME)) {
                            // For example, "Opus 4.1" becomes `seven_day_opus_4_1`, while plain
                            // "Opus" becomes `seven_day_opus`, which is the same key as the fixed
                            // weekly Opus window.
                            Triple("seven_day_" + model.lowercase().replace(Regex("[^a-z0-9]+"), "_"),
                                "wk $model", "weekly $model")
                        } else continue
                    }
                    "weekly_all" -> WINDOWS[1]   // seven_day
                    "session" -> WINDOWS[0]      // five_hour
                    else -> continue
                }
                // The first entry for a key wins, and later duplicates are dropped.
                if (window.first in have) continue
                have.add(window.first); windows.add(Window(window.first, window.second, window.third, pct.coerceIn(0.0, 100.0), timeMs(l["resets_at"])))
            }
        }
        /**
         * A block with no usable window counts as no limits at all.
         */
        if (windows.isEmpty()) return null
        return Limits(timeMs(cached["fetchedAtMs"]), windows)
    }

    /** Format a window for display: null percent + 0s left once `resets_at` has passed (window = 0). */
    fun windowView(w: Window, now: Long): WindowView {
        // A window whose reset time is at or before `now` is shown as reset, with no percent. For
        // example, resetsAt = now + 60000 leaves 60000 ms; resetsAt = now − 5000 gives 0 ms and a
        // reset flag.
        val reset = w.resetsAt != null && w.resetsAt <= now
        return WindowView(w.key, w.name, w.label, if (reset) null else Format.jsRound(w.usedPercent), w.resetsAt,
            w.resetsAt?.let { maxOf(0L, it - now) }, reset)
    }

    /** Permissive valid-name pattern for a per-model display name, used to gate `weekly_scoped`
     *  overlays before deriving the window key + label from the value. See [parse]. */
    private val MODEL_NAME = Regex("^[\\w .-]{1,40}$")

    /** Reads the Claude account windows with a per-file (size,mtime) cache. */
    class Reader(private val home: String) {
        // Null results are stored as well, so a file without usage data is not parsed again until
        // its size or mtime changes.
        private data class Cached(val size: Long, val mtime: Long, val limits: Limits?)
        private val cache = HashMap<String, Cached>()

        /** How many files were actually (re)parsed (a cache hit does not count). */
        var reads: Int = 0
            private set

        /** One config file -> [Limits], cached by (size,mtime). */
        @Synchronized
        fun readFile(file: String): Limits? {
            val p = Paths.get(file)
            // A file whose attributes can't be read, such as a deleted file, loses its cache
            // entry.
            val st = try {
                Files.readAttributes(p, BasicFileAttributes::class.java)
            } catch (e: Exception) { cache.remove(file); return null }
            // Non-regular, empty or oversized files return null without touching the cache or
            // `reads`.
            if (!st.isRegularFile || st.size() == 0L || st.size() > MAX_BYTES) return null
            val mt = st.lastModifiedTime().toMillis()
            // A hit needs both size and mtime to match the stored entry.
            cache[file]?.let { if (it.size == st.size() && it.mtime == mt) return it.limits }
            var limits: Limits? = null
            try {
                // This is counted before reading, so failed reads count too.
                reads++
                val text = Files.readString(p)   // a non-UTF-8 file throws -> treated as no limits.
                if (text.contains(KEY)) {
                    limits = parse(parseJson(text).asObj())
                }
            } catch (e: Exception) { limits = null }
            // The size and mtime stored here are from before the read, so a file rewritten during
            // the read is parsed again on the next call.
            cache[file] = Cached(st.size(), mt, limits)
            return limits
        }

        /** Each account's most recent cached window sample (most-recent wins across its config
         *  files), newest account first. */
        fun read(configs: List<Roots.ClaudeConfig>): List<Account> {
            val out = mutableListOf<Account>()
            for (c in configs) {
                var best: Limits? = null
                for (f in configFiles(c.dir, home)) {
                    val cur = readFile(f) ?: continue
                    // A missing fetchedAt compares as 0, and a tie keeps the earlier, more
                    // authoritative file; with fetch times of 100 and 200, the 200 sample wins.
                    if (best == null || (cur.fetchedAt ?: 0L) > (best.fetchedAt ?: 0L)) best = cur
                }
                // Accounts with no readable file are omitted.
                if (best != null) out.add(Account(c.label, best.fetchedAt, best.windows))
            }
            // The sort is stable, and accounts without a fetch time sort last.
            return out.sortedByDescending { it.fetchedAt ?: 0L }
        }
    }
}
