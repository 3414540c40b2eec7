/*
 * Runs MainActivity under Robolectric on a round watch configuration. It feeds the activity
 * through Phone's data items, messages and nodes and through a saved style preference, then reads
 * the compass view or the screen texts. The tests cover style loading and drawing, sensor
 * smoothing, compass and TOC sync, the debug carousel, restarting on a new style, how long the
 * refresh loop lives, and NFC session joins. Every change is followed by an idle, so the UI has
 * caught up before each assertion.
 */
package com.example.mapfest2.watch.presentation

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import app.watch.ui.BearingUpdater
import app.watch.ui.CompassStyle
import app.watch.ui.Friend
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.DataMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import stubs.Phone
import testing.Screen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Otherwise data items from one test would still be there when the next activity launches.
     */
    @Before
    fun clearPhone() = Phone.clear()

    /**
     * The style is written with commit(), so it is stored before the activity is built and reads
     * it; passing no style leaves whatever the preferences already hold.
     */
    private fun launch(style: String? = null, intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        style?.let { app.getSharedPreferences("WatchPrefs", Context.MODE_PRIVATE).edit().putString("compassStyle", it).commit() }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { Screen.idle(500) }
    }

    private fun put(path: String, fill: DataMap.() -> Unit) {
        Phone.put(PutDataMapRequest.create(path).apply { dataMap.fill() })
        Screen.idle(500)
    }

    /**
     * There are three bearings but only two colours, so the third friend is expected to be
     * dropped; rp_bearing is left out when it is null.
     */
    private fun compassData(navigating: Boolean = false, rallypointBearing: Float? = 300f) = put("/compass_data") {
        putFloat("bearing", 120f); putString("distance_text", "250 m"); putString("name", "Ann")
        putBoolean("navigating", navigating); putBoolean("is_rallypoint", true)
        putFloatArray("friend_bearings", floatArrayOf(90f, 200f, 10f)); putLongArray("friend_colors", longArrayOf(0xFFFF0000, 0xFF00FF00))
        rallypointBearing?.let { putFloat("rp_bearing", it) }
    }

    /**
     * Each argument is one pipe-separated line of toc_data.
     */
    private fun toc(vararg lines: String) = put("/toc_sync") { putStringArray("toc_data", arrayOf(*lines)) }

    @Test
    fun theSavedStyleIsReadAtLaunchAndABadOneFallsBackToClassic() {
        assertEquals(CompassStyle.LASER_REX, Screen.view<WatchCompassView>(launch("LASER_REX").get()).compassStyle)
        assertEquals(CompassStyle.CLASSIC, Screen.view<WatchCompassView>(launch("NO_SUCH_STYLE").get()).compassStyle)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eachStyleIsDrawnItsWayAndTheDrawnOnesPointAnArrow() {
        val arrow = 0xFFFF00C1.toInt()
        val marks = mapOf(CompassStyle.CLASSIC to 0xFF00FFFF, CompassStyle.LASER_REX to 0xFF3C0000,
            CompassStyle.SPACE_GAIA to 0xFF963CDC, CompassStyle.DARK to 0xFF00FFFF)
        for ((style, mark) in marks) {
            val activity = launch(style.name).get()
            put("/compass_data") { putFloat("bearing", 45f); putString("name", "Ann") }
            val screen = Screen.picture(activity)
            // This collects every distinct pixel colour on the screen, as a set.
            val colours = IntArray(screen.width * screen.height).also { screen.getPixels(it, 0, screen.width, 0, 0, screen.width, screen.height) }.toSet()
            assertTrue(style.name, mark.toInt() in colours)
            // The arrow colour must appear for every style except LASER_REX and SPACE_GAIA, and
            // must be absent for those two.
            assertEquals(style.name, style != CompassStyle.LASER_REX && style != CompassStyle.SPACE_GAIA, arrow in colours)
        }
        // At 128 px the 64 px pointer needs no scaling; switching away and back must still draw it.
        val view = WatchCompassView(app).apply { layout(0, 0, 128, 128) }
        // The style switches away from SPACE_GAIA and back before drawing, and the draw must
        // complete without throwing.
        listOf(CompassStyle.SPACE_GAIA, CompassStyle.CLASSIC, CompassStyle.SPACE_GAIA).forEach { view.compassStyle = it }
        view.draw(Canvas(Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun accelerometerAndMagnetometerTurnTheSmoothedHeading() {
        val activity = launch().get()
        fun sense(type: Int, vararg values: Float) = activity.onSensorChanged(
            SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build())
        // Gravity points straight along z.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        sense(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f) // east: the first reading is taken as it is
        Screen.idle(100)
        val compass = Screen.view<WatchCompassView>(activity)
        assertEquals(90f, compass.userHeading, 0.01f)
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f) // north: the heading moves a step towards it
        Screen.idle(100)
        // A single reading moves the heading from 90 towards 0 by 10.01 degrees, not all the way.
        assertEquals(79.99f, compass.userHeading, 0.01f)
    }

    @Test
    fun aCompassDataChangeIsDrawn() {
        val activity = launch().get()
        compassData()
        val compass = Screen.view<WatchCompassView>(activity)
        // navigating is false, so the arrow goes straight to bearing minus heading, 120 - 0.
        assertEquals(120f, compass.angle)
        assertEquals(listOf("250 m", "Ann"), listOf(compass.distanceText, compass.friendName))
        // A bearing without a colour is left out.
        assertEquals(listOf(Friend(90f, 0xFFFF0000.toInt()), Friend(200f, 0xFF00FF00.toInt())), compass.friends)
        assertEquals(300f, compass.rallypointBearing)
        // is_rallypoint true reaches the view as rallypointNav.
        assertTrue(compass.rallypointNav)
        compassData(rallypointBearing = null)
        // A later item without rp_bearing clears the bearing.
        assertNull(compass.rallypointBearing)
    }

    @Test
    fun tocSyncGivesFoldersAndPointsAndSkipsShortLines() {
        toc("FOLDER|0|1|Camp") // already on the phone at launch
        val controller = launch()
        val activity = controller.get()
        Screen.swipeLeft(activity)
        Screen.find(activity, "Camp")
        // A sync made while paused must still show once the activity resumes.
        controller.pause()
        toc("FOLDER|0|1|Camp", "POINT|0|1.1|Tent|52.1|4.3", "POINT|0|1.2|Short", "AREA|0") // synced while paused
        controller.resume()
        Screen.idle(500)
        // POINT shows as Tent's subtitle, and TOC as the button text.
        listOf("Camp", "Tent", "POINT", "TOC").forEach { Screen.find(activity, it) }
        // The four-field POINT line and the two-field AREA line are dropped, while the four-field
        // FOLDER line is kept; Tent's line has six fields.
        assertTrue(Screen.texts(activity).none { it == "Short" || it == "AREA" })
    }

    @Test
    fun showDebugShowsTheCarouselBesideTheChosenItemsFolder() {
        val activity = launch("SHOW_DEBUG").get()
        compassData()
        toc("FOLDER|0|1|Camp", "FOLDER|0|2|Lake", "POINT|0|1.1|Tent|52.1|4.3")
        fun shows(text: String) = Screen.texts(activity).any { text in it }
        // Before a pick, the left side lists Camp, the rallypoint bearing prints as 300.0, and
        // Lake is absent.
        assertTrue(shows("Camp") && shows("RP 300.0") && !shows("Lake"))
        Screen.swipeLeft(activity)
        // Choosing Tent, id 1.1 in folder 1, brings Lake onto the right side.
        Screen.click(activity, "Tent")
        assertTrue(shows("Lake"))
    }

    @Test
    fun aPickedStyleIsSavedAndTheAppRestarts() {
        val activity = launch().get()
        // Two swipes reach the settings page.
        Screen.swipeLeft(activity)
        Screen.swipeLeft(activity)
        Screen.click(activity, "SPACE GAIA")
        assertEquals("SPACE_GAIA", app.getSharedPreferences("WatchPrefs", Context.MODE_PRIVATE).getString("compassStyle", null))
        // The restart shows up as MainActivity being started again.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(CompassStyle.SPACE_GAIA, Screen.view<WatchCompassView>(launch().get()).compassStyle)
    }

    @Test
    fun startCompassAndOpenAppMessagesBringTheAppToTheFront() {
        val activity = launch().get()
        for (path in listOf("/start_compass", "/open_app")) {
            Phone.send(path)
            // nextStartedActivity takes the intent off the queue, so each check sees only its own
            // start.
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
        Phone.send("/something_else")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theRefreshLoopRunsWhileNavigatingAndStopsOnDestroy() {
        val controller = launch()
        compassData(navigating = true)
        // This is the counter value before the loop has had time to run.
        val frames = BearingUpdater.frames.intValue
        Screen.idle(320)
        assertTrue(BearingUpdater.frames.intValue > frames)
        // After destroy, BearingUpdater's isDestroyed check keeps the counter still, even if runs
        // are still posted.
        controller.pause().stop().destroy()
        val stopped = BearingUpdater.frames.intValue
        Screen.idle(320)
        assertEquals(stopped, BearingUpdater.frames.intValue)
    }

    @Test
    fun compassDataAlreadyOnThePhoneShowsAtLaunch() {
        // The data is published before launch, so the activity must pick up existing items when it
        // starts.
        compassData()
        val compass = Screen.view<WatchCompassView>(launch().get())
        assertEquals(listOf("250 m", "Ann"), listOf(compass.distanceText, compass.friendName))
    }

    @Test
    fun anNfcTagWithASixLetterCodeJoinsTheSessionOnEveryNode() {
        // A second node is added, so the join message must reach every node, not only the phone.
        Phone.nodes.add("tablet")
        // Builds an NDEF discovery intent whose single text/plain record carries the code.
        fun tag(code: String) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(app, MainActivity::class.java)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createMime("text/plain", code.toByteArray()))))
        launch(intent = tag("ABC123"))
        // One join_session_ message goes to each node, in node order.
        assertEquals(listOf("phone" to "join_session_ABC123", "tablet" to "join_session_ABC123"), Phone.received)
        Phone.received.clear()
        launch(intent = tag("ABC12"))
        // A five-character code sends nothing.
        assertEquals(emptyList<Pair<String, String>>(), Phone.received)
    }
}
