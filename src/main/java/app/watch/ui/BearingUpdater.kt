/*
 * Each run adds one to a frame counter that composables read to be redrawn, but only while
 * navigating and before the activity is destroyed.
 */
package app.watch.ui

import android.app.Activity
import androidx.compose.runtime.mutableIntStateOf

/**
 * A frame of MainActivity's refresh loop. While navigating it counts a frame, on which
 * CompassContent turns the compass a step towards the target and redraws the debug carousel.
 */
class BearingUpdater(val navigating: Boolean, val activity: Activity) : Runnable {
    override fun run() {
        if (navigating && !activity.isDestroyed) frames.intValue++
    }

    companion object {
        /**
         * It lives in the companion, so every BearingUpdater and every reader share one counter.
         */
        val frames = mutableIntStateOf(0)
    }
}
