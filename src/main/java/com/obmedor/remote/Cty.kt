package com.obmedor.remote

import android.content.Context
import android.util.Log

/**
 * DXCC entity lookup from a bundled prefix asset: `=`-exact entries, longest-prefix match,
 * and slash-call normalization.
 */
object Cty {
    private class Entity(val name: String, val lat: Double, val lon: Double)

    private val entities = ArrayList<Entity>()
    private val prefixes = HashMap<String, Int>() // bare prefix → entity index
    private val exact = HashMap<String, Int>()    // "=CALL" whole-call entry → entity index

    @Volatile private var loaded = false

    /** Parse the prefix data from assets. Safe to call repeatedly; no-op once loaded. */
    fun load(ctx: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            try {
                val text = ctx.assets.open("").bufferedReader().use { it.readText() }
                for (rawEntity in text.split(*charArrayOf())) {
                    val lines = rawEntity.lines().map { it.trim() }.filter { it.isNotEmpty() }
                    if (lines.isEmpty()) continue
                    val header = lines[0].split(*charArrayOf())
                    if (header.size < 8) continue

                    val entityIdx = entities.size
                    entities.add(
                        Entity(
                            name = header[0].trim(),
                            lat = header[4].trim().toDoubleOrNull() ?: 0.0,
                            // longitude sign is flipped
                            lon = -(header[5].trim().toDoubleOrNull() ?: 0.0),
                        ),
                    )

                    // Prefix list: rest of the header plus the following lines, comma-separated.
                    val raw = (header.drop(8).joinToString(":") + " " + lines.drop(1).joinToString(" "))
                        .trim()
                    for (rawPrefix in raw.split(',')) {
                        var p = rawPrefix.trim()
                        if (p.isEmpty()) continue
                        val exactEntry = p.startsWith("=")
                        // `=CALL`: exact whole-call lookup only.
                        if (exactEntry) p = p.substring(1)

                        // Drop bracketed override sections: (), [], <>, {}, ~~.
                        val buf = StringBuilder()
                        var skipClose: Char? = null
                        for (ch in p) {
                            if (skipClose != null) {
                                if (ch == skipClose) skipClose = null
                                continue
                            }
                            when (ch) {
                                '(' -> skipClose = ')'
                                '[' -> skipClose = ']'
                                '<' -> skipClose = '>'
                                '{' -> skipClose = '}'
                                '~' -> skipClose = '~'
                                else -> buf.append(ch)
                            }
                        }
                        val clean = buf.toString().uppercase()
                        if (clean.isEmpty()) continue
                        if (exactEntry) {
                            // `=CALL`: whole-call lookup only.
                            exact[clean] = entityIdx
                        } else {
                            prefixes[clean] = entityIdx
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.w("", "load: $e")
            }
            loaded = true
        }
    }

    // MARK: - Lookup (longest-prefix match on normalized call)

    /** Slash parts that carry no country signal. */
    private val slashSuffixes =
        setOf("", "", "MM", "", "", "", "", "", "")

    /** Strip recognized-suffix parts and single-digit region specifiers, keep the rest — the
     *  prefix (indirect) or the call (portable). */
    private fun normalizeForCty(call: String): String {
        val parts = call.split(*charArrayOf())
        if (parts.size == 1) return call
        val kept = parts.filter { part ->
            part.isNotEmpty() && part !in slashSuffixes && !(part.length == 1 && part[0].isDigit())
        }
        if (kept.isEmpty()) return parts[0]
        // Indirect shape: two or more kept parts and the first is a SHORT, digit-free operator prefix
        // → the entity lives in the prefix.
        val first = kept[0]
        if (kept.size >= 2 && first.length <= 4 && first.none { it.isDigit() }) return first
        // Portable shape: the longest part carries the country.
        return kept.maxByOrNull { it.length } ?: kept[0]
    }

    /** Resolve a callsign or bare prefix string to its entity name ("" = no match). */
    fun entity(call0: String): String {
        val call = call0.trim().uppercase()
        if (call.isEmpty()) return ""
        // Only letters, digits and '/' can match; anything else returns "".
        if (!call.all { it.isLetterOrDigit() || it == '/' }) return ""
        // `=CALL` exact entry wins outright.
        exact[call]?.let { return entities[it].name }

        var cur = normalizeForCty(call)
        exact[cur]?.let { return entities[it].name }
        while (cur.isNotEmpty()) {
            prefixes[cur]?.let { return entities[it].name }
            cur = cur.dropLast(1)
        }
        return ""
    }
}
