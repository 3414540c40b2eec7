/*
 * Gives Robolectric tests a user's view of an activity. It walks the window's view tree and,
 * through each Compose root in it, that root's unmerged semantics tree, so it can read texts,
 * scroll to and tap nodes, draw the screen and swipe. Trees are walked afresh on each call, and
 * every action ends by idling the main looper so that recomposition runs before the next read.
 */
package testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What a test reads off an activity's screen and does on it, as a user would. */
object Screen {
    /**
     * Runs the main looper's tasks that fall due within this many milliseconds and moves its clock
     * on; with 0 it runs only what is already due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun views(activity: Activity): List<View> {
        val all = mutableListOf<View>()
        // Walks depth-first, parent before children, starting from the decor view.
        fun walk(v: View) { all.add(v); if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(activity.window.decorView)
        return all
    }

    inline fun <reified T : View> view(activity: Activity): T = views(activity).filterIsInstance<T>().first()

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all.add(n); n.children.forEach(::walk) }
        // Unmerged trees keep each node's own properties, so a text is found on the node that
        // carries it rather than on a merged ancestor.
        views(activity).filterIsInstance<RootForTest>().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Every text on the screen. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap(::texts)

    /** What shows this text, after scrolling the list on the screen down until it shows. */
    fun find(activity: Activity, text: String): SemanticsNode {
        // Looks up to 20 times, with a scroll of 150 pixels after each look.
        repeat(20) {
            nodes(activity).firstOrNull { text in texts(it) }?.let { return it }
            // The first node with a vertical scroll range is the one scrolled; when no node
            // scrolls vertically, first throws NoSuchElementException.
            nodes(activity).first { SemanticsProperties.VerticalScrollAxisRange in it.config }
                .config[SemanticsActions.ScrollBy].action!!.invoke(0f, 150f)
            idle(500)
        }
        throw AssertionError("no \"$text\" on the screen, which shows ${texts(activity)}")
    }

    /** Taps what shows this text. */
    fun click(activity: Activity, text: String) {
        var node: SemanticsNode? = find(activity, text)
        // The node with the text is often not the clickable one, so this climbs to the nearest
        // ancestor that has OnClick.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle(500)
    }

    /** The screen as it is drawn (pixels only under @GraphicsMode(NATIVE)). */
    fun picture(activity: Activity): Bitmap {
        val root = activity.window.decorView
        // Needs a laid-out window, because createBitmap throws when the width or height is 0.
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    /** Swipes from right to left across the middle of the screen: the next page of a pager. */
    fun swipeLeft(activity: Activity) {
        val root = activity.window.decorView
        val y = root.height / 2f
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, dt: Long) = root.dispatchTouchEvent(
            MotionEvent.obtain(start, start + dt, action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, root.width * 0.9f, 0)
        // Sends ten moves from 90% to 10% of the width, 10 ms apart; on a 454-pixel-wide screen, x
        // goes 408.6, 372.3 and so on down to 45.4.
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, root.width * (0.9f - i * 0.08f), i * 10L)
        send(MotionEvent.ACTION_UP, root.width * 0.1f, 110)
        // Waits a full second so the pager's fling can settle on the next page.
        idle(1000)
    }
}
