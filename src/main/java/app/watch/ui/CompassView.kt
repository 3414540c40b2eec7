/*
 * Extends WatchCompassView with a rim arc for scan progress, a Loading label and a stack of friend
 * names, all drawn after the parent's own drawing. Callers push state through the setters. The
 * progress, loading and friend setters call invalidate, while setDirection and setTargetAngle only
 * assign the parent's properties.
 */
package app.watch.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.example.mapfest2.watch.presentation.WatchCompassView

/**
 * WatchAppContent's compass: WatchCompassView's drawing, fed through setters, with the scan
 * progress as an arc on the rim, a loading word and the friends' names over it.
 */
class CompassView(context: Context) : WatchCompassView(context) {
    /**
     * These can be read from outside but change only through the setters below.
     */
    var progress = 0f; private set
    var loading = false; private set
    var friendNames: List<String> = emptyList(); private set

    /**
     * One paint serves both the stroked arc and the filled text, and onDraw switches its style
     * before each.
     */
    private val extraPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.CYAN; textSize = 22f; textAlign = Paint.Align.CENTER; strokeWidth = 6f
    }

    fun setDarkTheme(dark: Boolean) = setBackgroundColor(if (dark) Color.BLACK else Color.DKGRAY)

    fun setScanProgress(progress: Float) { this.progress = progress; invalidate() }

    fun setIsLoading(loading: Boolean) { this.loading = loading; invalidate() }

    /** A named target that is not a friend is a rallypoint. */
    fun setDirection(angle: Float, distance: String, name: String, time: String, isFriend: Boolean) {
        this.angle = angle
        distanceText = distance
        friendName = name
        timeText = time
        rallypointNav = name.isNotEmpty() && !isFriend
    }

    @JvmName("setFriendList") // the friends property of WatchCompassView has the plain name
    fun setFriends(friends: List<Triple<String, String?, String>>) {
        // Only the first element of each triple, the name, is kept.
        friendNames = friends.map { it.first }
        invalidate()
    }

    fun setTargetAngle(angle: Float?) { rallypointBearing = angle }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ox = width / 2f; val oy = height / 2f
        extraPaint.style = Paint.Style.STROKE
        // The arc is inset 3 px, half of the 6 px stroke, so it stays inside the view. It starts
        // at the top and sweeps clockwise, so progress 0.25 draws 90 degrees. Zero or negative
        // progress draws nothing.
        if (progress > 0f) canvas.drawArc(3f, 3f, width - 3f, height - 3f, -90f, 360f * progress, false, extraPaint)
        extraPaint.style = Paint.Style.FILL
        if (loading) canvas.drawText("Loading", ox, oy - 40f, extraPaint)
        // Names stack upwards from 70 px above the centre, 24 px apart, so the second sits 94 px
        // above it.
        friendNames.forEachIndexed { i, name -> canvas.drawText(name, ox, oy - 70f - i * 24f, extraPaint) }
    }
}
