/*
 * STAND-IN, on the test class path only: Play services' Wearable data layer and the phone behind
 * it. The real play-services-wearable library is used, but the Play services app and the phone
 * that answer it do not exist here, so ShadowWearable (registered in robolectric.properties) hands
 * the app data, message and node clients that work on the in-memory phone below.
 */
package stubs

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataItemBuffer
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import org.mockito.Mockito
import org.mockito.invocation.InvocationOnMock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.security.MessageDigest

/** The phone: its data items, its assets' bytes, the connected nodes and the messages it got. */
object Phone {
    val items = LinkedHashMap<String, DataItem>()
    val assets = HashMap<String, ByteArray>()
    val nodes = mutableListOf("phone")
    /** Messages the watch sent: node id to path. */
    val received = mutableListOf<Pair<String, String>>()
    private val dataListeners = mutableListOf<DataClient.OnDataChangedListener>()
    private val messageListeners = mutableListOf<MessageClient.OnMessageReceivedListener>()

    fun clear() {
        items.clear(); assets.clear(); received.clear(); dataListeners.clear(); messageListeners.clear()
        nodes.clear(); nodes.add("phone")
    }

    /** Puts a data item as the phone does; the data listeners registered now are told of it. */
    fun put(request: PutDataMapRequest): DataItem {
        val put = request.asPutDataRequest()
        val refs = put.assets.mapValues { (key, asset) ->
            fake(DataItemAsset::class.java, "getId" to { asset.digest }, "getDataItemKey" to { key })
        }
        // freeze gives back this same object, while the real DataItem.freeze returns a frozen
        // copy.
        val item = fake(DataItem::class.java, "getUri" to { put.uri }, "getData" to { put.data },
            "getAssets" to { refs }, "freeze" to { it.mock })
        items[put.uri.path!!] = item
        val events = events(item)
        dataListeners.toList().forEach { it.onDataChanged(events) }
        return item
    }

    /** Keeps the bytes on the phone; the asset refers to them, as one the data layer has synced. */
    fun asset(bytes: ByteArray): Asset {
        val digest = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        assets[digest] = bytes
        return Asset.createFromRef(digest)
    }

    /** The change events of these items, as the data layer hands them to a listener. */
    fun events(vararg changed: DataItem): DataEventBuffer = buffer(DataEventBuffer::class.java, changed.map { item ->
        fake(DataEvent::class.java, "getType" to { DataEvent.TYPE_CHANGED }, "getDataItem" to { item })
    })

    /** A message from the phone, as the data layer hands it to a listener. */
    fun message(path: String): MessageEvent = fake(MessageEvent::class.java, "getPath" to { path },
        "getSourceNodeId" to { nodes.first() })

    /** Sends a message to the watch's registered message listeners. */
    fun send(path: String) = messageListeners.toList().forEach { it.onMessageReceived(message(path)) }

    val dataClient: DataClient by lazy {
        fake(DataClient::class.java,
            "getDataItems" to { Tasks.forResult(buffer(DataItemBuffer::class.java, items.values.toList())) },
            "addListener" to { dataListeners.add(it.getArgument(0)); Tasks.forResult(null) },
            "removeListener" to { Tasks.forResult(dataListeners.remove(it.getArgument(0))) },
            "getFdForAsset" to {
                val ref: Any = it.getArgument(0)
                val bytes = assets[(ref as? Asset)?.digest ?: (ref as DataItemAsset).id]
                if (bytes == null) Tasks.forException(FileNotFoundException("no such asset"))
                else Tasks.forResult(fake(DataClient.GetFdForAssetResponse::class.java,
                    "getInputStream" to { ByteArrayInputStream(bytes) }))
            })
    }

    val messageClient: MessageClient by lazy {
        fake(MessageClient::class.java,
            "addListener" to { messageListeners.add(it.getArgument(0)); Tasks.forResult(null) },
            "removeListener" to { Tasks.forResult(messageListeners.remove(it.getArgument(0))) },
            "sendMessage" to { received.add(it.getArgument<String>(0) to it.getArgument(1)); Tasks.forResult(received.size) })
    }

    val nodeClient: NodeClient by lazy {
        fake(NodeClient::class.java, "getConnectedNodes" to {
            // Every node reports isNearby as true, and getDisplayName, which has no answer here,
            // gives null, while a real Node gives the device's name.
            Tasks.forResult(nodes.map { id -> fake(Node::class.java, "getId" to { id }, "isNearby" to { true }) })
        })
    }

    private fun <T, E> buffer(type: Class<T>, entries: List<E>): T = fake(type,
        "iterator" to { entries.iterator() }, "getCount" to { entries.size }, "get" to { entries[it.getArgument(0)] })

    /** A Mockito object answering the named methods; every other method gives its default. */
    private fun <T> fake(type: Class<T>, vararg answers: Pair<String, (InvocationOnMock) -> Any?>): T {
        val byName = answers.toMap()
        return Mockito.mock(type) { call ->
            val answer = byName[call.method.name]
            if (answer != null) answer(call) else Mockito.RETURNS_DEFAULTS.answer(call)
        }
    }
}

@Implements(Wearable::class)
object ShadowWearable {
    @JvmStatic @Implementation fun getDataClient(context: Context): DataClient = Phone.dataClient
    @JvmStatic @Implementation fun getDataClient(activity: Activity): DataClient = Phone.dataClient
    @JvmStatic @Implementation fun getMessageClient(context: Context): MessageClient = Phone.messageClient
    @JvmStatic @Implementation fun getMessageClient(activity: Activity): MessageClient = Phone.messageClient
    @JvmStatic @Implementation fun getNodeClient(context: Context): NodeClient = Phone.nodeClient
    @JvmStatic @Implementation fun getNodeClient(activity: Activity): NodeClient = Phone.nodeClient
}
