/*
 * Syncs push topics for the given user whenever its id or active role changes, and again on each
 * ON_RESUME while in composition, launching every sync on the application's scope instead of the
 * effect's coroutine.
 */
package com.dorredor.push

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorredor.BakeryApp
import com.dorredor.data.remote.AuthResponse
import kotlinx.coroutines.launch

/**
 * Re-syncs FCM topics whenever the user or their active role changes and when the app returns to foreground.
 */
@Composable
fun PushTopicResumeEffect(user: AuthResponse) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The cast throws if the application class is not BakeryApp.
    val app = LocalContext.current.applicationContext as BakeryApp

    LaunchedEffect(user.userId, user.activeRole) {
        app.applicationScope.launch {
            PushTopicSync.syncNow(user)
        }
    }

    // Keying on user id and role re-registers the observer so its lambda captures the current
    // user; changes to other fields keep the old lambda.
    DisposableEffect(lifecycleOwner, user.userId, user.activeRole) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                app.applicationScope.launch {
                    PushTopicSync.syncNow(user)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Without removal, each key change would leave one more observer syncing on resume.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}
