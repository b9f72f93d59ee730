package zovo.aiusage.core

/** Four token counts: input, cached input, cache-write and output. */
data class Quad(val input: Double, val cached: Double, val cacheWrite: Double, val output: Double)
