/*
 * Reads only the bytes appended to a file since a saved offset, in fixed-size chunks, splitting on
 * newline bytes and handing each complete non-empty line to a callback. A partial line at the end
 * of a chunk is carried into the next chunk; once it grows past the size cap it is dropped and the
 * rest of it is skipped up to its newline. The returned offset points just past the last newline
 * seen, so passing it back as the next start resumes on a line boundary. parseLine turns one such
 * line into a JSON object.
 */
package zovo.aiusage.core

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Memory-bounded streaming line reader that only ever reads the bytes appended
 * since a checkpoint and discards over-long lines without buffering them.
 */
object Lines {
  /**
   * offset is the next resume point; lines counts non-empty lines handed to the callback,
   * including ones whose callback threw; longLines counts lines dropped for exceeding the cap;
   * cancelled is true when the cancel check stopped the loop.
   */
  data class Result(
    val offset: Long,
    val lines: Int,
    val longLines: Int,
    val cancelled: Boolean,
  )

  /**
   * @param start  bytes consumed so far (resume point). Everything before it is
   *               skipped without being read.
   * @param end    optional absolute end offset (exclusive bound on the slice);
   *               null or non-positive means read to the end of the file.
   * @param onLine called once per complete, non-empty, newline-terminated line.
   *               A trailing fragment with no newline yet is deliberately left
   *               unconsumed so it is read whole on the next run.
   */
  fun readNewLines(
    file: Path,
    start: Long,
    end: Long? = null,
    chunkSize: Int = 524288,
    maxLineBytes: Int = 33554432,
    isCancelled: () -> Boolean = { false },
    onLine: (String) -> Unit,
  ): Result {
    var pos = maxOf(0L, start)
    // An end at or before the clamped start is an empty slice, so the file is never opened and the
    // start comes back unchanged.
    if (end != null && end > 0 && end <= pos) return Result(pos, 0, 0, false)
    var lines = 0
    var longLines = 0
    var cancelled = false
    // off moves only at newlines, so a run that finds no newline returns the clamped start.
    var off = pos // absolute file offset to consume through

    FileChannel.open(file, StandardOpenOption.READ).use { ch ->
      val limit = if (end != null && end > 0) end else Long.MAX_VALUE
      val buf = ByteBuffer.allocate(chunkSize)
      var part = ByteArrayOutputStream() // carry-over partial line (≤ maxLineBytes + 1 chunk)
      var skipping = false // discarding an over-long line until its newline

      ch.position(pos)
      while (pos < limit) {
        if (isCancelled()) {
          cancelled = true; break
        }
        buf.clear()
        // Capping the request at limit - pos stops reads past end; e.g. pos 1,000, end 1,200 and a
        // 524,288-byte chunk gives want = 200.
        val want = minOf(chunkSize.toLong(), limit - pos).toInt()
        buf.limit(want)
        val n = ch.read(buf)
        // Zero or -1 means end of file; a carried partial line stays unconsumed because off never
        // moved past it.
        if (n <= 0) break
        val data = buf.array()

        var lineStart = 0
        for (i in 0 until n) {
          if (data[i] != NL) continue
          // found a newline at absolute position pos + i
          val line: ByteArray = if (part.size() > 0) {
            part.write(data, lineStart, i - lineStart)
            part.toByteArray().also { part.reset() }
          } else {
            data.copyOfRange(lineStart, i)
          }
          off = pos + i + 1 // one past this newline
          lineStart = i + 1
          // The tail of a dropped line is still assembled into line above but thrown away here
          // instead of reaching the callback.
          if (skipping) {
            skipping = false // this newline ends the over-long (dropped) line
            continue
          }
          var s = String(line, Charsets.UTF_8)
          if (s.endsWith("\r")) s = s.dropLast(1) // tolerate \r\n
          if (s.isNotEmpty()) {
            lines++
            try {
              onLine(s)
            } catch (e: Exception) {
              // per-line errors are swallowed
            }
          }
        }

        // remainder after the last newline in this chunk = partial line so far
        if (lineStart < n && !skipping) {
          part.write(data, lineStart, n - lineStart)
          // Example: with the default 33,554,432-byte cap and 524,288-byte chunks, a line with no
          // newline is dropped when its 65th chunk pushes part past the cap.
          if (part.size() > maxLineBytes) {
            // Over-long / never-ending line: drop it now instead of buffering
            // megabytes. The rest of it is skipped up to its newline, and [off]
            // moves past it once that newline is read.
            part.reset()
            longLines++
            skipping = true
          }
        }
        pos += n
      }
      // done — [off] is the resume point (a trailing partial line is not consumed)
    }
    return Result(off, lines, longLines, cancelled)
  }

  private const val NL: Byte = '\n'.code.toByte()

  /**
   * Parses one JSONL line into a [JsonObject], returning null for empty lines,
   * lines not starting with '{', a space or a tab, and JSON that is not an object.
   */
  fun parseLine(s: String): JsonObject? {
    // The first-character check rejects most non-object lines before any parsing is attempted.
    if (s.isEmpty() || (s[0] != '{' && s[0] != ' ' && s[0] != '\t')) return null
    return parseJson(s) as? JsonObject
  }
}
