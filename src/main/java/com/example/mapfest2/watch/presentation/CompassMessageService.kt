/*
 * Listens in the background for Wearable Data Layer traffic from the phone. A "/start_compass"
 * message brings MainActivity to the front. A changed "/watch_apk" data item that carries an
 * "apk_file" asset is streamed into update.apk in the app's external files directory. The copy
 * runs on a separate thread because it blocks while waiting for the asset's file descriptor.
 */
package com.example.mapfest2.watch.presentation

import android.content.Intent
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

class CompassMessageService : WearableListenerService() {

    /**
     * The path must match exactly, and any other message path is ignored here; MainActivity also
     * accepts "/open_app", but only while its own listener is registered.
     */
    override fun onMessageReceived(messageEvent: MessageEvent) {
        // This triggers when you send a command from your phone
        if (messageEvent.path == "/start_compass") {
            val launchIntent = Intent(this, MainActivity::class.java)
            // These flags bring the app to the front of the screen
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(launchIntent)
        }
    }

    // Catch the APK Asset from the Phone
    override fun onDataChanged(dataEvents: com.google.android.gms.wearable.DataEventBuffer) {
        // Deleted items fail the TYPE_CHANGED test, so only added or updated "/watch_apk" items
        // lead to a write.
        for (event in dataEvents) {
            if (event.type == com.google.android.gms.wearable.DataEvent.TYPE_CHANGED) {
                val path = event.dataItem.uri.path
                if (path == "/watch_apk") {

                    val dataMapItem = com.google.android.gms.wearable.DataMapItem.fromDataItem(event.dataItem)
                    val asset = dataMapItem.dataMap.getAsset("apk_file")

                    // Start a background thread so we don't hang the watch UI
                    if (asset != null) {
                        // Tasks.await blocks its calling thread, so each asset gets its own
                        // thread; two quick updates can run two copies at the same time.
                        Thread {
                            try {
                                // Download the asset into a local File
                                val task = com.google.android.gms.wearable.Wearable.getDataClient(this).getFdForAsset(asset)
                                val inputStream = com.google.android.gms.tasks.Tasks.await(task).inputStream

                                // Every download uses the same file name, so a later asset
                                // replaces the earlier file.
                                val apkFile = java.io.File(getExternalFilesDir(null), "update.apk")

                                // Copy the data
                                inputStream.use { input ->
                                    java.io.FileOutputStream(apkFile).use { output ->
                                        input.copyTo(output)
                                    }
                                }
                            } catch (e: Exception) {
                                // Failures are only logged, and if the copy stops partway the
                                // partly written file stays in place.
                                android.util.Log.e("CompassMessageService", "update.apk not saved", e)
                            }
                        }.start()
                    }
                }
            }
        }
    }
}
