/*
 * Drives a watch compass screen whose heading comes from the accelerometer and magnetometer, and
 * whose target data comes from the phone over the Wearable Data Layer. Sensor readings are
 * smoothed into azimuthState, while "/compass_data" and "/toc_sync" items are parsed into Compose
 * state that CompassContent reads. A main-thread handler loop repeatedly hands a BearingUpdater to
 * runOnUiThread while navigating. Listeners follow the lifecycle: the message listener lives from
 * onCreate to onDestroy, and the data and sensor listeners from onResume to onPause. An NFC launch
 * can send a six-character session code to every connected node.
 */
package com.example.mapfest2.watch.presentation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import app.watch.ui.BearingUpdater
import app.watch.ui.CompassContent
import app.watch.ui.CompassStyle
import app.watch.ui.Friend
import app.watch.ui.FolderItem
import app.watch.ui.ListItem
import app.watch.ui.NamedListItem
import com.google.android.gms.wearable.Wearable

class MainActivity : ComponentActivity(), SensorEventListener,
    com.google.android.gms.wearable.MessageClient.OnMessageReceivedListener,
    com.google.android.gms.wearable.DataClient.OnDataChangedListener {

    private lateinit var sensorManager: SensorManager
    /**
     * Latest raw accelerometer and magnetometer vectors; both must be non-null before a heading
     * can be computed.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    // UI States
    private val azimuthState = mutableStateOf(0f)
    private val bearingState = mutableStateOf(0f)
    private val distanceTextState = mutableStateOf("---")
    private val nameState = mutableStateOf("")
    private val navigatingState = mutableStateOf(false)
    private val rallypointState = mutableStateOf(false)
    /**
     * Null means the last "/compass_data" item had no "rp_bearing" key, which is different from a
     * bearing of 0.
     */
    private val rallypointBearingState = mutableStateOf<Float?>(null)
    private val friendBearingsState = mutableStateOf<List<Friend>>(emptyList())

    // Custom TOC UI State
    private val tocItemsState = mutableStateOf<List<ListItem>>(emptyList())

    private val searchingState = mutableStateOf(false)
    private val statusTextState = mutableStateOf("")

    // Settings
    private lateinit var prefs: SharedPreferences
    /**
     * Running sin/cos components of the heading; the pair (0, 0) means no heading has been
     * computed yet.
     */
    private var smoothedAzimuthX = 0f
    private var smoothedAzimuthY = 0f
    private val smoothingFactor = 0.15f // Lower = smoother (but slightly more lag)

    // Style State
    private val currentStyleState = mutableStateOf(CompassStyle.CLASSIC)

    /**
     * Bound to the main looper, so uiRefresher and its UI work always run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val uiRefresher = object : Runnable {
        override fun run() {
            // Trigger a re-draw of the BearingUpdater
            if (navigatingState.value) {
                // Because this already runs on the main thread, runOnUiThread executes the updater
                // immediately rather than queueing it.
                runOnUiThread(BearingUpdater(navigatingState.value, this@MainActivity))
            }
            // Reposts itself every 32 ms (about 31 times a second), even while the activity is
            // paused, until onDestroy removes it.
            handler.postDelayed(this, 32) // Run at ~30fps
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate for the splash library to
        // take effect.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        // Initialize Preferences
        prefs = getSharedPreferences("WatchPrefs", Context.MODE_PRIVATE)
        // Load Saved Style
        val savedStyleName = prefs.getString("compassStyle", CompassStyle.CLASSIC.name)
        // valueOf throws for a stored name that matches no CompassStyle constant, so such a value
        // falls back to CLASSIC rather than crashing.
        currentStyleState.value = try { CompassStyle.valueOf(savedStyleName ?: CompassStyle.CLASSIC.name) } catch (e: Exception) { CompassStyle.CLASSIC }

        setContent {
            CompassContent(
                    azimuth = azimuthState.value,
                    bearing = bearingState.value,
                    distanceText = distanceTextState.value,
                    name = nameState.value,
                    navigating = navigatingState.value,
                    rallypoint = rallypointState.value,
                    friendBearings = friendBearingsState.value,
                    debugMode = (currentStyleState.value == CompassStyle.SHOW_DEBUG),
                    getDebugInfo = {
                        // --- CALCULATE LIVE SLIDERS FOR THE OVERLAY ---
                        val now = android.os.SystemClock.elapsedRealtime()
                        val leftLabels = mutableListOf<FolderItem>()
                        for (i in 0..2) {
                            // The phase cycles every 2000 ms, with the three labels offset by 666
                            // ms. For example, now=1500 and i=1 give (2166 % 2000)/2000 = 0.083.
                            val slide = ((now + (i * 666)) % 2000L) / 2000f
                            // toInt truncates toward zero, so values in (-1, 1) become 0. The
                            // index is -1 only when the phase is exactly 0; in the example, 0.166
                            // - 1 = -0.834 becomes 0.
                            val index = ((slide * 2.0f) - 1.0f).toInt()
                            val idx =
                                    if (index < 0)
                                            // A negative index counts back from the end, so -1
                                            // selects the last TOC entry.
                                            tocItemsState.value.size + index
                                    else index
                            if (idx >= 0 && idx < tocItemsState.value.size) {
                                val folder = tocItemsState.value[idx]
                                if (folder is FolderItem) leftLabels.add(folder)
                            }
                        }
                        var activeFolderIdx = -1
                        val activeItem =
                                tocItemsState.value.find { item ->
                                    item is NamedListItem && item.state != "NONE"
                                } as NamedListItem?
                        if (activeItem != null) {
                            // Uses the first named item whose state is not "NONE", shifted by one.
                            // For example, parentFolderIdx 2 centres the right carousel on entry
                            // 3, and only FolderItem entries are kept.
                            activeFolderIdx =
                                    activeItem.parentFolderIdx + 1
                        }
                        val rightLabels = mutableListOf<FolderItem>()
                        if (activeFolderIdx != -1) {
                            for (i in 0..2) {
                                val slide =
                                        ((now + (i * 666)) % 2000L) /
                                                2000f
                                val index =
                                        ((slide * 2.0f) - 1.0f).toInt()
                                val idx = activeFolderIdx + index
                                if (idx in 0 until
                                                tocItemsState.value.size
                                ) {
                                    val folder =
                                            tocItemsState.value[idx]
                                    if (folder is FolderItem)
                                            rightLabels.add(folder)
                                }
                            }
                        }

                        CarouselDebugInfo(
                                leftSlides = leftLabels,
                                rallyBearing = rallypointBearingState.value,
                                rightSlides = rightLabels
                        )
                    },
                    rallypointBearing = rallypointBearingState.value,
                    tocItems = tocItemsState.value,
                    searching = searchingState.value,
                    statusText = statusTextState.value,
                    smoothingFactor = smoothingFactor,
                    style = currentStyleState.value,
                    onRestartApp = {
                        val context = this@MainActivity
                        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(intent)
                    }
            )
        }

        // Start UI Animation Loop
        handler.post(uiRefresher)

        // Listen for messages (compass trigger)
        com.google.android.gms.wearable.Wearable.getMessageClient(this).addListener(this)
        // Fetch existing data on creation to bootstrap state
        com.google.android.gms.wearable.Wearable.getDataClient(this).dataItems.addOnSuccessListener { dataBuffer ->
            for (dataItem in dataBuffer) {
                // Only compass data is loaded at creation; TOC data waits for the fetch in
                // onResume or for a later change event.
                if (dataItem.uri.path == "/compass_data") {
                    val map = com.google.android.gms.wearable.DataMapItem.fromDataItem(dataItem).dataMap
                    updateCompassData(map)
                }
            }
            // The buffer must be released after iterating, or the data items it holds are not
            // freed.
            dataBuffer.release()
        }

        // Handle NFC Intent on Cold Launch
        intent?.let {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED == it.action) {
                // From API 33 on, the typed overload is used, and older releases fall back to the
                // untyped call.
                val rawMsgs = if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                }

                if (rawMsgs != null && rawMsgs.isNotEmpty()) {
                    val msg = rawMsgs[0] as? NdefMessage
                    // Only the first record of the first message is read, and the whole payload is
                    // decoded as UTF-8.
                    val record = msg?.records?.get(0)
                    val payload = record?.payload
                    val sessionCode = payload?.let { bytes -> String(bytes, Charsets.UTF_8) }
                    
                    // The code must be exactly six characters, and it travels in the message path.
                    // For example, "ABC123" is sent as "join_session_ABC123" with a null payload.
                    if (sessionCode != null && sessionCode.length == 6) {
                        val joinPath = "join_session_$sessionCode"
                        // The join message goes to every connected node, not just one.
                        com.google.android.gms.wearable.Wearable.getNodeClient(this).connectedNodes.addOnSuccessListener { nodes ->
                            for (node in nodes) {
                                com.google.android.gms.wearable.Wearable.getMessageClient(this).sendMessage(node.id, joinPath, null)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This works only between onCreate and onDestroy, while the activity's message listener is
     * registered.
     */
    override fun onMessageReceived(messageEvent: com.google.android.gms.wearable.MessageEvent) {
        // Listen for calls to launch the app
        if (messageEvent.path == "/start_compass" || messageEvent.path == "/open_app") {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }
    }

    override fun onDataChanged(dataEvents: com.google.android.gms.wearable.DataEventBuffer) {
        for (event in dataEvents) {
            val path = event.dataItem.uri.path
            // Deleted items are ignored, so the screen keeps its last values when the phone
            // removes an item.
            if (event.type == com.google.android.gms.wearable.DataEvent.TYPE_CHANGED) {
                if (path == "/compass_data") {
                    val map = com.google.android.gms.wearable.DataMapItem.fromDataItem(event.dataItem).dataMap
                    updateCompassData(map)
                } else if (path == "/toc_sync") {
                    val tocMap = com.google.android.gms.wearable.DataMapItem.fromDataItem(event.dataItem).dataMap
                    updateTocData(tocMap)
                }
            }
        }
    }

    private fun updateCompassData(map: com.google.android.gms.wearable.DataMap) {
        // Keys missing from the map read back as DataMap defaults, such as 0 and false, rather
        // than failing.
        bearingState.value = map.getFloat("bearing")
        distanceTextState.value = map.getString("distance_text") ?: "---"
        nameState.value = map.getString("name") ?: ""
        navigatingState.value = map.getBoolean("navigating")
        rallypointState.value = map.getBoolean("is_rallypoint")

        val bearings = map.getFloatArray("friend_bearings") ?: floatArrayOf()
        val colors = map.getLongArray("friend_colors") ?: longArrayOf()
        val list = mutableListOf<Friend>()
        for (i in bearings.indices) {
            // Bearings and colours are paired by index, and extra entries in the longer array are
            // dropped. For example, 3 bearings and 2 colours give 2 friends; toInt keeps the low
            // 32 bits of each colour.
            if (i < colors.size) list.add(Friend(bearings[i], colors[i].toInt()))
        }
        friendBearingsState.value = list

        rallypointBearingState.value = if (map.containsKey("rp_bearing")) map.getFloat("rp_bearing") else null

        // Force an immediate UI refresh of the Bearing state
        runOnUiThread(BearingUpdater(navigatingState.value, this@MainActivity))
    }

    /**
     * Each TOC string is "TYPE|parentIdx|prefix|name", and point, path and area entries need two
     * more fields. For example, "POINT|2|A1|Gate|x|y" becomes NamedListItem(2, "Gate", "A1",
     * "POINT").
     */
    private fun updateTocData(map: com.google.android.gms.wearable.DataMap) {
        val items = map.getStringArray("toc_data") ?: emptyArray<String>()
        val newList = mutableListOf<ListItem>()
        for (item in items) {
            // A name containing "|" splits into extra fields, so only the part before it is kept
            // as the name.
            val parts = item.split("|")
            var parsedItem: ListItem? = null
            if (parts.size >= 4) {
                val type = parts[0]
                // A non-numeric parent index becomes 0.
                val parentIdx = parts[1].toIntOrNull() ?: 0
                val prefix = parts[2]
                val name = parts[3]

                when (type) {
                    "FOLDER" -> {
                        parsedItem = FolderItem(prefix, name)
                    }
                    "POINT", "PATH", "AREA" -> {
                        if (parts.size >= 6) {
                            // Fields 4 and 5 are not kept
                            parsedItem = NamedListItem(parentIdx, name, prefix, type)
                        }
                    }
                }
            }
            // Malformed entries and unknown types are skipped, so later items shift down and list
            // indices can differ from the positions in the sent array.
            if (parsedItem != null) newList.add(parsedItem)
        }
        // Replaces the whole list, so an item with no "toc_data" array clears the TOC.
        tocItemsState.value = newList
    }

    /**
     * Re-fetches both data paths because the data listener is removed in onPause, and changes made
     * while paused would otherwise be missed.
     */
    override fun onResume() {
        super.onResume()
        // Register to receive live data updates
        Wearable.getDataClient(this).addListener(this)
        
        // Re-register sensors
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { accelerometer ->
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        }
        // A device without one of these sensors never sets its vector, so azimuthState stays at
        // its last value.
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also { magnetometer ->
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
        }

        // Fetch latest data on resume to ensure freshness
        Wearable.getDataClient(this).dataItems.addOnSuccessListener { dataBuffer ->
            for (dataItem in dataBuffer) {
                // These branches call the same update functions as onDataChanged, so a fetch and a
                // change event delivering the same item just overwrite the state twice.
                if (dataItem.uri.path == "/compass_data") {
                    val map = com.google.android.gms.wearable.DataMapItem.fromDataItem(dataItem).dataMap
                    updateCompassData(map)
                } else if (dataItem.uri.path == "/toc_sync") {
                    updateTocData(com.google.android.gms.wearable.DataMapItem.fromDataItem(dataItem).dataMap)
                }
            }
            dataBuffer.release()
        }
    }

    /**
     * Removing the data listener and all sensor registrations here matches the registrations made
     * in onResume.
     */
    override fun onPause() {
        super.onPause()
        Wearable.getDataClient(this).removeListener(this)
        // Stop sensor battery drain when backgrounded
        sensorManager.unregisterListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The refresher keeps posting itself, so it must be removed here or the handler would keep
        // running it after the activity is gone.
        handler.removeCallbacks(uiRefresher)
        Wearable.getMessageClient(this).removeListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Each vector is copied because the sensor framework may reuse the event's values array.
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity = event.values.clone()
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) geomagnetic = event.values.clone()
        if (gravity != null && geomagnetic != null) {
            val R = FloatArray(9)
            val I = FloatArray(9)
            // getRotationMatrix returns false when the vectors cannot give a valid orientation,
            // such as in free fall, and that reading is skipped.
            if (SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)) {
                val orientation = FloatArray(3)
                SensorManager.getOrientation(R, orientation)
                // The azimuth is in radians, in the range -π to π.
                val currentAzimuth = orientation[0]
                
                // Circular Mean (Vector Averaging) for 360-degree stability
                val x = Math.sin(currentAzimuth.toDouble()).toFloat()
                // Averaging unit-vector components instead of angles avoids the jump at ±180°,
                // where a plain average of 350° and 10° would give 180°.
                val y = Math.cos(currentAzimuth.toDouble()).toFloat()
                
                if (smoothedAzimuthX == 0f && smoothedAzimuthY == 0f) {
                    // First reading: start from the raw heading
                    smoothedAzimuthX = x
                    smoothedAzimuthY = y
                } else {
                    // Exponential smoothing moves 15% of the way toward the new reading. For
                    // example, from 350° toward 10°: X = 0.15·0.174 + 0.85·(-0.174) = -0.122 and Y
                    // = 0.985, which gives about -7°.
                    smoothedAzimuthX = (smoothingFactor * x) + ((1 - smoothingFactor) * smoothedAzimuthX)
                    smoothedAzimuthY = (smoothingFactor * y) + ((1 - smoothingFactor) * smoothedAzimuthY)
                }
                
                // atan2(sin, cos) gives degrees in (-180, 180], so headings west of north come out
                // negative rather than as 180–360.
                val smoothedAz = Math.toDegrees(kotlin.math.atan2(smoothedAzimuthX.toDouble(), smoothedAzimuthY.toDouble())).toFloat()
                
                azimuthState.value = smoothedAz
            }
        }
    }

    /**
     * Accuracy changes are ignored, and readings of any accuracy are still used.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
