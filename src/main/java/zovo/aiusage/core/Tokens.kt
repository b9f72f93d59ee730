/*
 * Exposes four token counts as doubles under one shared interface.
 */
package zovo.aiusage.core

/** Anything that carries the four token buckets. */
interface Tokens {
    val input: Double
    val output: Double
    val cacheWrite: Double
    val cacheRead: Double
}
