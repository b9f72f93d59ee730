/*
 * Tolerant readers that take typed values out of Gson trees and return null, false or 0 when a
 * field is missing or has the wrong shape, instead of throwing. finite lies under both number and
 * num and rejects values that are non-numeric or non-finite. parseJson absorbs every parse
 * failure, and timeMs and parseTime turn numeric or ISO timestamps into epoch milliseconds.
 */
package zovo.aiusage.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

// ---- JSON field readers (tolerant; wrong shapes read as absent) ----

fun JsonElement?.asObj(): JsonObject? = this as? JsonObject

fun JsonObject.obj(key: String): JsonObject? = get(key) as? JsonObject

fun JsonObject.arr(key: String): JsonArray? = get(key) as? JsonArray

fun JsonObject.str(key: String): String? {
    val p = get(key) as? JsonPrimitive ?: return null
    // Numbers and booleans are not turned into text; only JSON string primitives count.
    return if (p.isString) p.asString else null
}

fun JsonObject.number(key: String): Double? = (get(key) as? JsonPrimitive).finite()

fun JsonPrimitive?.finite(): Double? {
    if (this == null || !isNumber) return null
    // A failure to convert to double reads as absent.
    val d = try { asDouble } catch (_: NumberFormatException) { return null }
    return if (d.isFinite()) d else null
}

fun JsonObject.isTrue(key: String): Boolean {
    val p = get(key) as? JsonPrimitive ?: return false
    // Only a JSON boolean true counts; the string "true" or the number 1 gives false.
    return p.isBoolean && p.asBoolean
}

// The same readers called with the object first, as Usage and Roots call them.
@JvmName("asObjOf") fun asObj(e: JsonElement?): JsonObject? = e.asObj()
@JvmName("objOf") fun obj(o: JsonObject, key: String): JsonObject? = o.obj(key)
@JvmName("arrOf") fun arr(o: JsonObject, key: String): JsonArray? = o.arr(key)
@JvmName("strOf") fun str(o: JsonObject, key: String): String? = o.str(key)
@JvmName("numberOf") fun number(o: JsonObject, key: String): Double? = o.number(key)
@JvmName("isTrueOf") fun isTrue(o: JsonObject, key: String): Boolean = o.isTrue(key)

/** Clamped numeric field: finite and >= 0, else 0. */
fun num(v: JsonElement?): Double {
    val d = (v as? JsonPrimitive).finite()
    // Zero, negatives, non-numbers and missing values all become 0.0.
    return if (d != null && d > 0) d else 0.0
}

fun parseJson(text: String): JsonElement? =
    try {
        JsonParser.parseString(text)
    } catch (_: Exception) {
        null
    } catch (_: StackOverflowError) {
        null
    }

// ---- timestamps → epoch millis ----
// Accepts ISO strings and epoch seconds (below 1e12, may be fractional) or milliseconds.
fun timeMs(v: JsonElement?, zone: ZoneId = ZoneId.systemDefault()): Long? {
    val p = v as? JsonPrimitive ?: return null
    if (p.isNumber) {
        val d = p.finite() ?: return null
        // Values below 1e12 are read as seconds, so 1700000000.5 gives 1700000000500 ms; 1.7e12 is
        // kept as milliseconds.
        return if (d < 1e12) Math.round(d * 1000) else Math.round(d)
    }
    if (p.isString) return parseTime(p.asString, zone)
    return null
}

fun parseTime(s: String, zone: ZoneId = ZoneId.systemDefault()): Long? {
    if (s.isEmpty()) return null
    // The formats are tried in order: a Z instant, then an explicit offset, then a local date-time
    // placed in zone.
    try { return Instant.parse(s).toEpochMilli() } catch (_: Exception) {}
    try { return OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) {}
    try { return LocalDateTime.parse(s).atZone(zone).toInstant().toEpochMilli() } catch (_: Exception) {}
    return null
}
