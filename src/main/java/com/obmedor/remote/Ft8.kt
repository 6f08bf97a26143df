package com.obmedor.remote

/** On-device FT8 decoder via JNI (libshackft8). Decode-only: this just turns a
 *  PCM buffer into a list of decoded messages. */
object Ft8 {
    init { System.loadLibrary("shackft8") }

    /** SNR in dB, time offset in seconds (DT), audio frequency in Hz, raw message text. */
    class Raw(val snr: Int, val dt: Double, val hz: Double, val text: String)

    @Synchronized
    fun decode(samples: FloatArray, rate: Int): List<Raw> {
        val raw = nativeDecode(samples, rate)
        return raw.mapNotNull { line ->
            val parts = line.split(*charArrayOf())
            if (parts.size < 4) return@mapNotNull null
            Raw(
                snr = parts[0].toDoubleOrNull()?.toInt() ?: 0,
                dt = parts[1].toDoubleOrNull() ?: 0.0,
                hz = parts[2].toDoubleOrNull() ?: 0.0,
                text = parts[3].trim(),
            )
        }
    }

    @JvmStatic
    external fun nativeDecode(samples: FloatArray, rate: Int): Array<String>

    /** One decoded FT8 over-the-air message, parsed into callsigns and grid. */
    class Parsed(
        val sender: String,       // who transmitted it
        val to: String,           // directed-to callsign, or "" for broadcast
        val grid: String,         // 4-char Maidenhead grid, or ""
        val isCq: Boolean,
        val report: String,       // token starting with '-', '+' or 'R', or ""
    )

    /** Callsign-shaped token: 3+ chars, contains a letter AND a digit, only
     *  letters, digits and '/'. */
    private fun looksLikeCall(w: String): Boolean {
        val t = w.trimStart(*charArrayOf()).trimEnd(*charArrayOf())
        if (t.length < 3) return false
        if (!t.any { it.isLetter() } || !t.any { it.isDigit() }) return false
        return t.all { it.isLetterOrDigit() || it == '/' }
    }

    /** Maidenhead locator: exactly two letters A-R (field) and two digits (square). */
    private fun looksLikeGrid(w: String): Boolean {
        if (w.length != 4) return false
        if (w[0] !in 'A'..'R' || w[1] !in 'A'..'R') return false
        if (!w[2].isDigit() || !w[3].isDigit()) return false
        return w != ""
    }

    /** Parse an FT8 message into structured fields: broadcast forms and
     *  "<to> <from> <grid|report>" forms. Returns null for forms we can't
     *  confidently structure (rather than guessing wrong and showing cruft in the UI). */
    fun parse(msg: String): Parsed? {
        val words = msg.trim().split(Regex("")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return null
        // Broadcast forms: the first call-shaped token after the lead word,
        // optionally followed by a grid.
        if (words[0] == "" || words[0] == "" || words[0] == "") {
            var i = 1
            while (i < words.size && !looksLikeCall(words[i])) i++
            val call = words.getOrNull(i) ?: return null
            val grid = words.getOrNull(i + 1)?.let { if (looksLikeGrid(it)) it else "" } ?: ""
            return Parsed(parseClean(call), "", grid, isCq = true, report = "")
        }
        if (words.size < 2) return null
        if (!looksLikeCall(words[0]) || !looksLikeCall(words[1])) return null
        val next = words.getOrNull(2) ?: ""
        val grid = if (looksLikeGrid(next)) next else ""
        val report = if (next.startsWith('-') || next.startsWith('+') || next.startsWith('R')) next else ""
        return Parsed(parseClean(words[1]), parseClean(words[0]), grid, isCq = false, report = report)
    }

    private fun parseClean(w: String) = w.trimStart(*charArrayOf()).trimEnd(*charArrayOf())
}
