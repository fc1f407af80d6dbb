package com.dorredor.push

import android.util.Log
import com.dorredor.data.remote.AuthResponse
import com.dorredor.di.AppContainer
import kotlinx.coroutines.delay

/**
 * Keeps FCM topic subscriptions in line with the user data returned by the server.
 */
object PushTopicSync {
    private const val TAG = "PushTopicSync"

    /**
     * Refreshes the user from the server (falling back to [fallback]) and re-subscribes FCM topics.
     * Up to three attempts are made, with a growing delay between them.
     */
    suspend fun syncNow(fallback: AuthResponse? = null) {
        val freshResult = AppContainer.authRepository.refreshMe()
        // The server copy wins; fallback is used only when the refresh fails.
        val user = freshResult.getOrNull() ?: fallback
        if (user == null) {
            Log.w(TAG, "Cannot sync FCM topics — not logged in")
            return
        }

        repeat(3) { attempt ->
            runCatching {
                FcmTopicManager.syncAll(user)
            }.onSuccess {
                Log.i(
                    TAG,
                    "FCM topics synced for user ${user.userId}, duty=${user.onDutyRoles}, topics=${
                        FcmTopicManager.desiredTopics(user)
                    }",
                )
                // onSuccess is inline, so this returns from syncNow and stops further attempts.
                return
            }.onFailure { error ->
                Log.w(TAG, "FCM sync attempt ${attempt + 1} failed", error)
            }
            // Waits 2 s after the first failure and 4 s after the second; no wait follows the last
            // attempt.
            if (attempt < 2) {
                delay((attempt + 1) * 2000L)
            }
        }
    }

    suspend fun refreshFromServer() {
        syncNow()
    }
}
