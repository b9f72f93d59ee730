package zovo.aiusage.core

// One rate-limit window for one row, with its reset time and whether it has reset.
data class WindowView(
    val key: String,
    val name: String,
    val label: String,
    val usedPercent: Long?,
    val resetsAt: Long?,
    val resetsIn: Long?,
    val reset: Boolean,
)
