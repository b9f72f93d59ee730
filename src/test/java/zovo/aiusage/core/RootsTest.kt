/*
 * Checks how session folders are chosen from settings, environment and the home folder, and which
 * files inside them are listed with what tool, account and project. Each test builds a layout
 * under a temporary home, then calls Roots.resolve and Roots.listFiles.
 */
package zovo.aiusage.core

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import zovo.aiusage.Sessions.claude
import zovo.aiusage.Sessions.codexContext
import zovo.aiusage.Sessions.gemini
import zovo.aiusage.Sessions.write

class RootsTest {
    @TempDir
    lateinit var home: Path
    private val now = System.currentTimeMillis()

    private fun resolve(settings: Roots.Settings, env: Map<String, String> = emptyMap()) =
        Roots.resolve(settings, env, home.toString())

    @Test
    fun `finds the session files of every Claude account, Codex and Gemini CLI`() {
        val line = claude(now, "m1", "claude-sonnet-4", 1, 1)
        write(home.resolve(".claude/projects/-home-u-app/a.jsonl"), line)
        write(home.resolve(".claude/projects/loose.jsonl"), line)             // in no project folder
        write(home.resolve(".config/claude/projects/p/b.jsonl"), line)
        // A file two levels below projects is still listed under its first folder, p.
        write(home.resolve(".claude-work/projects/p/sub/c.jsonl"), line)
        write(home.resolve(".claude-old.json/projects/p/x.jsonl"), line)      // not an account folder
        write(home.resolve("extra/projects/p/d.jsonl"), line)
        write(home.resolve("codex/sessions/2026/12/18/rollout-1.jsonl"), codexContext(now, "gpt-5", "/w"))
        // Only rollout files count in a Codex sessions folder.
        write(home.resolve("codex/sessions/2026/12/18/notes.jsonl"), codexContext(now, "gpt-5", "/w"))
        write(home.resolve(".gemini/tmp/web/chats/session-1.json"), gemini())
        // Gemini chats are listed in both .json and .jsonl form.
        write(home.resolve(".gemini/tmp/web/chats/session-2.jsonl"), gemini())
        write(home.resolve(".gemini/projects.json"), """{"projects":{"/home/u/web":"web"}}""")

        val roots = resolve(Roots.Settings(extraClaudeConfigs = listOf("~/extra")), mapOf("CODEX_HOME" to "~/codex"))
        val found = Roots.listFiles(roots).map { "${it.tool} ${it.account} ${it.projectDir} ${Path.of(it.file).fileName}" }

        // Codex entries have an empty account and project folder, and Gemini ones an empty
        // account, which shows as doubled spaces in these strings.
        assertEquals(
            setOf(
                "claude ~/.claude -home-u-app a.jsonl",
                "claude ~/.config/claude p b.jsonl",
                "claude ~/.claude-work p c.jsonl",
                "claude ~/extra p d.jsonl",
                "codex   rollout-1.jsonl",
                "gemini  web session-1.json",
                "gemini  web session-2.jsonl",
            ),
            found.toSet(),
        )
        // projects.json maps a path to a name, and the lookup runs the other way, from folder name
        // to path.
        assertEquals(mapOf("web" to "/home/u/web"), Roots.geminiProjectNames(roots.gemini))
    }

    @Test
    fun `CLAUDE_CONFIG_DIR, the settings and the switch for other accounts choose the folders`() {
        write(home.resolve(".claude-work/projects/p/c.jsonl"), "{}")
        write(home.resolve("cfg/projects/p/a.jsonl"), "{}")

        // Each comma-separated entry is taken and the empty one between the commas is dropped.
        // ~/cfg2 is kept though it does not exist.
        val fromEnv = resolve(Roots.Settings(), mapOf("CLAUDE_CONFIG_DIR" to "~/cfg,,~/cfg2"))
        assertEquals(listOf("~/cfg", "~/cfg2"), fromEnv.claudeConfigs.map { it.label })
        // With account search off, only ~/.claude remains, and it is listed though this home has
        // no such folder.
        assertEquals(listOf(home.resolve(".claude").toString()), resolve(Roots.Settings(findClaudeAccounts = false)).claudeConfigs.map { it.dir })
        // By default the absent ~/.claude is not listed.
        assertEquals(listOf("~/.claude-work"), resolve(Roots.Settings()).claudeConfigs.map { it.label })

        // A codexRoots setting wins over CODEX_HOME.
        assertEquals(listOf("/x/sessions"), resolve(Roots.Settings(codexRoots = listOf("/x/sessions")), mapOf("CODEX_HOME" to "/y")).codex)
        assertEquals(listOf(home.resolve(".codex/sessions").toString()), resolve(Roots.Settings()).codex)
        assertEquals(listOf(home.resolve("g").toString()), resolve(Roots.Settings(geminiRoots = listOf("~/g"))).gemini)
    }
}
