/*
 * Token-usage record exposing four counts through Tokens, plus mutable text labels (key, cwd,
 * tool, file, project, account) that all default to empty.
 */
package zovo.aiusage.core

class Entry(
    var key: String = "",
    val ts: Long,
    val model: String,
    var cwd: String = "",
    override val input: Double,
    override val output: Double,
    override val cacheWrite: Double,
    override val cacheRead: Double,
) : Tokens {
    var tool: String = ""
    var file: String = ""
    var project: String = ""
    var account: String = ""

    /**
     * Recomputed on every read, so it stays the total of all four counts.
     */
    val sum: Double get() = input + output + cacheWrite + cacheRead
}
