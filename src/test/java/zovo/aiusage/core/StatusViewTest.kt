/*
 * Checks the status-bar header, the warning flag, the alert ids and the tooltip, built from one
 * Claude and one Gemini entry plus fixed Codex limits at noon UTC.
 */
package zovo.aiusage.core

import java.time.Instant
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StatusViewTest {
    private val now = Instant.parse("2026-12-18T12:00:00Z").toEpochMilli()
    private val hour = 3_600_000L

    private fun summary(claudeLimits: List<ClaudeLimits.Account>) = Aggregate.summarize(
        listOf(
            Entry(ts = now - 1_800_000, model = "claude-sonnet-4-5", input = 12_000.0, output = 0.0, cacheWrite = 0.0, cacheRead = 0.0).also { it.tool = "claude" },
            Entry(ts = now - 60_000, model = "gemini-2.5-pro", input = 1_200.0, output = 0.0, cacheWrite = 0.0, cacheRead = 0.0).also { it.tool = "gemini" },
        ),
        Aggregate.Options(
            now, Prices.buildTable(),
            limits = CodexLimits(now, LimitWindow(40.0, now - 1000, 300.0), LimitWindow(91.4, now + 50 * hour, 10080.0), null, null, "plus"),
            claudeLimits = claudeLimits,
            zone = ZoneOffset.UTC,
        ),
    )

    private val account = ClaudeLimits.Account(
        "~/.claude", now - 120_000,
        listOf(
            ClaudeLimits.Window("five_hour", "5h", "5-hour", 42.0, now + 3 * hour),
            ClaudeLimits.Window("seven_day", "wk", "weekly", 18.0, now + 48 * hour),
        ),
    )

    @Test
    fun `the header shows limits in place of tokens, and the block only without a 5-hour limit`() {
        val options = StatusView.Options(warnAt = 80, zone = ZoneOffset.UTC)
        val withLimits = StatusView.build(summary(listOf(account)), options)
        // The passed Codex five-hour window is left out of the header, 91.4 shows as 91, and
        // Gemini's cost under a cent prints as <$0.01.
        assertEquals("Claude 5h 42% wk 18% · Codex wk 91% · Gemini 1.2k <$0.01", withLimits.text)
        assertTrue(withLimits.warn)
        // The alert id ends with the weekly reset time in whole minutes.
        assertEquals(listOf("codex|week|${(now + 50 * hour) / 60_000}"), withLimits.alerts.map { it.id })
        assertTrue("- 5h: window has reset since Codex last wrote it" in withLimits.tooltipLines)
        assertTrue("- 5-hour: 42% used, resets in 3h 0m (15:00)" in withLimits.tooltipLines)

        val noLimits = StatusView.build(summary(emptyList()), options.copy(tools = Roots.Tools(gemini = false)))
        // Without a Claude limits sample, the header shows tokens, cost and the block instead. The
        // message at 11:30 opens a block from 11:00 to 16:00, leaving 4h 0m.
        assertEquals("Claude 12k $0.04 block 4h 0m left · Codex wk 91%", noLimits.text)
        assertTrue(noLimits.tooltipHtml().contains("<b>Claude Code 5-hour block</b><br>"))
    }
}
