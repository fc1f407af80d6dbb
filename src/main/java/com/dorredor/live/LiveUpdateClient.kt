package com.dorredor.live

import com.dorredor.data.remote.ApiClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The live-update channel: one WebSocket at "<api base>live", each text message one
 * LiveUpdateEvent in JSON. connect replaces any open socket; a message that does not parse is
 * dropped. A dropped connection is not reopened until connect is called again.
 */
object LiveUpdateClient {
    private val _events = MutableSharedFlow<LiveUpdateEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<LiveUpdateEvent> = _events.asSharedFlow()

    private val adapter by lazy { ApiClient.moshi.adapter(LiveUpdateEvent::class.java) }
    private var socket: WebSocket? = null

    @Synchronized
    fun connect(sessionToken: String) {
        socket?.close(1000, null)
        val request = Request.Builder()
            .url(ApiClient.baseUrl() + "live")
            .header("Authorization", "Bearer $sessionToken")
            .build()
        socket = ApiClient.okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { adapter.fromJson(text) }.getOrNull()?.let { _events.tryEmit(it) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                clear(webSocket)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                clear(webSocket)
            }
        })
    }

    @Synchronized
    fun disconnect() {
        socket?.close(1000, null)
        socket = null
    }

    @Synchronized
    private fun clear(webSocket: WebSocket) {
        if (socket === webSocket) socket = null
    }
}
