package com.dorredor.push

import android.util.Log
import com.dorredor.data.local.SessionStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * FCM message service.
 *
 * Handles two types of messages:
 * 1. Data payloads (type=STAFF_LOGGED_IN/OUT) — trigger a topic refresh from the server
 * 2. Visible notifications — shown to user if present
 */
class BakeryFirebaseMessagingService : FirebaseMessagingService() {

  /**
   * SupervisorJob keeps one failed refresh from cancelling the scope for later launches, and IO
   * keeps SessionStore reads off the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Called when FCM generates or refreshes the device token.
   */
  override fun onNewToken(token: String) {
    Log.d(TAG, "FCM token refreshed")
    // Sync topic subscriptions when the token refreshes
    scope.launch {
      val session = SessionStore(applicationContext)
      // A refresh runs only for a logged-in session with a positive user id.
      if (session.isLoggedIn() && session.getUserId() > 0) {
        // Re-subscribe to topics with the new token
        PushTopicSync.refreshFromServer()
      }
    }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    
    // Handle data-only messages (staff login/logout changes)
    val messageType = data["type"]
    // These staff messages are not consumed here, so they still fall through and show a
    // notification if a title and body are present.
    if (messageType == "STAFF_LOGGED_IN" || messageType == "STAFF_LOGGED_OUT") {
      scope.launch {
        val session = SessionStore(applicationContext)
        if (session.isLoggedIn()) {
          PushTopicSync.refreshFromServer()
        }
      }
    }

    // Handle visible notifications
    val title = message.notification?.title ?: data["title"] ?: return
    // Title and body each come from the notification block first, then from data; if either is
    // missing, nothing is shown.
    val body = message.notification?.body ?: data["body"] ?: return
    Log.i(TAG, "Message received: $title")
    BakeryNotificationHelper.show(applicationContext, title, body, data)
  }

  companion object {
    private const val TAG = "BakeryFcmService"
  }
}
