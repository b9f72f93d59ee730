/*
 * One rate-limit window: percent used, optional reset time, optional length in minutes.
 */
package zovo.aiusage.core

data class LimitWindow(
    val usedPercent: Double,
    val resetsAt: Long?,     // epoch ms
    val windowMinutes: Double?,
)
