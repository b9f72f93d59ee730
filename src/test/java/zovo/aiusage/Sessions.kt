/*
 * Builds JSON records in the shapes the usage readers parse (Claude Code transcript lines, Codex
 * rollout events, Gemini chat files and a .claude.json limits sample) and writes them into a
 * test's home folder. Tests compose the builders into lines and pass them to write or append.
 * Arguments go into the JSON exactly as given, so they must hold no quotes or backslashes.
 */
package zovo.aiusage

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.time.Instant

/** Writes session files the way Claude Code, Codex and Gemini CLI do. */
object Sessions {
    /**
     * Epoch milliseconds become an ISO-8601 UTC instant, and a non-zero millisecond part is kept
     * as three digits, so parsed times match the millisecond values the tests assert.
     */
    fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    /**
     * The request id is "r-" plus the message id, which is why store keys read like "m1:r-m1". The
     * cwd field is left out entirely when cwd is null.
     */
    fun claude(ts: Long, id: String, model: String, input: Int, output: Int, cwd: String? = null, cacheRead: Int = 0) =
        """{"type":"assistant","timestamp":"${iso(ts)}","requestId":"r-$id",""" +
            (cwd?.let { "\"cwd\":\"$it\"," } ?: "") +
            """"message":{"id":"$id","model":"$model","usage":{"input_tokens":$input,"output_tokens":$output,""" +
            """"cache_read_input_tokens":$cacheRead}}}"""

    /**
     * The two records are joined by a newline, so one argument to write yields both lines.
     */
    fun codexContext(ts: Long, model: String, cwd: String) =
        """{"timestamp":"${iso(ts)}","type":"session_meta","payload":{"cwd":"$cwd"}}""" + "\n" +
            """{"timestamp":"${iso(ts)}","type":"turn_context","payload":{"model":"$model","cwd":"$cwd"}}"""

    /** A token_count event with cumulative totals, an optional last_token_usage and rate_limits. */
    fun codexTotal(ts: Long, input: Int, cached: Int, output: Int, last: Triple<Int, Int, Int>? = null, limits: String? = null) =
        """{"timestamp":"${iso(ts)}","type":"event_msg","payload":{"type":"token_count","info":{""" +
            """"total_token_usage":{"input_tokens":$input,"cached_input_tokens":$cached,"output_tokens":$output}""" +
            (last?.let { ""","last_token_usage":{"input_tokens":${it.first},"cached_input_tokens":${it.second},"output_tokens":${it.third}}""" } ?: "") +
            "}" + (limits?.let { ",\"rate_limits\":$it" } ?: "") + "}}"

    /**
     * The primary window resets 3600 seconds after the event, while the secondary gives an
     * absolute reset in epoch seconds, so readers meet both forms.
     */
    fun codexLimits(primary: Int, secondary: Int, resetsAtSec: Long, plan: String) =
        """{"primary":{"used_percent":$primary,"window_minutes":300,"resets_in_seconds":3600},""" +
            """"secondary":{"used_percent":$secondary,"window_minutes":10080,"resets_at":$resetsAtSec},"plan_type":"$plan"}"""

    fun gemini(vararg messages: String) = """{"messages":[${messages.joinToString(",")}]}"""

    fun geminiMessage(ts: Long, id: String, model: String, input: Int, output: Int, cached: Int = 0) =
        """{"id":"$id","type":"gemini","timestamp":"${iso(ts)}","model":"$model",""" +
            """"tokens":{"input":$input,"output":$output,"cached":$cached,"thoughts":0,"tool":0}}"""

    /** A .claude.json with cachedUsageUtilization: window key to (percent, resets at). */
    fun claudeJson(fetchedAt: Long, vararg windows: Pair<String, Pair<Int, Long>>) =
        """{"cachedUsageUtilization":{"fetchedAtMs":$fetchedAt,"utilization":{""" +
            windows.joinToString(",") { (k, v) -> """"$k":{"utilization":${v.first},"resets_at":"${iso(v.second)}"}""" } + "}}}"

    /**
     * An existing file is truncated, not extended, and every line ends with a newline.
     */
    fun write(file: Path, vararg lines: String): Path {
        Files.createDirectories(file.parent)
        return Files.writeString(file, lines.joinToString("") { it + "\n" })
    }

    /**
     * No newline is added, so a caller can leave a line half written.
     */
    fun append(file: Path, text: String): Path = Files.writeString(file, text, CREATE, APPEND)
}
