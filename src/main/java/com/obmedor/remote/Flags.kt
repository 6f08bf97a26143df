package com.obmedor.remote

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import org.json.JSONObject

/** Offline national-flag lookup for a DXCC entity, using the flag images in
 *  assets/flags/<iso>.png and an entity→iso mapping table
 *  (assets/entity_iso.json).
 */
object Flags {
    private var map: Map<String, String>? = null
    private val cache = HashMap<String, ImageBitmap?>()

    fun load(ctx: Context) {
        if (map != null) return
        map = runCatching {
            val json = ctx.assets.open("entity_iso.json").bufferedReader().use { it.readText() }
            val o = JSONObject(json)
            o.keys().asSequence().associate { it to o.getString(it) }
        }.getOrDefault(emptyMap())
    }

    /** DXCC entity name → lowercase iso2 code, or "" if unknown. */
    fun iso(entity: String): String {
        val m = map ?: return ""
        if (entity.isBlank()) return ""
        // exact first (common path)
        m[entity]?.let { return it.lowercase() }
        // contained match in either direction; the closest length wins
        val q = entity.trim().lowercase()
        val hit = m.entries.filter { (k, _) ->
            val kk = k.lowercase()
            kk.contains(q) || q.contains(kk)
        }.minByOrNull { (k, _) -> abs(k.length - q.length) }
         ?: return ""
        return hit.value.lowercase()
    }

    fun bitmap(ctx: Context, iso: String): ImageBitmap? {
        if (iso.isEmpty()) return null
        synchronized(cache) {
            if (cache.containsKey(iso)) return cache[iso]
            val bm = runCatching {
                ctx.assets.open("flags/$iso.png").use { BitmapFactory.decodeStream(it) }
            }.getOrNull()?.asImageBitmap()
            cache[iso] = bm
            return bm
        }
    }
}

/** Small 4:3 flag chip for a DXCC entity name, drawn from the offline flag set.
 *  Renders an empty space of the same size if the entity has no flag. */
@Composable
fun Flag(entity: String, width: Dp, modifier: Modifier = Modifier) {
    val ctx = App.instance
    val bm = remember(entity) { Flags.bitmap(ctx, Flags.iso(entity)) }
    if (bm != null) {
        Image(
            bitmap = bm,
            contentDescription = entity,
            modifier = modifier
                .width(width)
                .height(width * 3 / 4)
                .clip(RoundedCornerShape(2.dp)),
            contentScale = ContentScale.FillBounds,
        )
    } else {
        Spacer(modifier.width(width).height(width * 3 / 4))
    }
}
