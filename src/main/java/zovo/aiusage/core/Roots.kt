/*
 * Turns user settings, the process environment and the home directory into concrete session roots
 * for three CLI tools, then walks those roots to list recent, non-empty session files. resolve
 * must run before listFiles: it returns Claude projects roots together with an account label for
 * each, and listFiles looks those labels up by the exact same root strings. Each tool has its own
 * walker, and all walkers append to one shared output list that is de-duplicated by path at the
 * end. geminiProjectNames separately reads the projects.json file beside each Gemini root.
 * Filesystem errors become empty or false results instead of exceptions.
 */
package zovo.aiusage.core

import com.google.gson.JsonPrimitive
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes

/**
 * Finds the local session files produced by Claude Code, OpenAI Codex CLI and the Gemini CLI.
 *
 * A Claude Code install can have a single config dir (default ~/.claude) or several
 * "accounts" (~/.claude-work, ~/.claude_2, …). User-configured roots win; otherwise
 * CLAUDE_CONFIG_DIR is used, else config dirs are discovered when findClaudeAccounts is on,
 * else ~/.claude. Each Claude projects root is tagged with an "account" label
 * (the home-relative config dir).
 *
 * Filesystem helpers catch their own exceptions and fall back to empty results.
 */
object Roots {

    /**
     * Used only by accountLabel, so a home prefix matches only at a path boundary.
     */
    private val sep: String = File.separator

    // join — parts joined with the platform separator.
    private fun join(vararg parts: String): String = Paths.get(parts[0], *parts.drop(1).toTypedArray()).toString()

    // expandHome — turn a leading "~/" or "~\" into the absolute home dir; "~" alone → home itself.
    // Null or blank input → "".
    fun expandHome(p: String?, home: String): String {
        // Whitespace is trimmed before the checks. A value like "~user/x" has no separator after
        // the tilde, so it is returned as given rather than expanded.
        if (p == null || p.isBlank()) return ""
        val t = p.trim()
        if (t == "~") return home
        // substring(2) drops the "~/" and join rebuilds the path with Paths. For example, "~/x/y"
        // with home "/h" becomes "/h/x/y".
        if (t.startsWith("~/") || t.startsWith("~\\")) return join(home, t.substring(2))
        return t
    }

    /**
     * Paths.get throws on strings the platform cannot parse as a path, so such input counts as not
     * a directory.
     */
    private fun isDir(p: String): Boolean = try { Files.isDirectory(Paths.get(p)) } catch (e: Exception) { false }

    // Claude config-dir name pattern: `.claude` followed by a suffix (e.g. `.claude-work`, `.claude_2`).
    private val CLAUDE_DIR = Regex("^\\.claude[-_.][\\w.-]{1,60}$")
    /**
     * Needed because CLAUDE_DIR accepts dots in the suffix. ".claude-old.json" matches CLAUDE_DIR,
     * so it is only rejected here.
     */
    private val SKIP_EXT = Regex("\\.(json|bak|old|lock|backup)$", RegexOption.IGNORE_CASE)

    // addClaudeDir — a candidate qualifies only if <dir>/projects is a directory.
    // Dedupe via a LinkedHashSet preserves insertion order.
    private fun addClaudeDir(out: LinkedHashSet<String>, d: String) {
        // A config dir is kept only if it has a projects subdirectory, so unrelated ".claude-*"
        // folders in home are never reported.
        if (isDir(join(d, "projects"))) {
            out.add(d)
        }
    }

    // discoverClaudeDirs — find candidate Claude config dirs: ~/.claude, ~/.config/claude and
    // any ~/.claude-* style dir found by listing home (sorted by name).
    fun discoverClaudeDirs(home: String): List<String> {
        // The two fixed candidates are added first, so they lead the result. The set drops a path
        // that is added twice.
        val out = LinkedHashSet<String>()

        // Explicit candidate: the conventional single-account dir.
        addClaudeDir(out, join(home, ".claude"))
        // XDG-style config location.
        addClaudeDir(out, join(home, ".config", "claude"))

        // Full home scan.
        val names: List<String> = try { File(home).list()?.toList() ?: emptyList() } catch (e: Exception) { emptyList() }
        // File.list gives no guaranteed order, so sorting makes the discovered account order the
        // same on every run.
        for (n in names.sorted()) {
            if (!CLAUDE_DIR.matches(n)) continue      // must look like a Claude config dir
            if (SKIP_EXT.containsMatchIn(n)) continue // skip ~/.claude.bak, .json, .lock …
            // Catches names such as ".claude.json.tmp", which pass CLAUDE_DIR and do not end in a
            // SKIP_EXT extension.
            if (n.contains(".json.")) continue        // skip names containing ".json."
            addClaudeDir(out, join(home, n))
        }
        // The result may be empty. In that case resolve falls back to ~/.claude.
        return out.toList()
    }

    // accountLabel — a readable account name from a config dir: the home-relative dir name
    // (".claude" → "~/.claude", ".claude-work" → "~/.claude-work"), or the absolute dir if
    // it's outside home.
    fun accountLabel(dir: String, home: String): String {
        // With home "/h", "/h/.claude-work" gives "~/.claude-work" and "/h" gives "~". Requiring
        // sep after the prefix keeps "/h2/x" from matching home "/h". An empty home disables the
        // rewrite.
        if (home.isNotEmpty() && (dir == home || dir.startsWith(home + sep))) return "~" + dir.substring(home.length)
        return dir
    }

    // walkClaude — recursively collect <session>.jsonl under projects/<encoded-path>/, carrying
    // the project directory name as a label.
    private fun walkClaude(dir: String, projectDir: String, depth: Int, out: MutableList<FileInfo>, since: Long, account: String) {
        // The projects root is depth 0, so directories at depths 0 to 4 are listed.
        if (depth > 4) return
        for (p in children(dir)) {
            val name = p.fileName.toString()
            if (isDirNoFollow(p)) {
                // projectDir is fixed at the first directory level and passed down unchanged. A
                // file at projects/<enc>/sub/a.jsonl is therefore still labelled <enc>.
                walkClaude(p.toString(), if (projectDir.isEmpty()) name else projectDir, depth + 1, out, since, account)
                continue
            }
            // An empty projectDir means the file sits directly in the projects root, so it belongs
            // to no project and is skipped.
            if (!isFileNoFollow(p) || projectDir.isEmpty() || !name.endsWith(".jsonl")) continue
            val st = stat(p) ?: continue
            // Empty files and files modified before since (epoch milliseconds) are dropped. With
            // since = 0 every file with a positive modification time passes.
            if (st.size() <= 0 || st.lastModifiedTime().toMillis() < since) continue
            // fileKey is the platform's file identity, and BasicFileAttributes returns null for it
            // where the filesystem has none.
            out.add(FileInfo(p.toString(), "claude", projectDir, account, st.size(), st.lastModifiedTime().toMillis(), st.fileKey()))
        }
    }

    /**
     * The optional "l" accepts both ".json" and ".jsonl" session files.
     */
    private val GEMINI_FILE = Regex("^session-.*\\.jsonl?$")
    // walkGemini — <root>/<project>/chats/session-*.json(l).
    private fun walkGemini(dir: String, out: MutableList<FileInfo>, since: Long) {
        // Only one level of project directories is scanned. A project without a chats folder adds
        // nothing, because children returns an empty list.
        for (p in children(dir)) {
            if (!isDirNoFollow(p)) continue
            for (f in children(p.resolve("chats").toString())) {
                if (!isFileNoFollow(f) || !GEMINI_FILE.matches(f.fileName.toString())) continue
                val st = stat(f) ?: continue
                if (st.size() <= 0 || st.lastModifiedTime().toMillis() < since) continue
                // Gemini files carry the project folder name and no account.
                out.add(FileInfo(f.toString(), "gemini", p.fileName.toString(), "", st.size(), st.lastModifiedTime().toMillis(), st.fileKey()))
            }
        }
    }

    private val CODEX_FILE = Regex("^rollout-.*\\.jsonl$")
    // walkCodex — rollout-*.jsonl anywhere under the sessions root (depth ≤5 bounded descent).
    private fun walkCodex(dir: String, depth: Int, out: MutableList<FileInfo>, since: Long) {
        // Files are collected from depths 0 to 5 below the sessions root.
        if (depth > 5) return
        for (p in children(dir)) {
            if (isDirNoFollow(p)) { walkCodex(p.toString(), depth + 1, out, since); continue }
            if (!isFileNoFollow(p) || !CODEX_FILE.matches(p.fileName.toString())) continue
            val st = stat(p) ?: continue
            if (st.size() <= 0 || st.lastModifiedTime().toMillis() < since) continue
            // Codex files carry neither a project nor an account label.
            out.add(FileInfo(p.toString(), "codex", "", "", st.size(), st.lastModifiedTime().toMillis(), st.fileKey()))
        }
    }

    data class ClaudeConfig(val dir: String, val label: String)

    data class Resolved(
        val claude: List<String>,                // each <configDir>/projects
        val codex: List<String>,                 // Codex sessions roots
        val gemini: List<String>,                // Gemini tmp roots
        val claudeConfigs: List<ClaudeConfig>,   // {dir, label} per account
        val claudeAccount: Map<String, String>   // projects-root path → account label
    )

    // Settings for resolve:
    //   claudeRoots           Claude projects roots
    //   extraClaudeConfigs    additional config dirs, appended when not already present
    //   codexRoots            Codex sessions roots
    //   geminiRoots           Gemini tmp roots
    //   findClaudeAccounts    auto-discover Claude config dirs when claudeRoots is empty and
    //                         CLAUDE_CONFIG_DIR is unset
    data class Settings(
        val claudeRoots: List<String> = emptyList(),
        val extraClaudeConfigs: List<String> = emptyList(),
        val codexRoots: List<String> = emptyList(),
        val geminiRoots: List<String> = emptyList(),
        val findClaudeAccounts: Boolean = true
    )

    // resolve — env is the process environment (for CLAUDE_CONFIG_DIR / CODEX_HOME), home the home directory.
    fun resolve(settings: Settings, env: Map<String, String>, home: String): Resolved {
        /**
         * resolveClean expands "~" and drops blank entries, so an all-blank setting counts as
         * empty and triggers the fallbacks below.
         */
        var claude = resolveClean(home, settings.claudeRoots)
        var codex = resolveClean(home, settings.codexRoots)
        var gemini = resolveClean(home, settings.geminiRoots)

        var configs: List<String>
        if (claude.isNotEmpty()) {
            // Given projects roots, the config dir is their parent. "/h/.claude/projects" becomes
            // "/h/.claude", while a root not named projects is its own config dir.
            configs = claude.map { if (baseName(it) == "projects") parent(it) else it }
        } else {
            val ccd = env["CLAUDE_CONFIG_DIR"]
            if (ccd != null && ccd.isNotEmpty()) {
                // The variable may list several dirs separated by commas. "~/.a,~/.b" yields two
                // config dirs, and empty pieces are removed.
                configs = ccd.split(',').map { expandHome(it, home) }.filter { it.isNotEmpty() }
            } else {
                configs = if (settings.findClaudeAccounts) discoverClaudeDirs(home) else emptyList()
                if (configs.isEmpty()) configs = listOf(join(home, ".claude"))
            }
            // claude and configs stay index-aligned here, one projects root per config dir. The
            // label mapping below depends on this alignment.
            claude = configs.map { join(it, "projects") }
        }

        val extra = resolveClean(home, settings.extraClaudeConfigs)
            .map { if (baseName(it) == "projects") parent(it) else it }
        /**
         * Each extra dir is appended to configs and claude together, which keeps the two lists
         * aligned. The duplicate check is an exact string comparison.
         */
        for (d in extra) {
            if (!configs.contains(d)) {
                configs = configs + d
                claude = claude + join(d, "projects")
            }
        }

        if (codex.isEmpty()) {
            val ch = env["CODEX_HOME"]
            // CODEX_HOME, when set and non-empty, replaces ~/.codex. In both cases the sessions
            // subfolder is the root.
            codex = listOf(join(if (ch != null && ch.isNotEmpty()) expandHome(ch, home) else join(home, ".codex"), "sessions"))
        }
        if (gemini.isEmpty()) gemini = listOf(join(home, ".gemini", "tmp"))

        // Map each projects root → the config dir at the same index → label. The first
        // occurrence of a root wins.
        val claudeAccount = LinkedHashMap<String, String>()
        for ((i, r) in claude.withIndex()) {
            // When the same projects root appears twice, the label from its first index is kept.
            if (!claudeAccount.containsKey(r)) claudeAccount[r] = accountLabel(configs.getOrNull(i) ?: r, home)
        }
        /**
         * Each distinct config dir is listed once, in first-seen order, with its label.
         */
        val claudeConfigs = configs.distinct().map { ClaudeConfig(it, accountLabel(it, home)) }

        return Resolved(claude.distinct(), codex.distinct(), gemini.distinct(), claudeConfigs, claudeAccount)
    }

    private fun resolveClean(home: String, list: List<String>): List<String> =
        list.map { expandHome(it, home) }.filter { it.isNotEmpty() }

    // listFiles: a discovered session file with its size, modification time and file key.
    data class FileInfo(
        val file: String,
        val tool: String,                 // "claude" | "codex" | "gemini"
        val projectDir: String = "",      // Claude project dir name / Gemini project dir name
        val account: String = "",         // Claude account label
        val size: Long,
        val mtimeMs: Long,
        val ino: Any?                     // fileKey, null if unavailable
    )

    data class Tools(val claude: Boolean = true, val codex: Boolean = true, val gemini: Boolean = true)

    fun listFiles(roots: Resolved, tools: Tools = Tools(), since: Long = 0L): List<FileInfo> {
        val out = ArrayList<FileInfo>()
        /**
         * The account label is found by the exact root string from resolve. It is "" if that root
         * has no entry.
         */
        if (tools.claude) for (r in roots.claude) walkClaude(r, "", 0, out, since, roots.claudeAccount[r] ?: "")
        if (tools.codex) for (r in roots.codex) walkCodex(r, 0, out, since)
        if (tools.gemini) for (r in roots.gemini) walkGemini(r, out, since)
        // De-dupe by path, preserving first occurrence.
        val seen = HashSet<String>()
        /**
         * seen.add returns false for a path already seen. A file reachable from two roots is kept
         * once, with the tool and account of the first walk.
         */
        return out.filter { seen.add(it.file) }
    }

    // --- Gemini project names (<root>/../projects.json) --------------------------------

    // geminiProjectNames — read the Gemini CLI's projects.json, which maps
    //   { "projects": { "<absolute-path>": "<project-name>" } }
    // and return an inverse lookup: project name → absolute path. Never throws —
    // a missing/corrupt file is skipped.
    fun geminiProjectNames(roots: List<String>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (r in roots) {
            try {
                // The file is a sibling of the root's folder. "/h/.gemini/tmp" leads to
                // "/h/.gemini/projects.json".
                val f = Paths.get(r).resolve("..").resolve("projects.json").normalize()
                if (!Files.isRegularFile(f)) continue
                // Files over 8 MiB are skipped without being read.
                if (Files.size(f) > 8_388_608) continue
                val root = asObj(parseJson(Files.readString(f))) ?: continue
                val m = obj(root, "projects") ?: continue
                for ((p, v) in m.entrySet()) {
                    // Only string values are used. Numbers, booleans, objects and null entries are
                    // skipped.
                    val name = (v as? JsonPrimitive)?.let { if (it.isString) it.asString else null } ?: continue
                    // The first path seen for a name wins, across all roots. Empty names are
                    // ignored.
                    if (name.isNotEmpty() && !out.containsKey(name)) out[name] = p
                }
            } catch (e: Exception) { /* best-effort */ }
        }
        return out
    }

    // projectLabelFromDir — decode an encoded project-dir name into a path-like label:
    // a leading '-' becomes '/', then every remaining '-' becomes '/'. Lossy for names
    // that contain a real '-'.
    fun projectLabelFromDir(name: String?): String {
        if (name == null || name.isEmpty()) return ""
        // "-home-u-app" becomes "/home/u/app" and "a-b" becomes "a/b".
        return Regex("^-").replaceFirst(name, "/").replace('-', '/')
    }

    // ── java.nio.file helpers (never throw) ───────────────────────────────────────
    private fun children(dir: String): List<Path> = try {
        // use closes the stream after the entries are copied. A missing directory, a file path or
        // an unreadable directory gives an empty list.
        Files.newDirectoryStream(Paths.get(dir)).use { it.toList() }
    } catch (e: Exception) { emptyList() }

    private fun stat(p: Path): BasicFileAttributes? = try {
        // Returns null on any failure, and the walkers skip such files with a continue.
        Files.readAttributes(p, BasicFileAttributes::class.java)
    } catch (e: Exception) { null }

    /**
     * Symlinked directories are not descended into, so a symlink cycle cannot make the walkers
     * recurse.
     */
    private fun isDirNoFollow(p: Path): Boolean =
        Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)

    /**
     * Symlinks to files are not counted as regular files, so walkers skip them.
     */
    private fun isFileNoFollow(p: Path): Boolean =
        Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)

    /**
     * A path with no file name, such as a filesystem root, is returned unchanged.
     */
    private fun baseName(p: String): String = Paths.get(p).fileName?.toString() ?: p
    /**
     * A path with no parent is returned as is, so stripping "projects" from a bare "projects"
     * leaves it unchanged.
     */
    private fun parent(p: String): String = Paths.get(p).parent?.toString() ?: p
}
