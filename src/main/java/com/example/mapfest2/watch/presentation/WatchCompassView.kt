/*
 * Draws a round compass face in one of several styles, with dots for the rallypoint and friends on
 * the rim, an optional direction arrow, and stacked text at the centre. Callers set the public
 * properties, and each setter redraws the view. onSizeChanged first computes the drawing
 * rectangles and then calls rebuildBitmaps, which scales the lazily decoded images to fit the
 * current size for the selected style. onDraw draws those scaled images, or drawn N/E/S/W labels
 * and a ring, and then calls drawOverlay for everything else.
 */
package com.example.mapfest2.watch.presentation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import androidx.core.graphics.withRotation

import com.example.mapfest2.watch.R

import app.watch.ui.CompassStyle
import app.watch.ui.Friend

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

open class WatchCompassView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Most setters invalidate only when the value really changes, so assigning the same value
     * again does not redraw. angle is a rotation in degrees about the centre, and it is only used
     * while hasFriendOrRallypoint is true.
     */
    var angle: Float = 0f; set(v) { if (field != v) { field = v; invalidate() } }
    /**
     * Subtracted from every bearing and used to counter-rotate the labels and the dial, so
     * directions are shown relative to where the user faces.
     */
    var userHeading: Float = 0f; set(v) { if (field != v) { field = v; invalidate() } }
    /**
     * When this is null, no rallypoint dot is drawn.
     */
    var rallypointBearing: Float? = null; set(v) { if (field != v) { field = v; invalidate() } }
    /**
     * Makes hasFriendOrRallypoint true, enlarges the rallypoint dot from 11 to 13 and turns the
     * arrow green.
     */
    var rallypointNav: Boolean = false; set(v) { if (field != v) { field = v; invalidate() } }
    var distanceText: String = ""; set(v) { if (field != v) { field = v; invalidate() } }
    var friendName: String = ""; set(v) { if (field != v) { field = v; invalidate() } }
    var timeText: String = ""; set(v) { if (field != v) { field = v; invalidate() } }
    /**
     * Unlike the other setters, this one invalidates on every assignment, even when the same list
     * is set again.
     */
    var friends: List<Friend> = emptyList(); set(v) { field = v; invalidate() }

    /**
     * Bitmaps are rebuilt before the redraw so that onDraw finds copies for the new style. Before
     * layout, rebuildBitmaps returns early, and onSizeChanged builds them later.
     */
    var compassStyle: CompassStyle = CompassStyle.CLASSIC; set(v) {
        if (field != v) { field = v; rebuildBitmaps(); invalidate() }
    }

    /**
     * These sources are decoded on first use, which happens only inside rebuildBitmaps for the
     * active style. They are nullable because decodeResource may return null.
     */
    private val rexBg: Bitmap? by lazy { BitmapFactory.decodeResource(resources, R.drawable.rex_background) }
    private val rexRose: Bitmap? by lazy { BitmapFactory.decodeResource(resources, R.drawable.rex_rose) }
    private val rexHead: Bitmap? by lazy { BitmapFactory.decodeResource(resources, R.drawable.rex_head) }
    private val gaiaPointer: Bitmap? by lazy { BitmapFactory.decodeResource(resources, R.drawable.gaia_pointer) }
    private val gaiaCd: Bitmap? by lazy { BitmapFactory.decodeResource(resources, R.drawable.gaia_cd) }
    private val gaiaHead: Bitmap? by lazy { BitmapFactory.decodeResource(resources, R.drawable.gaia_head) }

    /**
     * These hold the size-matched copies read by onDraw. A null copy simply skips that layer.
     */
    private var rexBgBitmap: Bitmap? = null
    private var rexRoseBitmap: Bitmap? = null
    private var rexHeadBitmap: Bitmap? = null
    private var gaiaPointerBitmap: Bitmap? = null
    private var gaiaCdBitmap: Bitmap? = null
    private var gaiaHeadBitmap: Bitmap? = null

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#00FFFF"); strokeWidth = 6f; style = Paint.Style.STROKE
    }
    private val rallyArrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF00C1"); strokeWidth = 10f
        style = Paint.Style.FILL_AND_STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val distancePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 34f; textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.CYAN; textSize = 24f; textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val friendPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.LTGRAY; textSize = 22f; textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT
    }
    private val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#AAAAAA"); textSize = 20f; textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT
    }
    private val friendDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    /**
     * The shadow gives the rallypoint dot a green glow.
     */
    private val rallyDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#39FF14"); style = Paint.Style.FILL
        setShadowLayer(12f, 0f, 0f, Color.GREEN)
    }
    /**
     * FILTER_BITMAP_FLAG smooths the images when drawBitmap scales them into the target
     * rectangles.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * These are filled in onSizeChanged and reused on every frame, so drawing allocates no
     * rectangles.
     */
    private val outerBounds = RectF()
    private val innerBounds = RectF()
    private val midBounds = RectF()
    private val arrowPath = Path()

    /**
     * Example for a 400x454 view: r = 200 - 35 = 165 and outerSize = 400. For LASER_REX, the
     * layers are (165 + 30) * 2 = 390 px and the head is 165 * 0.9 = 148 px. For SPACE_GAIA, the
     * pointer is 200 px and the dial is 400 px.
     */
    private fun rebuildBitmaps() {
        val w = width
        val h = height
        // Before layout, width or height is 0, so nothing is scaled.
        if (w <= 0 || h <= 0) return
        // Uses the same radius formula as onSizeChanged and onDraw. This leaves a 35 px margin for
        // the rim dots at r + 14.
        val r = min(w, h) / 2f - 35f
        val outerSize = ((r + 35f) * 2f).toInt()

        // Clear all bitmap cache
        rexBgBitmap?.takeIf { it !== rexBg }?.recycle(); rexBgBitmap = null
        rexRoseBitmap?.takeIf { it !== rexRose }?.recycle(); rexRoseBitmap = null
        rexHeadBitmap?.takeIf { it !== rexHead }?.recycle(); rexHeadBitmap = null
        gaiaPointerBitmap?.takeIf { it !== gaiaPointer }?.recycle(); gaiaPointerBitmap = null
        gaiaCdBitmap?.takeIf { it !== gaiaCd }?.recycle(); gaiaCdBitmap = null
        gaiaHeadBitmap?.takeIf { it !== gaiaHead }?.recycle(); gaiaHeadBitmap = null

        // Only the scaled copies are recycled above; the lazily decoded sources are kept for later
        // rebuilds (a source already at the target size is used as it is, so it is not recycled).
        // After a style change, the other styles' copies stay null.
        when (compassStyle) {
            CompassStyle.LASER_REX -> {
                val layerSize = ((r + 30f) * 2f).toInt()
                if (layerSize > 0) {
                    rexBg?.let { rexBgBitmap = Bitmap.createScaledBitmap(it, layerSize, layerSize, true) }
                    rexRose?.let { rexRoseBitmap = Bitmap.createScaledBitmap(it, layerSize, layerSize, true) }
                    // This size equals the diameter of innerBounds, where the head is drawn.
                    val headSize = (r * 0.45f * 2f).toInt()
                    if (headSize > 0) rexHead?.let { rexHeadBitmap = Bitmap.createScaledBitmap(it, headSize, headSize, true) }
                }
            }
            CompassStyle.SPACE_GAIA -> {
                // Half of outerSize equals the diameter of midBounds (radius outerR * 0.5), where
                // the pointer is drawn.
                val pointerSize = (outerSize * 0.5f).toInt()
                if (pointerSize > 0) gaiaPointer?.let {
                    gaiaPointerBitmap = Bitmap.createScaledBitmap(it, pointerSize, pointerSize, true)
                }
                if (outerSize > 0) gaiaCd?.let {
                    gaiaCdBitmap = Bitmap.createScaledBitmap(it, outerSize, outerSize, true)
                }
                val headSize = (r * 0.45f * 2f).toInt()
                if (headSize > 0) gaiaHead?.let {
                    gaiaHeadBitmap = Bitmap.createScaledBitmap(it, headSize, headSize, true)
                }
            }
            // These styles draw everything with paths and text, so all cached copies stay null.
            CompassStyle.CLASSIC, CompassStyle.SHOW_DEBUG, CompassStyle.DARK -> {} // drawing only
        }
    }

    /**
     * outerR works out to half the shorter side, so outerBounds touches the nearest edges. For a
     * 400x400 view: centre (200, 200), r = 165, outerR = 200, midR = 100, innerR = 74.25.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val ox = w / 2f; val oy = h / 2f
        val r = min(w, h) / 2f - 35f
        val outerR = r + 35f
        val midR = outerR * 0.5f
        val innerR = r * 0.45f
        outerBounds.set(ox - outerR, oy - outerR, ox + outerR, oy + outerR)
        midBounds.set(ox - midR, oy - midR, ox + midR, oy + midR)
        innerBounds.set(ox - innerR, oy - innerR, ox + innerR, oy + innerR)
        // This runs after the rectangles are set, so the bitmap sizes match the new view size.
        rebuildBitmaps()
    }

    override fun onDraw(canvas: Canvas) {
        val ox = width / 2f; val oy = height / 2f
        val r = min(width, height) / 2f - 35f

        when (compassStyle) {
            CompassStyle.LASER_REX -> {
                rexBgBitmap?.let { canvas.drawBitmap(it, null, outerBounds, bitmapPaint) }
                // Without a friend or a navigated rallypoint, the rose stays unrotated at 0
                // degrees.
                val layerAngle = if (hasFriendOrRallypoint()) angle else 0f
                canvas.withRotation(layerAngle, ox, oy) {
                    rexRoseBitmap?.let { canvas.drawBitmap(it, null, outerBounds, bitmapPaint) }
                }
                rexHeadBitmap?.let { canvas.drawBitmap(it, null, innerBounds, bitmapPaint) }
                drawOverlay(canvas, ox, oy, r)
            }
            CompassStyle.SPACE_GAIA -> {
                val pointerAngle = if (hasFriendOrRallypoint()) angle else 0f
                canvas.withRotation(pointerAngle, ox, oy) {
                    gaiaPointerBitmap?.let { canvas.drawBitmap(it, null, midBounds, bitmapPaint) }
                }
                // Rotating by -userHeading keeps the dial fixed to the world directions. Drawing
                // the pointer first puts the dial image on top of it.
                canvas.withRotation(-userHeading, ox, oy) {
                    gaiaCdBitmap?.let { canvas.drawBitmap(it, null, outerBounds, bitmapPaint) }
                }
                gaiaHeadBitmap?.let { canvas.drawBitmap(it, null, innerBounds, bitmapPaint) }
                drawOverlay(canvas, ox, oy, r)
            }
            CompassStyle.CLASSIC, CompassStyle.SHOW_DEBUG, CompassStyle.DARK -> {
                // In the same way, a heading of 90 turns the labels so that E is at the top. The
                // labels sit 20 px inside the ring.
                canvas.withRotation(-userHeading, ox, oy) {
                    drawLabel(canvas, "N", ox, oy, r - 20f, 0f)
                    drawLabel(canvas, "E", ox, oy, r - 20f, 90f)
                    drawLabel(canvas, "S", ox, oy, r - 20f, 180f)
                    drawLabel(canvas, "W", ox, oy, r - 20f, 270f)
                }
                canvas.drawCircle(ox, oy, r, ringPaint)
                drawOverlay(canvas, ox, oy, r)
            }

        }
    }

    /**
     * deg is measured clockwise from the top. Subtracting 90 is needed because angle 0 on the
     * canvas points right and y grows downward. For example, deg 90 gives rad 0, which places the
     * text at (ox + r, oy). The +8 lowers the text baseline so the glyph sits roughly centred on
     * that point.
     */
    private fun drawLabel(canvas: Canvas, text: String, ox: Float, oy: Float, r: Float, deg: Float) {
        val rad = Math.toRadians((deg - 90).toDouble())
        canvas.drawText(text, ox + r * cos(rad).toFloat(),
            oy + r * sin(rad).toFloat() + 8f, labelPaint)
    }

    private fun drawOverlay(canvas: Canvas, ox: Float, oy: Float, r: Float) {
        rallypointBearing?.let { rpBearing ->
            val rad = Math.toRadians((rpBearing - userHeading - 90).toDouble())
            // The dots sit outside the ring at r but inside the 35 px margin.
            val dotR = r + 14f
            canvas.drawCircle(ox + dotR * cos(rad).toFloat(),
                oy + dotR * sin(rad).toFloat(), if (rallypointNav) 13f else 11f, rallyDotPaint)
        }

        friends.forEach { friend ->
            val rad = Math.toRadians((friend.bearing - userHeading - 90).toDouble())
            val dotR = r + 14f
            val cx = ox + dotR * cos(rad).toFloat()
            val cy = oy + dotR * sin(rad).toFloat()
            // The paint is shared by all friends, so the colour and glow are set again for each
            // dot.
            friendDotPaint.color = friend.color
            friendDotPaint.setShadowLayer(10f, 0f, 0f, friend.color)
            canvas.drawCircle(cx, cy, 9f, friendDotPaint)
        }
        // Leaves the shared paint without a shadow once the loop is done.
        friendDotPaint.clearShadowLayer()

        // Only the drawn styles draw an arrow; the bitmap styles show direction by rotating their rose or
        // pointer layer.
        if (hasFriendOrRallypoint() && compassStyle != CompassStyle.LASER_REX && compassStyle != CompassStyle.SPACE_GAIA) {
            // The arrow is built pointing straight up and then rotated by angle. It is a 24 px
            // wide, 35 px tall triangle whose tip touches the ring, with a shaft running from 35
            // to 70 px below the tip.
            canvas.withRotation(angle, ox, oy) {
                // The paint colour persists across frames, so it is set on every draw.
                rallyArrowPaint.color = if (rallypointNav) Color.parseColor("#39FF14") else Color.parseColor("#FF00C1")
                arrowPath.reset()
                val tipY = oy - r
                arrowPath.moveTo(ox, tipY)
                arrowPath.lineTo(ox - 12f, tipY + 35f)
                arrowPath.lineTo(ox + 12f, tipY + 35f)
                arrowPath.close()
                canvas.drawPath(arrowPath, rallyArrowPaint)
                canvas.drawLine(ox, tipY + 35f, ox, tipY + 70f, rallyArrowPaint)
            }
        }

        // The text is stacked at 25, 55 and 85 px below the centre. The distance line is always
        // drawn, while the other two are drawn only when not empty.
        canvas.drawText(distanceText, ox, oy + 25f, distancePaint)
        if (friendName.isNotEmpty()) canvas.drawText(friendName, ox, oy + 55f, friendPaint)
        if (timeText.isNotEmpty()) canvas.drawText(timeText, ox, oy + 85f, timePaint)
    }

    /**
     * A rallypointBearing on its own does not count here. Only a friend name or rallypointNav
     * enables the arrow and the rotated layers.
     */
    private fun hasFriendOrRallypoint() = friendName.isNotEmpty() || rallypointNav
}
