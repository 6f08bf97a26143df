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
import com.obmedor.remote.stubs.HostStandIn
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock

/** Launches the app for a test and closes it afterwards, so that no main-thread work is left
 *  queued when Robolectric resets the looper (Compose's dispatcher would then stall). */
abstract class AppTest {
    @After
    fun closeApp() {
        Ui.launched.forEach { runCatching { it.pause().stop().destroy() } }
        Ui.launched.clear()
        repeat(3) { Ui.idle(); Thread.sleep(30) }
    }
}

/** Reads and drives the Compose screens of every window (activity, dialogs, menus) under Robolectric. */
object Ui {
    val launched = ArrayList<ActivityController<MainActivity>>()

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it; idle() }

    private fun windows(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val wmg = g.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (g.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<View>).toList()
    }

    /** The activity's window. */
    fun activityRoot(): View = windows().first()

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

    private fun find(s: String): Pair<ViewRootForTest, SemanticsNode> = nodes().let { all ->
        all.lastOrNull { text(it.second) == s } ?: all.lastOrNull { text(it.second).contains(s) }
    } ?: throw AssertionError("no \"$s\" in ${texts()}")

    /** Clicks the nearest clickable node holding the text, or beside it (a check box, a switch). */
    fun click(s: String) {
        var n: SemanticsNode? = find(s).second
        while (n != null && SemanticsActions.OnClick !in n.config)
            n = n.children.firstOrNull { SemanticsProperties.ToggleableState in it.config } ?: n.parent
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
    fun drag(s: String, dy: Float) {
        val (root, n) = nodes().first { text(it.second) == s }
        val view = root.view
        val c: Offset = n.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, c.x, c.y + dy * i / 10, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, c.x, c.y + dy, 0))
        idle()
    }

    /** Starts the app paired with [host] by its LAN address, and waits for the link. */
    fun launchPaired(host: HostStandIn): ActivityController<MainActivity> {
        App.instance.prefs.apply { code = "ABCD-1234"; lan = listOf(host.host); port = host.port }
        return launch().also { waitFor("the LAN link") { host.paired && App.instance.remote.link.value == Link.LAN } }
    }

    /** Starts the app as a returning listen-only user. */
    fun launchStandalone(call: String = "DL1ABC"): ActivityController<MainActivity> {
        App.instance.prefs.apply { standalone = true; myCall = call }
        return launch()
    }

    /** Runs the main looper for [ms], then lays out the Compose views (nothing draws them here). */
    fun idle(ms: Long = 50) {
        // Task by task with a cap: an open popup asks for a frame on every frame.
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        var n = 0
        while (n++ < 400) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (looper.isIdle && (next == 0L || next > end)) break
            looper.runOneTask()
        }
        if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        windows().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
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
