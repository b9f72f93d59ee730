/*
 * Checks aggregation over in-memory entries with the clock fixed at noon UTC: today's totals per
 * tool, per-day and per-model rows, matching model ids to price keys, and the Claude five-hour
 * block.
 */
package zovo.aiusage.core

import java.time.Instant
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AggregateTest {
    private val now = Instant.parse("2026-12-18T12:00:00Z").toEpochMilli()
    private val table = Prices.buildTable()

    /**
     * Tool and project are set after construction, and the default time one minute before now puts
     * the entry in today.
     */
    private fun entry(tool: String, model: String, input: Double, output: Double = 0.0, ts: Long = now - 60_000) =
        Entry(ts = ts, model = model, input = input, output = output, cacheWrite = 0.0, cacheRead = 0.0).also {
            it.tool = tool
            it.project = "/p"
        }

    @Test
    fun `cost is estimated from the built-in prices and unpriced models are listed apart`() {
        val s = Aggregate.summarize(
            listOf(
                entry("claude", "claude-opus-4-5-20251101", 1_000_000.0, 100_000.0),
                entry("claude", "claude-opus-4-1", 1_000_000.0),
                entry("codex", "mystery-1", 500.0),
                entry("gemini", "gemini-2.5-pro", 2_000.0, ts = now - 3 * 86_400_000L),
            ),
            Aggregate.Options(now, table, zone = ZoneOffset.UTC),
        )
        // Both Claude entries fall today and are priced through the keys checked in the next test,
        // together costing 22.5.
        assertEquals(22.5, s.today.getValue("claude").cost, 1e-9)
        assertEquals(500.0, s.today.getValue("codex").unpriced)
        assertEquals(listOf("mystery-1"), s.unpricedModels)
        val mystery = s.perModel.single { it.name == "mystery-1" }
        assertFalse(mystery.priced)
        // The Gemini entry is three days old, so today holds a zero total for it while its own day
        // holds its 2,000 tokens.
        assertEquals(0.0, s.today.getValue("gemini").total)
        assertEquals(2_000.0, s.perDay.single { it.day == "2026-12-15" }.byTool.getValue("gemini").total)
        assertEquals(30, s.perDay.size)
    }

    @Test
    fun `a model is priced by its exact id, else the longest key that ends at a separator`() {
        fun key(model: String) = Prices.priceFor(table, model)?.first
        assertEquals("claude-opus-4-5", key("claude-opus-4-5-20251101"))
        assertEquals("claude-opus-4", key("claude-opus-4-1"))
        assertEquals("gpt-5.1-codex-mini", key("openai/GPT-5.1-Codex-Mini"))
        assertEquals("claude-sonnet-4", key("anthropic.claude-sonnet-4-20250514-v1:0"))
        // The key "gpt-5" would match only as a bare prefix, and the next character here is a
        // digit rather than a separator, so there is no price.
        assertNull(key("gpt-50"))
        assertNull(Prices.costOf(table, "", entry("codex", "", 1.0)))
    }

    @Test
    fun `a Claude block opens at the hour of a message and closes five hours later or after a gap`() {
        // With now at 12:00, the message at 11:30 opens a block at 11:00 that runs to 16:00. The
        // message at 05:00 is over five hours earlier, so it is left out of the total of 20.
        val b = Aggregate.claudeBlock(
            listOf(entry("claude", "claude-opus-4-5", 10.0, ts = now - 7 * 3_600_000L), entry("claude", "claude-opus-4-5", 20.0, ts = now - 1_800_000)),
            now, table,
        )!!
        assertEquals(Instant.parse("2026-12-18T11:00:00Z").toEpochMilli(), b.start)
        assertEquals(20.0, b.totals.total)
        assertEquals(4 * 3_600_000L, b.resetsInMs)
        // A lone message at 06:00 makes a block that ended at 11:00, already past, so there is no
        // current block.
        assertNull(Aggregate.claudeBlock(listOf(entry("claude", "claude-opus-4-5", 10.0, ts = now - 6 * 3_600_000L)), now, table))
    }
}
