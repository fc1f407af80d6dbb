package com.dorredor.corescratch

import android.app.Application
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.test.core.app.ApplicationProvider
import com.dorredor.data.remote.ApiClient
import com.dorredor.data.remote.LoginRequest
import com.dorredor.live.LiveUpdateClient
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreScratchTest {
    @Test
    fun firebaseFontApiLive() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        println("SCRATCH firebase apps=" + FirebaseApp.getApps(app).map { it.name })
        val messaging = FirebaseMessaging.getInstance()
        val r = runBlocking { withTimeoutOrNull(5000) { runCatching { messaging.subscribeToTopic("x").await() } } }
        println("SCRATCH subscribe result=$r")

        val font = Font(GoogleFont("Outfit"), GoogleFont.Provider("a", "b", 0), FontWeight.Normal) as AndroidFont
        val tf = font.typefaceLoader.loadBlocking(app, font)
        println("SCRATCH typeface=$tf")

        var server = MockWebServer()
        while (runCatching { server.start(8080) }.isFailure) { Thread.sleep(1000); server = MockWebServer() }
        var expired = 0
        ApiClient.setSessionExpiredHandler { expired++ }
        server.enqueue(MockResponse().setResponseCode(401).setBody("{\"error\":\"Invalid credentials\"}"))
        runCatching { runBlocking { ApiClient.api.login(LoginRequest("a", "b")) } }
        assertEquals(0, expired)
        assertEquals("/api/auth/login", server.takeRequest().path)
        server.enqueue(MockResponse().setResponseCode(401).setBody("{\"error\":\"Invalid session\"}"))
        runCatching { runBlocking { ApiClient.api.me() } }
        assertEquals(1, expired)
        server.takeRequest()
        server.enqueue(MockResponse().setBody("[{\"id\":1,\"category\":\"c\",\"description\":\"d\",\"size\":\"s\",\"flavour\":\"f\",\"imageUrl\":null,\"price\":12.50,\"available\":true}]"))
        val products = runBlocking { ApiClient.api.products() }
        println("SCRATCH products=$products")

        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("{\"type\":\"ORDER_STATUS\",\"orderId\":5,\"status\":\"READY\"}")
            }
        }))
        val event = runBlocking {
            val d = async { withTimeoutOrNull(5000) { LiveUpdateClient.events.first() } }
            Thread.sleep(200)
            LiveUpdateClient.connect("tok")
            d.await()
        }
        println("SCRATCH event=$event")
        val req = server.takeRequest()
        println("SCRATCH ws path=${req.path} auth=${req.getHeader("Authorization")}")
        assertNotNull(event)
        LiveUpdateClient.disconnect()
        server.shutdown()
        assertTrue(true)
    }
}
