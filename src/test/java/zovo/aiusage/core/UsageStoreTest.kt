/*
 * Checks how UsageStore turns session files into entries. Claude lines are deduplicated by message
 * and request id, and Codex running totals become per-event deltas. Gemini chats are read whole
 * and keyed by message id, and the Codex rate limits come from the newest event. Each update lists
 * the files under the temporary home and reads only what changed since the previous call on the
 * same store.
 */
package zovo.aiusage.core

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import zovo.aiusage.Sessions.append
import zovo.aiusage.Sessions.claude
import zovo.aiusage.Sessions.codexContext
import zovo.aiusage.Sessions.codexLimits
import zovo.aiusage.Sessions.codexTotal
import zovo.aiusage.Sessions.gemini
import zovo.aiusage.Sessions.geminiMessage
import zovo.aiusage.Sessions.write

class UsageStoreTest {
    @TempDir
    lateinit var home: Path
    private val now = System.currentTimeMillis()
    private val store = UsageStore(31)

    private fun update(): UsageStore.UpdateResult {
        val roots = Roots.resolve(Roots.Settings(), emptyMap(), home.toString())
        return store.update(Roots.listFiles(roots), now, Roots.geminiProjectNames(roots.gemini))
    }

    private fun entries(tool: String) = store.entries().filter { it.tool == tool }
    /**
     * Gives input, cache read and output, the order used in the expected lists below.
     */
    private fun tokens(e: Entry) = listOf(e.input, e.cacheRead, e.output)

    @Test
    fun `Claude Code responses count once, labelled by their cwd or else the project folder`() {
        val answer = claude(now - 3000, "m1", "claude-sonnet-4-5", 100, 50, cwd = "/work/app")
        // The user line carries no usage. The answer appears twice here and again in another
        // account's file, yet yields one entry.
        write(
            home.resolve(".claude/projects/-home-u-app/s1.jsonl"),
            """{"type":"user","timestamp":"${zovo.aiusage.Sessions.iso(now)}","message":{"content":"hi"}}""",
            answer, answer,
            claude(now - 1000, "m2", "claude-sonnet-4-5", 10, 5),
        )
        write(home.resolve(".claude-work/projects/-home-u-lib/s2.jsonl"), answer)

        update()

        val byKey = entries("claude").associateBy { it.key }
        assertEquals(setOf("m1:r-m1", "m2:r-m2"), byKey.keys)
        assertEquals("/work/app", byKey.getValue("m1:r-m1").project)
        // Without a cwd, the project comes from the folder name, read with each dash as a slash.
        assertEquals("/home/u/app", byKey.getValue("m2:r-m2").project)
        assertEquals("~/.claude", byKey.getValue("m2:r-m2").account)
        // m1 gives 100 + 50 and m2 gives 10 + 5, so the sum of 165 shows no duplicate was counted.
        assertEquals(165.0, entries("claude").sumOf { it.sum })
    }

    @Test
    fun `a refresh parses only what was appended, a partial line waits and a rewritten file is read again`() {
        val f = write(home.resolve(".claude/projects/p/s.jsonl"), claude(now - 5000, "m1", "claude-opus-4-5", 1, 1))
        assertEquals(Files.size(f), update().bytesRead)
        assertFalse(update().changed)

        val second = claude(now - 4000, "m2", "claude-opus-4-5", 2, 2)
        val third = claude(now - 3000, "m3", "claude-opus-4-5", 3, 3)
        // The third line is cut ten characters short, so it has no newline yet.
        append(f, second + "\n" + third.dropLast(10))
        // Only the second line and its newline are consumed, and the partial line waits for the
        // next update.
        assertEquals(second.length + 1L, update().bytesRead)
        assertEquals(2, entries("claude").size)

        append(f, third.takeLast(10) + "\n")
        // The held-back start is read again with the rest, so the count is the whole third line
        // plus its newline.
        assertEquals(third.length + 1L, update().bytesRead)
        assertEquals(3, entries("claude").size)

        // Rewriting makes the file shorter, so it is read from the start and its earlier entries
        // are dropped.
        write(f, claude(now - 2000, "m9", "claude-opus-4-5", 9, 9))
        update()
        assertEquals(listOf("m9:r-m9"), entries("claude").map { it.key })
    }

    @Test
    fun `Codex cumulative totals become deltas and the newest rate limits win`() {
        val older = write(
            home.resolve(".codex/sessions/2026/12/17/rollout-b.jsonl"),
            codexTotal(now - 9000, 10, 0, 1, limits = codexLimits(50, 60, 1, "free")),
        )
        write(
            home.resolve(".codex/sessions/2026/12/18/rollout-a.jsonl"),
            codexContext(now - 6000, "gpt-5-codex", "/work/api"),
            codexTotal(now - 5000, 1000, 400, 100),
            codexTotal(now - 4000, 1500, 400, 300, limits = codexLimits(12, 91, 1_900_000_000, "plus")),
        )
        // Read last, but its limits are older.
        Files.setLastModifiedTime(older, FileTime.fromMillis(now + 60_000))

        update()

        val e = entries("codex").filter { it.project == "/work/api" }
        // Cached tokens are part of input_tokens. The total of 1000 with 400 cached gives 600
        // input, 400 cache read and 100 output. The next total adds 500 input, no new cache and
        // 200 output.
        assertEquals(listOf(listOf(600.0, 400.0, 100.0), listOf(500.0, 0.0, 200.0)), e.map(::tokens))
        assertEquals(listOf("gpt-5-codex"), e.map { it.model }.distinct())
        val l = store.limits!!
        assertEquals("plus", l.plan)
        assertEquals(12.0, l.primary!!.usedPercent)
        // A relative reset is added to the event's time: 3600 seconds after now - 4000.
        assertEquals(now - 4000 + 3_600_000, l.primary!!.resetsAt)
        assertEquals(1_900_000_000_000, l.secondary!!.resetsAt)
        assertEquals(10080.0, l.secondary!!.windowMinutes)
    }

    @Test
    fun `a shrinking Codex total falls back to last_token_usage, or to nothing without one`() {
        write(
            home.resolve(".codex/sessions/rollout-c.jsonl"),
            codexTotal(now - 5000, 1500, 0, 300),
            codexTotal(now - 4000, 200, 0, 50, last = Triple(200, 0, 50)),
            codexTotal(now - 3000, 260, 0, 60),
            codexTotal(now - 2000, 10, 0, 1),
        )
        update()
        // The first total, 1500/300, is taken whole. The drop to 200 uses last_token_usage,
        // 200/50. The total 260/60 then yields 60/10, measured from 200/50. The drop to 10 has no
        // last_token_usage and yields nothing.
        assertEquals(
            listOf(listOf(1500.0, 0.0, 300.0), listOf(200.0, 0.0, 50.0), listOf(60.0, 0.0, 10.0)),
            entries("codex").map(::tokens),
        )
    }

    @Test
    fun `Gemini CLI sessions are read whole, named through projects json, one entry per message id`() {
        write(home.resolve(".gemini/projects.json"), """{"projects":{"/home/u/web":"web"}}""")
        val f = home.resolve(".gemini/tmp/web/chats/session-1.json")
        val first = geminiMessage(now - 3000, "g1", "gemini-2.5-pro", 1000, 100, cached = 400)
        // The two records for g1 yield one entry with the later output of 200, and 1000 input with
        // 400 cached gives 600 plain input.
        write(f, gemini(first, """{"id":"u1","type":"user","timestamp":"x"}""", geminiMessage(now - 3000, "g1", "gemini-2.5-pro", 1000, 200, cached = 400)))
        write(home.resolve(".gemini/tmp/other/chats/session-2.jsonl"), geminiMessage(now - 3000, "g7", "gemini-2.5-flash", 5, 5))

        update()
        assertEquals(listOf(listOf(600.0, 400.0, 200.0)), entries("gemini").filter { it.project == "/home/u/web" }.map(::tokens))
        // The folder other has no entry in projects.json, so its name is used as the project.
        assertEquals(listOf("other"), entries("gemini").filter { it.model == "gemini-2.5-flash" }.map { it.project })

        write(f, gemini(first, geminiMessage(now - 1000, "g2", "gemini-2.5-pro", 10, 10)))
        // The file time is moved forward so the rewrite counts as a change. The whole file is read
        // again, and g1 is not counted twice.
        Files.setLastModifiedTime(f, FileTime.fromMillis(now + 1000))
        update()
        assertEquals(2, entries("gemini").count { it.project == "/home/u/web" })
    }
}
