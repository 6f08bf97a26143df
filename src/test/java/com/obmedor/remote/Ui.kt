package com.obmedor.remote

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Reads and drives the Compose screens of every window (activity, dialogs, menus) under Robolectric. */
object Ui {
    private fun windows(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val wmg = g.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (g.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<View>).toList()
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> = windows().flatMap { composeRoots(it) }.flatMap { r ->
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        walk(r.semanticsOwner.unmergedRootSemanticsNode).map { r to it }
    }

    private fun text(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)) +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { AnnotatedString(it) })
        .joinToString(" ") { it.text }

    /** Every text the screens show, in tree order. */
    fun texts(): List<String> = nodes().map { text(it.second) }.filter { it.isNotEmpty() }

    fun shows(s: String) = texts().any { it.contains(s) }

    private fun find(s: String): Pair<ViewRootForTest, SemanticsNode> =
        nodes().lastOrNull { text(it.second).contains(s) } ?: throw AssertionError("no \"$s\" in ${texts()}")

    /** Clicks the nearest clickable node holding the text. */
    fun click(s: String) {
        var n: SemanticsNode? = find(s).second
        while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
        (n ?: throw AssertionError("\"$s\" is not clickable")).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types into the text field that holds or shows [hint] (its placeholder or its text). */
    fun type(hint: String, value: String) {
        val all = nodes().map { it.second }
        var n: SemanticsNode? = find(hint).second
        while (n != null && SemanticsActions.SetText !in n.config) n = n.parent
        val field = n ?: all.first { SemanticsActions.SetText in it.config && it.children.any { c -> text(c).contains(hint) } }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Presses the node holding the text; the returned function releases it. */
    fun press(s: String): () -> Unit {
        val (root, n) = find(s)
        val view = root.view
        val c = n.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        idle()
        return { view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0)); idle() }
    }

    /** Drags the node holding the text vertically by [dy] pixels in small steps. */
    fun drag(s: String, dy: Float, at: Int = 0) {
        val (root, n) = nodes().filter { text(it.second) == s }[at]
        val view = root.view
        val c: Offset = n.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, c.x, c.y + dy * i / 10, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, c.x, c.y + dy, 0))
        idle()
    }

    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Lets the main looper and the background threads run until [cond] holds (10 s at most). */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts()}")
            idle(); Thread.sleep(20)
        }
        idle()
    }
}
