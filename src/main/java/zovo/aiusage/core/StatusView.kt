/*
 * Builds the status-bar header text, an HTML-ready tooltip and threshold alerts from one usage
 * summary. build walks the summary in a fixed order: today's totals, Claude plan limits, the
 * Claude 5-hour block, then Codex rate limits, adding tooltip lines as it goes. While doing so it
 * gathers short header pieces and flags such as whether a limit percentage exists, and it
 * assembles the header only at the end because those pieces decide whether token counts appear.
 * Alert ids carry the reset minute, and parseShown and formatShown persist the ids already shown
 * as newline-separated text.
 */
package zovo.aiusage.core

import java.time.ZoneId

/**
 * Turns an Aggregate.Summary plus options into the status-bar strings. Header
 * text stays at Claude first, Codex second and Gemini last.
 */
object StatusView {

    /**
     * warnAt is the percentage at which an alert is raised, while the View's warn flag always uses
     * a fixed 90; with warnAt = 80 and a window at 85%, an alert is produced but warn stays false.
     */
    data class Options(
        val tools: Roots.Tools = Roots.Tools(),
        val showTokens: Boolean = false,
        val showCost: Boolean = true,
        val showBlock: Boolean = true,
        val showLimits: Boolean = true,
        val warnAt: Int = 90,
        val zone: ZoneId = ZoneId.systemDefault()
    )

    /**
     * The id is what gets stored in the shown-alert set, so two alerts with equal ids count as the
     * same alert.
     */
    data class Alert(val id: String, val text: String)

    /**
     * text is the joined header, tooltipLines are the plain markup lines that build produced, warn
     * is set when any shown limit is at or above 90%, and alerts lists the windows at or above
     * warnAt.
     */
    data class View(
        val text: String,
        val tooltipLines: List<String>,
        val warn: Boolean,
        val alerts: List<Alert>
    ) {
        /**
         * Tooltip as HTML. Section titles become bold (the lines `**like this**`)
         * and section rows become indented bullets (the lines starting with `- `).
         */
        fun tooltipHtml(): String = buildString {
            append("<html><body>")
            tooltipLines.forEach { line ->
                when {
                    line.isEmpty() -> append("<br>")
                    line.startsWith("**") -> {
                        // The title runs from after the opening pair to the next `**`, and
                        // whatever follows it on the line is appended unbolded.
                        val end = line.indexOf("**", 2)
                        val title = line.substring(2, end)
                        append("<b>").append(esc(title)).append("</b>")
                        append(esc(line.substring(end + 2))).append("<br>")
                    }
                    line.startsWith("- ") -> append("&nbsp;&bull; ").append(esc(line.substring(2))).append("<br>")
                    else -> append(esc(line)).append("<br>")
                }
            }
            append("</body></html>")
        }
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again.
     */
    fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    // Alert ids end with the window's reset time in whole minutes, so a later
    // reset gives a new id.
    fun alertMinute(resetsAt: Long?): Long =
        if (resetsAt == null) 0 else Math.floorDiv(resetsAt + 30_000, 60_000)

    /**
     * Read a persisted shown-alert set: one id per line, the newest kept last.
     * @param max the most recent ids to keep
     */
    fun parseShown(text: String?, max: Int = 200): LinkedHashSet<String> =
        (text ?: "").split('\n').map { it.trim() }.filter { it.isNotEmpty() }.takeLast(max).toCollection(LinkedHashSet())

    /** Keep the newest `max` ids, one per line. Inverse of [parseShown]. */
    fun formatShown(ids: Collection<String>, max: Int = 200): String =
        ids.toList().takeLast(max).joinToString("\n")

    /**
     * Anything under a minute shows as "just now" and is not passed to Format.duration.
     */
    private fun ago(ms: Long): String =
        if (ms < 60_000) "just now" else "${Format.duration(ms)} ago"

    /**
     * s.today must hold "claude", "codex" and "gemini", because getValue throws on a missing key
     * and the Gemini entry is read even when Gemini is turned off.
     */
    fun build(s: Aggregate.Summary, o: Options = Options()): View {
        val tools = o.tools
        // Header segments keyed so order stays Claude, Codex, Gemini.
        val seg = linkedMapOf("claude" to "", "codex" to "", "gemini" to "")
        // Both flags start false so the later !! reads always find a key; Gemini has no entry
        // because it never shows limits.
        val hasLimit = mutableMapOf("claude" to false, "codex" to false)
        val md = mutableListOf<String>()
        val alerts = mutableListOf<Alert>()
        var warn = false
        val now = s.now

        // Today totals, always shown.
        md += "**Today** (since local midnight)"
        md += ""
        if (tools.claude) {
            val t = s.today.getValue("claude")
            md += "- Claude Code: ${Format.tokens(t.total)} tokens, ${Format.money(t.cost)} est. " +
                "(in ${Format.tokens(t.input)} · out ${Format.tokens(t.output)} · " +
                "cache write ${Format.tokens(t.cacheWrite)} · cache read ${Format.tokens(t.cacheRead)})"
        }
        if (tools.codex) {
            val t = s.today.getValue("codex")
            md += "- Codex: ${Format.tokens(t.total)} tokens, ${Format.money(t.cost)} est. " +
                "(in ${Format.tokens(t.input)} · out ${Format.tokens(t.output)} · " +
                "cache read ${Format.tokens(t.cacheRead)})"
        }
        // Gemini is shown only when it has tokens today.
        val gem = s.today.getValue("gemini")
        // Gemini drops out of both the tooltip and the header on a day with zero tokens, even when
        // it is enabled.
        val showGemini = tools.gemini && gem.total > 0
        if (showGemini) {
            md += "- Gemini CLI: ${Format.tokens(gem.total)} tokens, ${Format.money(gem.cost)} est. " +
                "(in ${Format.tokens(gem.input)} · out ${Format.tokens(gem.output)} · " +
                "cache read ${Format.tokens(gem.cacheRead)})"
        }

        // Claude subscription limits, from the last snapshot Claude Code saved. May
        // be several accounts: the first is always kept, the others only while one
        // of their windows has not reset yet. At most four are listed.
        val limits = (if (tools.claude && o.showLimits) s.claudeLimits else emptyList())
            .filterIndexed { i, a ->
                i == 0 || a.windows.any { w -> w.resetsAt.let { r -> r == null || r > now } }
            }
            .take(4)
        val claudeShort = mutableListOf<String>()
        var has5h = false
        if (limits.isNotEmpty()) {
            md += ""
            md += "**Claude Code plan limits** (as Claude Code last saved them)"
            md += ""
            limits.forEachIndexed { i, acct ->
                val head = if (limits.size > 1) "${acct.account}: " else ""
                acct.windows.forEach { w ->
                    val v = ClaudeLimits.windowView(w, now)
                    val pct = v.usedPercent
                    if (pct == null) {
                        md += "- $head${v.label}: window has reset since Claude Code saved it"
                        return@forEach
                    }
                    // Account 1 feeds the header segment.
                    if (i == 0 && (v.key == "five_hour" || v.key == "seven_day")) {
                        claudeShort += "${v.name} $pct%"
                        if (v.key == "five_hour") has5h = true
                    }
                    if (pct >= 90) warn = true
                    if (pct >= o.warnAt) {
                        alerts += Alert(
                            "claude|${acct.account}|${v.key}|${alertMinute(v.resetsAt)}",
                            "Claude Code ${if (limits.size > 1) acct.account + " " else ""}${v.label} limit: $pct% used" +
                                (v.resetsIn?.let { ", resets in ${Format.duration(it)}" } ?: "")
                        )
                    }
                    val resets = if (v.resetsIn != null && v.resetsAt != null)
                        ", resets in ${Format.duration(v.resetsIn)} (${Format.clock(v.resetsAt, o.zone)})" else ""
                    md += "- $head${v.label}: $pct% used$resets"
                }
                // A fetchedAt of 0 is treated the same as a missing one, so no "saved ... ago"
                // line is written.
                if (acct.fetchedAt != null && acct.fetchedAt != 0L) {
                    md += "- ${head}saved ${ago(now - acct.fetchedAt)}. Claude Code updates it while you use it."
                }
            }
        }
        // The header marks Claude as limited only when account 1 produced a percentage; otherwise
        // the header shows today's token count in its place.
        if (claudeShort.isNotEmpty()) hasLimit["claude"] = true

        // Claude 5-hour block.
        var blockText = ""
        if (tools.claude && o.showBlock) {
            md += ""
            md += "**Claude Code 5-hour block**"
            md += ""
            val b = s.block
            if (b != null) {
                // Only fold the block into the segment when no 5-hour limit is shown.
                if (!has5h) blockText = "block ${Format.duration(b.resetsInMs)} left"
                md += "- ${Format.tokens(b.totals.total)} tokens, ${Format.money(b.totals.cost)} est. " +
                    "since ${Format.clock(b.start, o.zone)}"
                md += "- Resets at ${Format.clock(b.end, o.zone)}, in " +
                    "${Format.duration(b.resetsInMs)}. Worked out from local timestamps."
            } else {
                md += "- No active block. One starts with your next Claude Code message."
            }
        }

        // Codex rate limits, from the newest session file.
        val codexShort = mutableListOf<String>()
        if (tools.codex && o.showLimits) {
            val l = s.limits
            md += ""
            md += "**Codex rate limits** (from the newest session file)"
            md += ""
            if (l != null) {
                listOf(l.primary, l.secondary).forEach { w ->
                    val v = Format.limitView(w, now) ?: return@forEach
                    val pct = v.usedPercent
                    if (pct == null) {
                        md += "- ${v.name}: window has reset since Codex last wrote it"
                        return@forEach
                    }
                    // In the header "week" is shortened to "wk", while the tooltip and the alert
                    // keep the full name.
                    codexShort += "${if (v.name == "week") "wk" else v.name} $pct%"
                    hasLimit["codex"] = true
                    if (pct >= 90) warn = true
                    if (pct >= o.warnAt) {
                        alerts += Alert(
                            "codex|${v.name}|${alertMinute(v.resetsAt)}",
                            "Codex ${v.name} limit: $pct% used" +
                                (v.resetsIn?.let { ", resets in ${Format.duration(it)}" } ?: "")
                        )
                    }
                    val resets = if (v.resetsIn != null && v.resetsAt != null)
                        ", resets in ${Format.duration(v.resetsIn)} (${Format.clock(v.resetsAt, o.zone)})" else ""
                    md += "- ${v.name}: $pct% used$resets"
                }
                if (l.plan.isNotEmpty()) md += "- Plan: ${l.plan}"
            } else {
                md += "- Codex has not written rate limits yet."
            }
        }

        // The cost is appended only when showCost is set, and this applies to every header segment
        // that shows tokens.
        val tokens = { t: Aggregate.Totals ->
            Format.tokens(t.total) + if (o.showCost) " ${Format.money(t.cost)}" else ""
        }

        // Header: "Claude <tokens> <limits> <block>", then Codex, then Gemini.
        if (tools.claude) {
            val parts = mutableListOf("Claude")
            // Tokens appear when showTokens asks for them or when no limit percentage is available
            // to show instead.
            if (o.showTokens || !hasLimit["claude"]!!) parts += tokens(s.today.getValue("claude"))
            parts += claudeShort
            if (blockText.isNotEmpty()) parts += blockText
            seg["claude"] = parts.joinToString(" ")
        }
        if (tools.codex) {
            val parts = mutableListOf("Codex")
            if (o.showTokens || !hasLimit["codex"]!!) parts += tokens(s.today.getValue("codex"))
            parts += codexShort
            seg["codex"] = parts.joinToString(" ")
        }
        if (showGemini) seg["gemini"] = "Gemini ${tokens(gem)}"

        md += ""
        md += "Costs are estimates from the built-in price table (prices taken on ${Prices.PRICES_TAKEN_ON}). " +
            "Click to open the AI Usage tool window."

        // Segments for disabled or hidden tools stay empty and are dropped before joining, and if
        // none are left the header falls back to "AI usage".
        val text = seg.values.filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "AI usage" }
        return View(text, md, warn, alerts)
    }
}
