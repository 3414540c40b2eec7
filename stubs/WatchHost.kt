/*
 * THE START, not a test: does the host's part for MainActivity on a round watch under Robolectric,
 * with the stand-in phone (Phone.kt) holding the data items of a plain file. The README names it:
 *   mvn -q test -Dtest=WatchHost [-Dphone=stubs/phone.txt] [-Dstyle=CLASSIC] [-Dnfc=ABC123]
 * It prints what the screen shows and the messages the watch sent, and writes target/screen.png.
 */
package stubs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import com.example.mapfest2.watch.presentation.MainActivity
import com.example.mapfest2.watch.presentation.WatchCompassView
import com.google.android.gms.wearable.PutDataMapRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testing.Screen
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchHost {
    @Test
    fun start() {
        Phone.clear()
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("style")?.let {
            app.getSharedPreferences("WatchPrefs", Context.MODE_PRIVATE).edit().putString("compassStyle", it).commit()
        }
        val intent = Intent(app, MainActivity::class.java)
        // Sets only the action and the NDEF messages extra; an intent from Android's NFC dispatch
        // also carries EXTRA_TAG and, for this MIME record, the text/plain type, which stays unset
        // here.
        System.getProperty("nfc")?.let { code ->
            intent.action = NfcAdapter.ACTION_NDEF_DISCOVERED
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createMime("text/plain", code.toByteArray()))))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        // The phone sends its data items once the watch listens.
        val requests = LinkedHashMap<String, PutDataMapRequest>()
        File(System.getProperty("phone") ?: "stubs/phone.txt").readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val (path, key, type, value) = line.split(Regex("\\s+"), 4)
                val map = requests.getOrPut(path) { PutDataMapRequest.create(path) }.dataMap
                when (type) {
                    "string" -> map.putString(key, value)
                    "float" -> map.putFloat(key, value.toFloat())
                    "boolean" -> map.putBoolean(key, value.toBooleanStrict())
                    "floats" -> map.putFloatArray(key, value.split(",").map { it.toFloat() }.toFloatArray())
                    "longs" -> map.putLongArray(key, value.split(",").map { java.lang.Long.decode(it) }.toLongArray())
                    "strings" -> map.putStringArray(key, value.split(";").toTypedArray())
                    else -> error("unknown type '$type' in: $line")
                }
            }
        requests.values.forEach { Phone.put(it) }
        Screen.idle(1000)

        val compass = Screen.view<WatchCompassView>(activity)
        println("Style: ${compass.compassStyle}, heading ${compass.userHeading}, arrow ${compass.angle}")
        println("Target: '${compass.friendName}' ${compass.distanceText}, rallypoint ${compass.rallypointBearing} (navigating to it: ${compass.rallypointNav})")
        println("Friends: ${compass.friends}")
        println("Texts: ${Screen.texts(activity)}")
        println("Sent to the phone: ${Phone.received}")
        File("target/screen.png").outputStream().use { Screen.picture(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }
}
