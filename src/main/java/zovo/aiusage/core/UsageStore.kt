/*
 * Keeps an in-memory set of usage entries built from a listing of log files, and drops anything
 * older than the history window. update() first forgets files that are no longer listed. It then
 * visits the rest oldest-mtime first: gemini files are parsed whole, and other files are read from
 * a saved byte offset with each new line passed to ingest(). Claude entries go into one shared map
 * keyed by entry key, so a key seen in several files collapses to one entry. Codex entries append
 * to their own file's list and can advance the shared limits. prune() runs after every update, and
 * entries() joins the map with every file's list.
 */
package zovo.aiusage.core

import java.nio.file.Files
import java.nio.file.Paths

// The incremental heart of the app. update() is safe to call constantly: each
// file tracks its own read offset, so only newly appended lines are parsed.
// Gemini files are rewritten whole, so they are re-read in full whenever
// their size or mtime changes.
class UsageStore(
    val historyDays: Int = 90,
    private val maxLineBytes: Int = 33_554_432,          // per-line byte cap handed to the line reader
    private val maxWholeFileBytes: Long = 134_217_728L,  // 128MB cap for gemini rewrite-style files
) {
    /**
     * For example, with historyDays 90 the cutoff is now minus 7,776,000,000 ms; entries with an
     * earlier ts are dropped.
     */
    fun cutoff(now: Long): Long = now - historyDays * DAY_MS

    /**
     * offset is a byte resume point for line-read files, and the last seen size for gemini files.
     */
    private class FileState(
        val tool: String,
        val ino: Any?,          // file identity, where one is known
        val projectDir: String, // project directory; for gemini the key into geminiNames
        val account: String,
    ) {
        var offset = 0L
        val codex = CodexState()
        /**
         * Records the claude keys this file stored, so forget() can find them again.
         */
        val keys = HashSet<String>()
        /**
         * Holds gemini and codex entries only; claude entries live in the shared claude map.
         */
        var entries: MutableList<Entry> = ArrayList()
        /**
         * The counter restarts only when a fresh FileState is made, so line numbers match
         * positions from the start of the file.
         */
        var line = 0            // count of lines seen, for the synthetic key
        var mtimeMs = 0L        // gemini: the whole-file re-read guard
    }

    /**
     * Replaced only when update() receives a non-null map, so an earlier mapping stays in use
     * otherwise.
     */
    private var geminiNames: Map<String, String> = emptyMap()
    private val files = LinkedHashMap<String, FileState>()
    private val claude = LinkedHashMap<String, Entry>()
    /**
     * Latest codex limits seen across all files; a newer reading replaces it only if its ts is not
     * older.
     */
    var limits: CodexLimits? = null
        private set
    val stats = Stats()

    class Stats {
        var badLines = 0
        var longLines = 0
        var bytesRead = 0L
        var filesRead = 0
        var scans = 0
        var bigFiles = 0         // gemini files skipped for exceeding maxWholeFileBytes
    }

    data class UpdateResult(val changed: Boolean, val filesRead: Int, val bytesRead: Long)

    val fileCount get() = files.size
    fun hasClaudeKey(k: String) = claude.containsKey(k)

    private fun forget(file: String) {
        val s = files[file] ?: return
        for (k in s.keys) {
            // A key that another file's larger entry has taken over stays in the map.
            if (claude[k]?.file == file) claude.remove(k)   // the stream merge dies with its file
        }
        files.remove(file)
    }

    fun update(
        listing: List<Roots.FileInfo>,
        now: Long = System.currentTimeMillis(),
        geminiNames: Map<String, String>? = null,
        isCancelled: () -> Boolean = { false },
    ): UpdateResult {
        val cutoff = cutoff(now)
        if (geminiNames != null) this.geminiNames = geminiNames
        var changed = false
        var filesRead = 0
        var bytesRead = 0L

        // Drop state for files that left the listing.
        val listed = listing.mapTo(HashSet()) { it.file }
        // Iterates over a copy, because forget() removes from files during the loop.
        for (f in files.keys.toList()) {
            if (f !in listed) {
                forget(f)
                changed = true
            }
        }

        for (f in listing.sortedBy { it.mtimeMs }) {
            // Stopping early leaves the remaining offsets unchanged, so the next update resumes
            // them.
            if (isCancelled()) break
            var st = files[f.file]
            // Shrunk, or the path now names a different inode: state is stale - re-read.
            if (st != null && (f.size < st.offset || (f.ino != null && st.ino != null && f.ino != st.ino))) {
                forget(f.file)
                st = null
                changed = true
            }
            if (st == null) {
                st = FileState(f.tool, f.ino, f.projectDir, f.account)
                files[f.file] = st
            }

            if (f.tool == "gemini") {
                // Re-read the whole file only when its size or mtime changed.
                if (st.offset == f.size && st.mtimeMs == f.mtimeMs) continue
                // Recording the size and mtime skips the file until either changes, and its
                // previous entries are kept.
                if (f.size > maxWholeFileBytes) {
                    stats.bigFiles++
                    st.offset = f.size
                    st.mtimeMs = f.mtimeMs
                    continue
                }
                val text = try {
                    Files.readString(Paths.get(f.file))
                } catch (e: Exception) {
                    // Offset and mtime stay unchanged, so the read is retried on the next update.
                    continue
                }
                st.entries = geminiFrom(text, st, cutoff)
                st.offset = f.size
                st.mtimeMs = f.mtimeMs
                changed = true
                filesRead++
                bytesRead += f.size
                continue
            }

            if (f.size <= st.offset) continue
            val before = st.offset
            // A stable non-null reference for the reader's callback to capture.
            val state = st
            val lineBefore = st.line
            try {
                val r = Lines.readNewLines(
                    Paths.get(f.file), st.offset, f.size,
                    maxLineBytes = maxLineBytes, isCancelled = isCancelled,
                ) { line -> ingest(f.file, state, line, cutoff) }
                // The offset the reader returns becomes the resume point for the next update.
                st.offset = r.offset
                stats.longLines += r.longLines
            } catch (e: Exception) {
                // Lines ingested before the error would come again from the unchanged offset, so
                // the file's state is dropped and the next update re-reads it from the start.
                if (st.line != lineBefore) {
                    forget(f.file)
                    changed = true
                }
                continue
            }
            if (st.offset > before) {
                changed = true
                filesRead++
                bytesRead += st.offset - before
            }
        }

        // Prune runs even after a cancelled scan, so expired entries never outlive a call.
        prune(now)
        stats.bytesRead += bytesRead
        stats.filesRead += filesRead
        stats.scans++
        return UpdateResult(changed, filesRead, bytesRead)
    }

    private fun geminiFrom(text: String, st: FileState, cutoff: Long): MutableList<Entry> {
        // Falls back to the raw directory when no display name is known.
        val project = geminiNames[st.projectDir] ?: st.projectDir
        val out = ArrayList<Entry>()
        for (e in Usage.geminiEntries(text)) {
            if (e.ts >= cutoff) {
                e.tool = "gemini"
                e.project = project
                out.add(e)
            }
        }
        return out
    }

    private fun ingest(file: String, st: FileState, line: String, cutoff: Long) {
        st.line++
        if (st.tool == "claude") {
            if (!Usage.claudeWorth(line)) return
            val rec = Lines.parseLine(line)
            if (rec == null) { stats.badLines++; return }
            val e = Usage.claudeEntry(rec, "$file#${st.line}") ?: return
            if (e.ts < cutoff) return
            e.tool = "claude"
            e.file = file
            // The record's own cwd wins; the directory label is only the fallback, and cwd is then
            // cleared.
            e.project = e.cwd.ifEmpty { Roots.projectLabelFromDir(st.projectDir) }
            e.account = st.account
            e.cwd = ""
            // Merge streaming duplicates across files: largest token total wins.
            val old = claude[e.key]
            // For example, an old total of 1200 and a new total of 1500 means the new entry
            // replaces the old; on equal totals the old entry stays.
            if (old != null && old.sum >= e.sum) return
            claude[e.key] = e
            st.keys.add(e.key)
        } else {
            if (!Usage.codexWorth(line)) return
            val rec = Lines.parseLine(line)
            if (rec == null) { stats.badLines++; return }
            // The per-file CodexState carries context from earlier lines of the same file into
            // this step.
            val step = Usage.codexStep(rec, st.codex)
            step.limits?.let { l ->
                val cur = limits
                if (cur == null || l.ts >= cur.ts) limits = l
            }
            val e = step.entry
            if (e != null && e.ts >= cutoff) {
                e.tool = "codex"
                e.project = e.cwd
                e.cwd = ""
                st.entries.add(e)
            }
        }
    }

    // Evict what aged past the history window.
    private fun prune(now: Long) {
        val cutoff = cutoff(now)
        // Removing through the values view deletes the matching map entries.
        claude.values.removeAll { it.ts < cutoff }
        for (st in files.values) {
            // Only pay the O(n) pass when the oldest entry is actually past the cutoff.
            if (st.entries.isNotEmpty() && st.entries[0].ts < cutoff) {
                st.entries = st.entries.filter { it.ts >= cutoff }.toMutableList()
            }
        }
    }

    /**
     * Returns a fresh list: claude entries first, then each file's entries in insertion order.
     */
    fun entries(): List<Entry> {
        val out = ArrayList<Entry>(claude.size)
        out.addAll(claude.values)
        for (st in files.values) out.addAll(st.entries)
        return out
    }

    companion object {
        const val DAY_MS = 86_400_000L
    }
}
