/*
 * Picks the top-level screen from the session state held by the application: a loading screen, the
 * auth flow, or the main bakery navigation for a logged-in user. The session view model lives on
 * BakeryApp, so it outlives activity recreation and must be set in BakeryApp.onCreate before
 * composition. After login or registration, the stored auth response is read back from the
 * repository and passed to the session view model.
 */
package com.dorredor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorredor.di.AppContainer
import com.dorredor.navigation.AuthNavHost
import com.dorredor.navigation.BakeryNavHost
import com.dorredor.push.PushTopicResumeEffect
import com.dorredor.push.RequestNotificationPermissionEffect
import com.dorredor.ui.components.LoadingScreen

@Composable
fun AppRoot() {
    val app = LocalContext.current.applicationContext as BakeryApp
    val sessionViewModel = app.sessionViewModel
    val state by sessionViewModel.state.collectAsStateWithLifecycle()

    // Branches are checked in order, so loading wins over login state, and a logged-in state with
    // no user composes nothing.
    when {
        state.isLoading -> {
            LoadingScreen()
        }

        !state.isLoggedIn -> {
            AuthNavHost(
                initialMessage = state.error,
                onLoginSuccess = {
                    // User logged in — try to restore session from store
                    val authResponse = AppContainer.authRepository.restoreFromStore()
                    if (authResponse != null) {
                        sessionViewModel.onLoginSuccess(authResponse)
                    }
                },
                onRegisterSuccess = {
                    // User registered — try to restore session from store again
                    val authResponse = AppContainer.authRepository.restoreFromStore()
                    if (authResponse != null) {
                        sessionViewModel.onLoginSuccess(authResponse)
                    }
                },
            )
        }

        state.user != null -> {
            RequestNotificationPermissionEffect()
            PushTopicResumeEffect(state.user!!)
            // Keying by userId drops the nav host's remembered state when a different user signs
            // in, while a role switch for the same user keeps it.
            key(state.user!!.userId) {
                BakeryNavHost(
                    user = state.user!!,
                    activeRole = state.user!!.activeRole,
                    onSwitchRole = { role -> sessionViewModel.switchRole(role) },
                    onLogout = { sessionViewModel.logout() },
                )
            }
        }
    }
}
