package com.dorredor.push

import android.content.Context
import android.util.Log
import com.dorredor.data.model.Role
import com.dorredor.data.remote.AuthResponse
import com.dorredor.di.AppContainer
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

/**
 * Keeps FCM topic subscriptions aligned with the signed-in user's current roles and
 * on-duty state.
 */
object FcmTopicManager {
    private const val TAG = "FcmTopicManager"

    /** Upper bound for a single subscribe/unsubscribe call. */
    private const val TOPIC_OP_TIMEOUT_MS = 30_000L

    private const val PREFS_NAME = "fcm_topics"
    private const val KEY_TOPICS = "active_topics"

    private val mutex = Mutex()
    /**
     * Records what succeeded, also kept in the [PREFS_NAME] preferences: each sync takes those
     * back, so topics held from before a restart are still in toRemove. Access it only under mutex.
     */
    private val activeTopics = mutableSetOf<String>()
    private var legacyDroppedThisSession = false

    /** Refresh topic subscriptions from current profile + duty assignment. */
    suspend fun syncAll(auth: AuthResponse) = withContext(Dispatchers.IO) {
        dropLegacyRoleTopicsOnce()
        val desired = desiredTopics(auth)
        syncTopics(desired)
    }

    /** Drops every topic subscription held by this manager. */
    suspend fun clearSubscriptions() = withContext(Dispatchers.IO) {
        // Only topics recorded in activeTopics (or saved before a restart) are unsubscribed,
        // including the user's own topic.
        syncTopics(emptySet())
    }

    internal fun desiredTopics(auth: AuthResponse): Set<String> {
        val roles = auth.roles.toSet()
        return buildSet {
            add(FcmTopics.user(auth.userId))
            when {
                // Management gets the fixed management topics only, never per-role topics, even
                // while on duty.
                roles.contains(Role.MANAGEMENT) -> {
                    addAll(FcmTopics.managementNotifyTopics)
                }
                else -> {
                    // On-duty roles outside operationalRoles get no topic.
                    auth.onDutyRoles
                        .filter { it in FcmTopics.operationalRoles }
                        .forEach { add(FcmTopics.notifyRole(it)) }
                }
            }
        }
    }

    /** Unsubscribes from the legacy role topics, at most once per process. */
    private suspend fun dropLegacyRoleTopicsOnce() {
        if (legacyDroppedThisSession) return
        // Set before the loop, so a failed legacy unsubscribe is not retried until the process
        // restarts.
        legacyDroppedThisSession = true
        val messaging = FirebaseMessaging.getInstance()
        mutex.withLock {
            for (topic in FcmTopics.legacyRoleTopics) {
                if (unsubscribeFromTopic(messaging, topic)) {
                    activeTopics.remove(topic)
                    Log.i(TAG, "Dropped legacy topic $topic")
                }
            }
        }
    }

    private suspend fun syncTopics(desired: Set<String>) {
        mutex.withLock {
            val prefs = AppContainer.app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            activeTopics += prefs.getStringSet(KEY_TOPICS, null).orEmpty()
            // A topic whose call fails stays out of (or in) activeTopics, so the next sync retries
            // it.
            val toRemove = activeTopics - desired
            val toAdd = desired - activeTopics
            if (toRemove.isEmpty() && toAdd.isEmpty()) {
                Log.d(TAG, "FCM topics already in sync: $desired")
                return
            }
            val messaging = FirebaseMessaging.getInstance()
            for (topic in toRemove) {
                if (unsubscribeFromTopic(messaging, topic)) {
                    activeTopics.remove(topic)
                    Log.i(TAG, "Unsubscribed from $topic")
                } else {
                    Log.w(TAG, "Failed to unsubscribe from $topic")
                }
            }
            for (topic in toAdd) {
                if (subscribeToTopic(messaging, topic)) {
                    activeTopics.add(topic)
                    Log.i(TAG, "Subscribed to $topic")
                } else {
                    Log.w(TAG, "Failed to subscribe to $topic")
                }
            }
            prefs.edit().putStringSet(KEY_TOPICS, activeTopics.toSet()).apply()
        }
    }

    // True only if the task completed successfully before the timeout.
    private suspend fun subscribeToTopic(
        messaging: FirebaseMessaging,
        topic: String,
    ): Boolean = withTimeoutOrNull(TOPIC_OP_TIMEOUT_MS) {
        // A thrown error becomes false here and a timeout becomes null, so callers get false for
        // both.
        runCatching { messaging.subscribeToTopic(topic).await() }.isSuccess
    } == true

    private suspend fun unsubscribeFromTopic(
        messaging: FirebaseMessaging,
        topic: String,
    ): Boolean = withTimeoutOrNull(TOPIC_OP_TIMEOUT_MS) {
        runCatching { messaging.unsubscribeFromTopic(topic).await() }.isSuccess
    } == true
}
