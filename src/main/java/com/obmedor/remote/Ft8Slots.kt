package com.obmedor.remote

import android.util.Log
import java.util.Calendar
import java.util.TimeZone

/**
 * Reassembles a 12 kHz 16-bit little-endian PCM stream into 15-second FT8 slots
 * aligned to wall clock, and decodes each one on a background thread.
 *
 * Sample timing is derived from buffer position relative to the arrival time of
 * the first chunk, so slot boundaries are only approximate.
 */
class Ft8Slots(private val onDecodes: (slotLabel: String, out: List<Ft8.Raw>) -> Unit) {
    private val rate = 12000                 // Hz
    private val slotLen = rate * 15          // samples per FT8 slot
    private var buf = FloatArray(slotLen * 2)
    private var fill = 0
    private var bufStart = 0L                // epoch ms of buf[0] (interpolated)
    private var lastDecoded = 0L
    private var pushes = 0L

    @Synchronized fun reset() { fill = 0; bufStart = 0 }

    @Synchronized fun push(le: ByteArray) {
        val n = le.size / 2
        val now = System.currentTimeMillis()
        if (fill == 0) bufStart = now - (n * 1000L / rate)
        if (fill + n > buf.size) {
            // drop the oldest slot's worth
            System.arraycopy(buf, slotLen, buf, 0, fill - slotLen)
            fill -= slotLen
            bufStart += slotLen * 1000L / rate
        }
        for (i in 0 until n) {
            val lo = le[i * 2].toInt() and 0xff
            val hi = le[i * 2 + 1].toInt()
            buf[fill + i] = ((hi shl 8) or lo).toShort() / 32768f
        }
        fill += n
        pushes++

        // Process the most recently *ended* slot once at least 300 ms of audio
        // follows it and the buffer covers the whole slot.
        val slotEnd = now / 15000L * 15000L
        if (pushes % 250 == 0L)
            Log.d("ft8", "buf fill=$fill start=$bufStart slotEnd=$slotEnd lastDecoded=$lastDecoded")
        if (slotEnd != lastDecoded && slotEnd - bufStart >= 15000L && now - slotEnd >= 300) {
            val start = ((slotEnd - 15000L - bufStart) * rate / 1000).toInt()
            if (start >= 0 && start + slotLen <= fill) {
                lastDecoded = slotEnd
                val slot = buf.copyOfRange(start, start + slotLen)
                val slotUtc = slotEnd - 15000L
                val label = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    .also { it.timeInMillis = slotUtc }
                    .let { "%02d%02d%02d".format(it[Calendar.HOUR_OF_DAY],
                        it[Calendar.MINUTE], it[Calendar.SECOND]) }
                Thread {
                    val t0 = System.currentTimeMillis()
                    val res = runCatching { Ft8.decode(slot, rate) }
                        .getOrElse { Log.w("ft8", "decode: $it"); emptyList() }
                    Log.d("ft8", "slot $label: ${res.size} decodes in ${System.currentTimeMillis() - t0} ms")
                    onDecodes(label, res)
                }.start()
                // discard everything up to the end of the decoded slot
                val keep = start + slotLen
                System.arraycopy(buf, keep, buf, 0, fill - keep)
                fill -= keep
                bufStart += keep * 1000L / rate
            }
        }
    }
}
