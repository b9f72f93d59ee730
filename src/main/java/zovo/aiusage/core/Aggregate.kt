/*
 * Rolls usage entries from the Claude, Codex and Gemini tools into token and cost totals over a
 * range of days, broken down by day, project, model, tool and Claude account. summarize keeps only
 * entries from enabled tools and prices each one once through Prices.costOf. It then feeds that
 * same cost into every Totals bucket the entry belongs to. Entries with no price add to unpriced
 * tokens instead of cost. It also works out the current Claude five-hour window with claudeBlock
 * and passes on the limit data from Options, but only for enabled tools.
 */
package zovo.aiusage.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object Aggregate {

    val TOOLS = listOf("claude", "codex", "gemini")
    val TOOL_NAMES = mapOf("claude" to "Claude Code", "codex" to "Codex", "gemini" to "Gemini CLI")

    /**
     * Accumulator shared by every breakdown: total sums all four token kinds, and count goes up
     * once per entry. summarize sets tool, priced and tools only on model, tool and project rows.
     */
    class Totals(val name: String = "") {
        var input = 0.0; var output = 0.0; var cacheWrite = 0.0; var cacheRead = 0.0
        var total = 0.0; var cost = 0.0; var unpriced = 0.0; var count = 0
        var tool = ""; var priced = true
        val tools = ArrayList<String>()
        fun add(e: Entry, c: Double?) {
            input += e.input; output += e.output; cacheWrite += e.cacheWrite; cacheRead += e.cacheRead
            total += e.sum
            count++
            if (c == null) unpriced += e.sum else cost += c
        }
    }

    class Day(val day: String) {
        val all = Totals(day)
        /**
         * A bucket exists up front for each known tool only, so an entry from any other tool adds
         * to the day's total but to no per-tool bucket.
         */
        val byTool = TOOLS.associateWith { Totals(it) }
    }

    class Block(val start: Long, val end: Long, val last: Long, val resetsInMs: Long,
                val totals: Totals, val perMinute: Long)

    class Summary(val now: Long, val days: Int, val today: Map<String, Totals>, val range: Totals,
                  val perDay: List<Day>, val perProject: List<Totals>, val perModel: List<Totals>,
                  val perTool: List<Totals>, val perAccount: List<Totals>, val block: Block?,
                  val limits: CodexLimits?, val claudeLimits: List<ClaudeLimits.Account>,
                  val unpricedModels: List<String>)

    /**
     * Gives the local ISO yyyy-MM-dd date, which is the key of the per-day rows.
     */
    fun dayKey(ms: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toString()

    /** Midnight (epoch ms) of the Nth most recent day at `now`; back=0 is today. */
    fun dayStart(now: Long, back: Long, zone: ZoneId): Long =
        LocalDate.ofInstant(Instant.ofEpochMilli(now), zone).minusDays(back)
            .atStartOfDay(zone).toInstant().toEpochMilli()

    /** Hour-floored 5-hour session window over the last 72 hours of Claude entries. */
    fun claudeBlock(entries: List<Entry>, now: Long, table: Prices.Table): Block? {
        /**
         * Only Claude entries from the 72 hours up to now count. They are sorted so the windows
         * are walked in time order.
         */
        val es = entries.filter { it.tool == "claude" && it.ts <= now && it.ts > now - 72 * HOUR_MS }
            .sortedBy { it.ts }
        var blockStart = 0L
        var blockEnd = 0L
        var last = 0L
        var t: Totals? = null
        for (e in es) {
            // A new window opens at the first entry, at an entry at or past the current window's
            // end, or after a gap of five hours since the previous entry; an entry at 14:37 opens
            // a 14:00 to 19:00 window.
            if (t == null || e.ts >= blockEnd || e.ts - last >= BLOCK_MS) {
                blockStart = e.ts - Math.floorMod(e.ts, HOUR_MS)
                blockEnd = blockStart + BLOCK_MS
                t = Totals()
            }
            last = e.ts
            t.add(e, Prices.costOf(table, e.model, e))
        }
        /**
         * Null when no entry qualifies or the latest window has already ended by now.
         */
        if (t == null || now >= blockEnd) return null
        /**
         * The rate is tokens per minute since the window started, with the span floored at 1 ms;
         * 30000 tokens one hour in gives 500.
         */
        val spanMin = maxOf(1L, now - blockStart) / 60000.0
        return Block(blockStart, blockEnd, last, blockEnd - now, t, Format.jsRound(t.total / spanMin))
    }

    class Options(
        val now: Long,
        val table: Prices.Table,
        val days: Int = 30,
        val tools: Roots.Tools = Roots.Tools(),
        val limits: CodexLimits? = null,
        val claudeLimits: List<ClaudeLimits.Account> = emptyList(),
        val zone: ZoneId = ZoneId.systemDefault(),
    )

    const val HOUR_MS = 60L * 60 * 1000
    const val BLOCK_MS = 5L * 60 * 60 * 1000

    /** Range totals + per day/project/model/tool/account. */
    fun summarize(entries: List<Entry>, o: Options): Summary {
        val now = o.now
        val zone = o.zone
        val byDate = LinkedHashMap<String, Day>()
        // Clamped so zero or negative still builds one day, and the loop never exceeds 3650.
        val days = o.days.coerceIn(1, 3650)
        for (i in days - 1 downTo 0)
            // Each key is taken at noon, so a 23- or 25-hour day from a clock change still maps to
            // its own date. Rows are inserted oldest first, which sets the order of perDay.
            byDate[dayKey(dayStart(now, i.toLong(), zone) + 43200000, zone)] = Day(dayKey(dayStart(now, i.toLong(), zone) + 43200000, zone))
        val all = entries.filter { shown(o, it.tool) }
        val todayStart = dayStart(now, 0, zone)
        val rangeStart = dayStart(now, (days - 1).toLong(), zone)
        val today = TOOLS.associateWith { Totals(TOOL_NAMES.getValue(it)) }
        val perDay = LinkedHashMap(byDate)
        val per = LinkedHashMap<String, Totals>(); val modelMap = LinkedHashMap<String, Totals>()
        val toolMap = LinkedHashMap<String, Totals>(); val accountMap = LinkedHashMap<String, Totals>()
        val unpricedModels = sortedSetOf<String>()
        val range = Totals("range")
        for (e in all) {
            // Skips entries before the range's first midnight or more than an hour after now; the
            // perDay lookup below then simply drops dates without a row.
            if (e.ts < rangeStart || e.ts > now + HOUR_MS) continue
            val c = Prices.costOf(o.table, e.model, e)
            if (c == null) unpricedModels.add(e.model.ifEmpty { "(no model id)" })
            // The today map is keyed by tool id but labelled with display names.
            if (e.ts >= todayStart) today[e.tool]?.add(e, c)
            range.add(e, c)
            perDay[dayKey(e.ts, zone)]?.let { d ->
                d.all.add(e, c); d.byTool[e.tool]?.add(e, c)
            }
            val pk = e.project.ifEmpty { "(unknown folder)" }
            // Records each distinct tool seen for the project, in first-seen order.
            per.getOrPut(pk) { Totals(pk) }.also { it.add(e, c); if (e.tool !in it.tools) it.tools.add(e.tool) }
            val mname = e.model.ifEmpty { "(no model id)" }
            // Keying by tool plus model keeps the same model name under two tools apart; priced
            // reflects only the row's first entry.
            val mk = "${e.tool}|$mname"
            modelMap.getOrPut(mk) { Totals(mname).also { m ->
                m.tool = e.tool; m.priced = c != null } }.add(e, c)
            toolMap.getOrPut(e.tool) { Totals(TOOL_NAMES[e.tool] ?: e.tool).also { it.tool = e.tool } }.add(e, c)
            // Only Claude entries are split by account, and an empty account becomes "(default)".
            if (e.tool == "claude") {
                val ak = e.account.ifEmpty { "(default)" }
                accountMap.getOrPut(ak) { Totals(ak) }.add(e, c)
            }
        }
        // Rows sort by cost, highest first, then by tokens, highest first, then by name.
        fun sortRows(m: Map<String, Totals>) = m.values.sortedWith(
            compareByDescending<Totals> { it.cost }.thenByDescending { it.total }.thenBy { it.name })
        return Summary(
            now, days, today, range,
            perDay.values.toList(),
            sortRows(per), sortRows(modelMap), sortRows(toolMap), sortRows(accountMap),
            if (o.tools.claude) claudeBlock(all, now, o.table) else null,
            if (o.tools.codex) o.limits else null,
            if (o.tools.claude) o.claudeLimits else emptyList(),
            unpricedModels.toList(),
        )
    }

    /**
     * Tools outside the three known ids are always kept.
     */
    private fun shown(o: Options, t: String) = when (t) {
        "claude" -> o.tools.claude; "codex" -> o.tools.codex; "gemini" -> o.tools.gemini; else -> true
    }
}
