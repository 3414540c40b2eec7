/*
 * Drives CompassMessageService directly. A watch APK asset published on /watch_apk must land byte
 * for byte in update.apk under the app's external files. An asset that cannot be fetched must
 * neither crash the app nor overwrite that file. A /start_compass message must start MainActivity.
 */
package com.example.mapfest2.watch.presentation

import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.PutDataMapRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CompassMessageServiceTest {
    private val service = Robolectric.buildService(CompassMessageService::class.java).create().get()

    @Test
    fun aWatchApkAssetIsWrittenToUpdateApk() {
        Phone.clear()
        // The bytes cycle through all 256 values, so any shifted byte shows up in the comparison.
        val apk = ByteArray(5000) { it.toByte() }
        val item = Phone.put(PutDataMapRequest.create("/watch_apk").apply { dataMap.putAsset("apk_file", Phone.asset(apk)) })
        val file = File(service.getExternalFilesDir(null), "update.apk")
        // The file is deleted first, so the wait below cannot pass on a file left by an earlier
        // run.
        file.delete()
        service.onDataChanged(Phone.events(item))
        val end = System.currentTimeMillis() + 5000
        // This polls every 20 ms for up to 5 s, because the file is expected to be complete only
        // some time after onDataChanged returns.
        while (file.length() < apk.size && System.currentTimeMillis() < end) Thread.sleep(20)
        assertArrayEquals(apk, file.readBytes())

        // An asset the phone no longer has is not saved, and the app goes on.
        val crashes = mutableListOf<Throwable>()
        // This records exceptions thrown on any thread, including work done off the test thread.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        val gone = Phone.put(PutDataMapRequest.create("/watch_apk").apply { dataMap.putAsset("apk_file", Asset.createFromRef("gone")) })
        service.onDataChanged(Phone.events(gone))
        val failed = System.currentTimeMillis() + 5000
        // The wait stops at the first crash, at the first log line under the service's tag, or
        // after 5 s.
        while (crashes.isEmpty() && ShadowLog.getLogsForTag("CompassMessageService").isEmpty() && System.currentTimeMillis() < failed) Thread.sleep(20)
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(emptyList<Throwable>(), crashes)
        // The earlier APK must be left as it was.
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun startCompassStartsTheActivity() {
        service.onMessageReceived(Phone.message("/start_compass"))
        assertEquals(MainActivity::class.java.name, shadowOf(service).nextStartedActivity.component?.className)
    }
}
