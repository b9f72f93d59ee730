package zovo.aiusage.core

/** Codex rate-limit snapshot with its primary and secondary windows. */
data class CodexLimits(
    val ts: Long,
    val primary: LimitWindow?,
    val secondary: LimitWindow?,
    val hasCredits: Boolean?,
    val unlimited: Boolean?,
    val plan: String,
)
