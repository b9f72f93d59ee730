/*
 * Turns raw numbers and epoch times into short display strings: token counts, dollar amounts,
 * durations, wall-clock times and rate-limit window names. Inputs that are non-finite or not
 * positive collapse to a zero form instead of throwing. limitView combines windowName and jsRound
 * to turn a LimitWindow into a WindowView, and it drops the usage figure once the reset time has
 * passed.
 */
package zovo.aiusage.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

object Format {
    /**
     * Works from the exact binary value of n, so 1.005 gives 1.00 and not 1.01, because that
     * double sits slightly below 1.005.
     */
    internal fun toFixed(n: Double, digits: Int): String =
        BigDecimal(n).setScale(digits, RoundingMode.HALF_UP).toPlainString()

    /**
     * Removes trailing zeros and then a bare dot, for example 1.20 becomes 1.2 and 2.00 becomes 2.
     */
    private val trimZeros = Regex("\\.?0+$")

    // 1.5k, 25k, 1.23M, 2B
    fun tokens(n: Double): String {
        if (!n.isFinite() || n <= 0) return "0"
        return when {
            n < 1e3 -> Math.round(n).toString()
            // A literal .0 pattern is used here, not trimZeros, because the zero-digit case yields
            // whole numbers like 20, which trimZeros would cut to 2; 1500 gives 1.5k and 25000
            // gives 25k.
            n < 1e6 -> "${Regex("\\.0$").replaceFirst(toFixed(n / 1e3, if (n < 1e4) 1 else 0), "")}k"
            // For example, 1234567 gives 1.23M, and 12000000 gives 12.0, which is trimmed to 12M.
            n < 1e9 -> "${trimZeros.replaceFirst(toFixed(n / 1e6, if (n < 1e7) 2 else 1), "")}M"
            else -> "${trimZeros.replaceFirst(toFixed(n / 1e9, 2), "")}B"
        }
    }

    fun money(n: Double): String {
        if (!n.isFinite() || n <= 0) return "$0"
        if (n < 0.01) return "<$0.01"
        // Below 100 shows cents; from 100 up it rounds to whole dollars with US grouping, so
        // 1234.5 gives $1,235.
        if (n < 100) return "$" + toFixed(n, 2)
        return "$" + NumberFormat.getIntegerInstance(Locale.US).format(Math.round(n))
    }

    // 45m / 6h 14m / 1d 2h
    fun duration(ms: Long): String {
        if (ms <= 0) return "0m"
        // Rounds up to whole minutes, so 1 ms shows as 1m; 90061000 ms gives 1502 minutes, which
        // is 25h and shows as 1d 1h.
        val m = ceil(ms / 60000.0).toLong()
        val h = m / 60
        val d = h / 24
        if (d >= 1) return "${d}d ${h % 24}h"
        return if (h > 0) "${h}h ${m % 60}m" else "${m}m"
    }

    fun clock(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val t = Instant.ofEpochMilli(ms).atZone(zone)
        // Locale.ROOT keeps the digits ASCII whatever the default locale is.
        return String.format(Locale.ROOT, "%02d:%02d", t.hour, t.minute)
    }

    // 300 -> "5h", 10080 -> "week", whole days/hours -> "<n>d"/"<n>h", anything else -> "<n>m"
    fun windowName(minutes: Double?): String {
        if (minutes == null || minutes == 0.0) return "limit"
        if (minutes == 300.0) return "5h"
        if (minutes == 10080.0) return "week"
        val asLong = minutes.toLong()
        // Only whole minute counts get day or hour units: 2880 gives 2d, 120 gives 2h, 90 gives
        // 90m and 7.5 gives 7.5m.
        if (minutes == asLong.toDouble()) {
            if (asLong % 1440 == 0L) return "${asLong / 1440}d"
            if (asLong % 60 == 0L) return "${asLong / 60}h"
        }
        return "${trimNumber(minutes)}m"
    }

    // drops .0 for whole numbers
    internal fun trimNumber(d: Double): String =
        if (d == floor(d) && abs(d) < 1e15) d.toLong().toString() else d.toString()

    /** Bar data for a limit window; usage is left out once the window is past its reset time. */
    fun limitView(w: LimitWindow?, now: Long): WindowView? {
        w ?: return null
        // A window counts as reset when its reset time is at or before now; a null resetsAt never
        // counts as reset.
        val reset = w.resetsAt != null && w.resetsAt <= now
        val label = windowName(w.windowMinutes)
        return WindowView(
            key = label, name = label, label = label,
            usedPercent = if (reset) null else jsRound(w.usedPercent),
            resetsAt = w.resetsAt,
            resetsIn = w.resetsAt?.let { max(0L, (it - now)) },
            reset = reset,
        )
    }

    // Halves round toward +Infinity, like JS Math.round.
    fun jsRound(d: Double): Long = floor(d + 0.5).toLong()
}
