/*
 * Keeps the app's settings in one private SharedPreferences store; each property reads with a
 * fallback default and writes back with apply. The list of addresses is flattened into one
 * comma-joined string. The companion object checks callsigns and turns pasted pairing text into a
 * code, an address list and a port.
 */
package com.obmedor.remote

import android.content.Context

class Prefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("obmedor", Context.MODE_PRIVATE)

    var code: String
        get() = p.getString("code", "") ?: ""
        set(v) = p.edit().putString("code", v).apply()

    /**
     * Stored as one comma-joined string; on read, entries are trimmed and blanks are dropped, so
     * an unset value yields an empty list.
     */
    var lan: List<String>
        get() = (p.getString("", "") ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        set(v) = p.edit().putString("", v.joinToString(",")).apply()

    var port: Int
        get() = p.getInt("port", 7889)
        set(v) = p.edit().putInt("port", v).apply()

    var myCall: String
        get() = p.getString("my_call", "") ?: ""
        set(v) = p.edit().putString("my_call", v).apply()

    // Last working frequency.
    var lastKhz: Double
        get() = p.getFloat("", 14074f).toDouble()
        set(v) = p.edit().putFloat("", v.toFloat()).apply()

    var lastMode: String
        get() = p.getString("last_mode", "") ?: ""
        set(v) = p.edit().putString("last_mode", v).apply()

    // Last chosen receiver.
    var lastRxUrl: String
        get() = p.getString("last_rx_url", "") ?: ""
        set(v) = p.edit().putString("last_rx_url", v).apply()
    var lastRxName: String
        get() = p.getString("last_rx_name", "") ?: ""
        set(v) = p.edit().putString("last_rx_name", v).apply()

    // Standalone rig fallback. Off by default.
    var standalone: Boolean
        get() = p.getBoolean("standalone", false)
        set(v) = p.edit().putBoolean("standalone", v).apply()

    // Sound toggle, on by default.
    var sound: Boolean
        get() = p.getBoolean("sound", true)
        set(v) = p.edit().putBoolean("sound", v).apply()

    /**
     * Wipes every stored key, so each property reverts to its getter default, such as port 7889
     * and sound on.
     */
    fun clear() = p.edit().clear().apply()

    companion object {
        private val CALL_RE = Regex("")
        fun validCall(raw: String): Boolean {
            val s = raw.trim().uppercase()
            // Input is trimmed and uppercased, so " k1abc " is checked as K1ABC; lengths outside 3
            // to 16 fail before the pattern is tried.
            if (s.length !in 3..16 || !CALL_RE.matches(s)) return false
            // A pattern match alone is not enough: Cty.entity must also return a non-empty result.
            return Cty.entity(s).isNotEmpty()
        }

        fun parsePairing(text: String): Triple<String, List<String>, Int>? {
            val s = text.trim()
            // Pairing link: a code followed by optional parameters.
            val deep = Regex("").find(s)
            if (deep != null) {
                val code = deep.groupValues[1].uppercase()
                var lan = emptyList<String>()
                var port = 7889
                deep.groupValues.getOrNull(2)?.split(*charArrayOf())?.forEach { part ->
                    val (k, v) = part.split(*charArrayOf(), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    // Unknown keys are ignored, and a port that is not a number falls back to
                    // 7889.
                    when (k) {
                        "" -> lan = v.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        "" -> port = v.toIntOrNull() ?: 7889
                    }
                }
                return Triple(code, lan, port)
            }
            // Otherwise a bare code; a dash goes after the fourth character if missing.
            val up = s.uppercase().replace(" ", "")
            if (Regex("").matches(up)) {
                // Once the pattern accepts it, ABCD1234 becomes ABCD-1234, while input that
                // already holds a dash is kept as is.
                val formatted = if ('-' in up) up else up.substring(0, 4) + "-" + up.substring(4)
                return Triple(formatted, emptyList(), 7889)
            }
            return null
        }
    }
}
