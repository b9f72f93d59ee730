/*
 * Checks how saved Claude plan limits are turned into windows per account. The reader keeps the
 * newest sample for each account folder and orders the accounts by sample age. parse fills windows
 * from the utilization block and then from its limits array.
 */
package zovo.aiusage.core

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import zovo.aiusage.Sessions.claudeJson
import zovo.aiusage.Sessions.write

class ClaudeLimitsTest {
    @TempDir
    lateinit var home: Path
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    @Test
    fun `each account shows its newest saved sample, newest account first, reset windows as reset`() {
        Files.createDirectories(home.resolve(".claude/projects"))
        Files.createDirectories(home.resolve(".claude-work/projects"))
        // This home-level file, fetched one minute ago, is newer than .claude/.claude.json from
        // ten minutes ago, so its 42% and 18% are what ~/.claude shows.
        write(home.resolve(".claude.json"), claudeJson(now - 60_000, "five_hour" to (42 to now + 3 * hour), "seven_day" to (18 to now + 48 * hour)))
        write(home.resolve(".claude/.claude.json"), claudeJson(now - 600_000, "five_hour" to (99 to now + hour)))
        // Here the five-hour window reset one minute before now, while the weekly window resets in
        // 24 hours.
        write(home.resolve(".claude-work/.claude.json"), claudeJson(now - 1000, "five_hour" to (70 to now - 60_000), "seven_day" to (20 to now + 24 * hour)))
        write(home.resolve(".claude-x/.claude.json"), claudeJson(now, "five_hour" to (1 to now + hour)))   // no projects: no account

        val roots = Roots.resolve(Roots.Settings(), emptyMap(), home.toString())
        val accounts = ClaudeLimits.Reader(home.toString()).read(roots.claudeConfigs)

        // ~/.claude-work comes first because its sample is one second old against one minute.
        assertEquals(listOf("~/.claude-work", "~/.claude"), accounts.map { it.account })
        assertEquals(listOf(42.0, 18.0), accounts[1].windows.map { it.usedPercent })
        val (fiveHour, week) = accounts[0].windows.map { ClaudeLimits.windowView(it, now) }
        assertTrue(fiveHour.reset)
        assertNull(fiveHour.usedPercent)
        // windowView turns the percent into a whole number and the reset into milliseconds from
        // now.
        assertEquals(listOf("wk", "weekly", 20L, 24 * hour), listOf(week.name, week.label, week.usedPercent, week.resetsIn))
    }

    @Test
    fun `the limits array fills windows the block lacks, with safe per-model names only`() {
        val json = """{"cachedUsageUtilization":{"utilization":{"five_hour":{"utilization":130},"limits":[
            {"kind":"session","percent":10},{"kind":"weekly_all","percent":30},
            {"kind":"weekly_scoped","percent":55,"scope":{"model":{"display_name":"Opus 4.1"}}},
            {"kind":"weekly_scoped","percent":5,"scope":{"model":{"display_name":"<b>x</b>"}}},
            {"kind":"weekly_all","percent":99}]}}}"""
        val limits = ClaudeLimits.parse(JsonParser.parseString(json).asJsonObject)!!
        // 130% is capped at 100, and the session entry is skipped because the block already has
        // five_hour. The first weekly_all gives seven_day, and only the plainly named scoped model
        // gets a key built from its name. The markup name and the second weekly_all add nothing.
        assertEquals(
            listOf("five_hour 5h 100.0", "seven_day wk 30.0", "seven_day_opus_4_1 wk Opus 4.1 55.0"),
            limits.windows.map { "${it.key} ${it.name} ${it.usedPercent}" },
        )
        // Empty utilization gives no result at all rather than an empty list.
        assertNull(ClaudeLimits.parse(JsonParser.parseString("""{"cachedUsageUtilization":{"utilization":{}}}""").asJsonObject))
    }
}
