/*
 * Turns parsed log records from three tools into canonical Entry values. Claude records are
 * handled one at a time with no state. Codex records must go through codexStep in file order,
 * because it reads and updates a CodexState that carries the cwd, the model and the previous
 * cumulative totals. Gemini input is a whole file's text. The Worth checks are substring tests on
 * raw lines.
 */
package zovo.aiusage.core

import com.google.gson.JsonObject
import kotlin.math.max

/**
 * Token usage extraction.
 *
 * Every tool logs a slightly different JSON shape; these pure functions turn
 * one parsed line into a canonical [Entry], and Codex lines additionally
 * update [CodexState] (the cwd/model/running-total state).
 */
object Usage {

    // ---------- cheap relevance pre-filters ----------

    private const val CLAUDE_HINT = "\"usage\""
    /**
     * Any one marker passes; only token_count lines yield entries, and the other two only feed
     * state.
     */
    private val CODEX_HINTS = listOf("\"token_count\"", "\"turn_context\"", "\"session_meta\"")

    /**
     * A line passes when both substrings appear anywhere in the raw text, so claudeEntry may still
     * reject it.
     */
    fun claudeWorth(line: String) = CLAUDE_HINT in line && "\"assistant\"" in line
    fun codexWorth(line: String) = CODEX_HINTS.any { it in line }

    /**
     * Null, empty or angle-bracketed names such as "<synthetic>" become empty; other names are cut
     * to 80 characters.
     */
    fun cleanModel(m: String?): String =
        if (m.isNullOrEmpty() || m.startsWith("<")) "" else m.take(80)

    /** Claude Code — one `assistant` JSONL line → canonical [Entry], or null. */
    fun claudeEntry(rec: JsonObject?, fallbackKey: String): Entry? {
        if (rec == null || str(rec, "type") != "assistant") return null
        val msg = obj(rec, "message") ?: return null
        val u = obj(msg, "usage") ?: return null
        val ts = timeMs(rec["timestamp"]) ?: return null
        if (str(msg, "model") == "<synthetic>") return null
        val id = str(msg, "id")
        // The key is the id plus the requestId, e.g. "msg1:req9", or "msg1:" when there is no
        // requestId, so the same response logged twice gets equal keys; fallbackKey is used only
        // when there is no id.
        val key = if (!id.isNullOrEmpty()) "$id:${str(rec, "requestId") ?: ""}" else fallbackKey
        val e = Entry(
            key = key,
            ts = ts,
            model = cleanModel(str(msg, "model")),
            cwd = str(rec, "cwd") ?: "",
            input = num(u["input_tokens"]),
            output = num(u["output_tokens"]),
            cacheWrite = num(u["cache_creation_input_tokens"]),
            cacheRead = num(u["cache_read_input_tokens"]),
        )
        return if (e.input == 0.0 && e.output == 0.0 && e.cacheWrite == 0.0 && e.cacheRead == 0.0) null else e
    }

    // ---------- Codex (stateful) ----------

    private fun readTotals(t: JsonObject?): Quad? {
        if (t == null) return null
        return Quad(
            num(t["input_tokens"]), num(t["cached_input_tokens"]),
            num(t["cache_write_input_tokens"]), num(t["output_tokens"]),
        )
    }

    /** One rate-limit window; `resets_at` below 1e12 is taken as seconds, otherwise milliseconds. */
    private fun readWindow(w: JsonObject?, eventTs: Long): LimitWindow? {
        if (w == null) return null
        // Without used_percent the window is discarded, even if reset data exists.
        val used = number(w, "used_percent") ?: return null
        val resetsAt = when {
            // resets_at wins over resets_in_seconds; 1.7e9 is below 1e12, so it is read as seconds
            // and becomes 1.7e12 ms.
            number(w, "resets_at") != null -> number(w, "resets_at")!!
                .let { if (it < 1e12) Math.round(it * 1000) else Math.round(it) }
            // Relative resets are anchored to the event time: 300 seconds gives eventTs + 300000.
            number(w, "resets_in_seconds") != null ->
                eventTs + Math.round(number(w, "resets_in_seconds")!! * 1000)
            else -> null
        }
        return LimitWindow(
            usedPercent = used.coerceIn(0.0, 100.0),
            resetsAt = resetsAt,
            windowMinutes = number(w, "window_minutes"),
        )
    }

    /** Codex `rate_limits` envelope → [CodexLimits], or null. */
    fun codexLimits(rl: JsonObject?, ts: Long): CodexLimits? {
        if (rl == null) return null
        val primary = readWindow(obj(rl, "primary"), ts)
        val secondary = readWindow(obj(rl, "secondary"), ts)
        // Credits and plan are never reported on their own without at least one window.
        if (primary == null && secondary == null) return null
        val credits = obj(rl, "credits")
        return CodexLimits(
            ts = ts,
            primary = primary,
            secondary = secondary,
            hasCredits = credits?.let { isTrue(it, "has_credits") },
            unlimited = credits?.let { isTrue(it, "unlimited") },
            plan = (str(rl, "plan_type") ?: "").take(40),
        )
    }

    class Step(val entry: Entry?, val limits: CodexLimits?)

    /**
     * Codex JSONL is cumulative: prefer `total_token_usage` deltas, falling back
     * to `last_token_usage` when a delta goes negative or no total is logged.
     * Mutates [state] (running prev totals + carried cwd/model).
     */
    fun codexStep(rec: JsonObject?, state: CodexState): Step {
        if (rec == null) return Step(null, null)
        val p = obj(rec, "payload") ?: return Step(null, null)
        val type = str(rec, "type")
        if (type == "session_meta") {
            // Only the first cwd seen sticks; later session_meta or turn_context cwds never
            // replace it.
            str(p, "cwd")?.let { if (state.cwd.isEmpty()) state.cwd = it }
            return Step(null, null)
        }
        if (type == "turn_context") {
            // Unlike cwd, the model follows the latest non-empty turn_context.
            cleanModel(str(p, "model")).let { if (it.isNotEmpty()) state.model = it }
            str(p, "cwd")?.let { if (state.cwd.isEmpty()) state.cwd = it }
            return Step(null, null)
        }
        if (type != "event_msg" || str(p, "type") != "token_count") return Step(null, null)
        val ts = timeMs(rec["timestamp"]) ?: return Step(null, null)
        val limits = codexLimits(obj(p, "rate_limits"), ts)
        /**
         * Limits are still returned when the event carries no usage info.
         */
        val info = obj(p, "info") ?: return Step(null, limits)
        val total = readTotals(obj(info, "total_token_usage"))
        val delta: Quad? = if (total != null) {
            val prev = state.prev
            // The first total counts in full; later totals subtract prev, e.g. input 1000 then
            // 1500 gives a delta of 500.
            val d = if (prev == null) total else {
                val g = Quad(total.input - prev.input, total.cached - prev.cached,
                    total.cacheWrite - prev.cacheWrite, total.output - prev.output)
                val negative = g.input < 0 || g.cached < 0 || g.output < 0 || g.cacheWrite < 0
                // A shrinking total, e.g. input 1500 then 200, cannot be subtracted, so
                // last_token_usage is used instead, or zeros when it is missing.
                if (negative) readTotals(obj(info, "last_token_usage")) ?: Quad(0.0, 0.0, 0.0, 0.0) else g
            }
            // prev moves even after a fallback, so the next delta starts from the smaller total.
            state.prev = total
            d
        } else readTotals(obj(info, "last_token_usage"))
        if (delta == null) return Step(null, limits)
        /**
         * Cached tokens are counted inside input: input 500 with cached 300 gives 200 input and
         * 300 cacheRead, and capping cached at input keeps input from going negative.
         */
        val cached = minOf(delta.cached, delta.input)
        val e = Entry(
            ts = ts,
            model = state.model.ifEmpty { cleanModel(str(info, "model")) },
            cwd = state.cwd,
            input = max(0.0, delta.input - cached),
            output = max(0.0, delta.output),
            cacheWrite = max(0.0, delta.cacheWrite),
            cacheRead = max(0.0, cached),
        )
        /**
         * An entry whose sum is zero is dropped, but the limits are kept.
         */
        return Step(if (e.sum > 0) e else null, limits)
    }

    // ---------- Gemini (whole-file JSON) ----------

    /**
     * Gemini sessions are one JSON object per file (`{messages:[...]}`); when
     * the text is not such an object, every line mentioning `tokens` is parsed
     * as JSON instead. Gemini messages carrying `tokens` are gathered and
     * deduped by message `id`.
     */
    fun geminiEntries(text: String?): List<Entry> {
        if (text == null) return emptyList()
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        // A messages array in a parsed object is used directly; otherwise each line containing
        // "tokens" is parsed on its own, and lines for which parseJson returns null are dropped.
        val msgs = (parseJson(t)?.let { asObj(it)?.let { o -> arr(o, "messages") } }
            ?.map { asObj(it) })
            ?: t.split('\n')
                .filter { it.contains("\"tokens\"") }
                .mapNotNull { parseJson(it) }
                .map { asObj(it) }
        // A repeated id keeps its first position but takes the later message's entry.
        val byId = LinkedHashMap<String, Entry>() // dedupe by message id
        var n = 0
        for (m in msgs) {
            // n also counts skipped messages, so the fallback "#n" keys reflect each message's
            // position in the list.
            n++
            if (m == null || str(m, "type") != "gemini") continue
            val k = obj(m, "tokens") ?: continue
            val ts = timeMs(m["timestamp"]) ?: continue
            // For example, input 100, cached 40 and tool 10 give 70 input and 40 cacheRead;
            // thoughts are added to output.
            val cached = minOf(num(k["cached"]), num(k["input"]))
            val e = Entry(
                ts = ts, model = cleanModel(str(m, "model")),
                input = max(0.0, num(k["input"]) - cached) + num(k["tool"]),
                output = num(k["output"]) + num(k["thoughts"]),
                cacheWrite = 0.0, cacheRead = cached,
            )
            if (e.input == 0.0 && e.output == 0.0 && e.cacheRead == 0.0) continue
            val id = str(m, "id")
            byId[if (!id.isNullOrEmpty()) id else "#$n"] = e
        }
        return byId.values.toList()
    }
}
