/*
 * Holds the login session in one StateFlow of SessionState, and updates it on startup restore,
 * login, role switch, expiry and logout. Every successful authentication normalizes roles with
 * rolesWithDefaultClient, connects LiveUpdateClient when a session token exists, publishes the
 * user, and then syncs push topics in the application scope. Expiry and logout clear push
 * subscriptions, disconnect live updates and log out of the repository before resetting state.
 * Live STAFF_LOGGED_IN and STAFF_LOGGED_OUT events trigger a push-topic refresh from the server.
 */
package com.dorredor.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.BakeryApp
import com.dorredor.data.model.Role
import com.dorredor.data.remote.AuthResponse
import com.dorredor.di.AppContainer
import com.dorredor.live.LiveUpdateClient
import com.dorredor.navigation.defaultLaunchRole
import com.dorredor.navigation.rolesWithDefaultClient
import com.dorredor.push.FcmTopicManager
import com.dorredor.push.PushTopicSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SessionViewModel : ViewModel() {

    private val authRepository = AppContainer.authRepository

    private val _state = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = _state.asStateFlow()

    // Push topic work outlives this ViewModel, so it runs in the application scope.
    private val pushScope: CoroutineScope
        get() = (AppContainer.app as BakeryApp).applicationScope

    /**
     * Each new instance starts by restoring the session and listens to live events for as long as
     * viewModelScope lives.
     */
    init {
        restoreSession()
        viewModelScope.launch {
            LiveUpdateClient.events.collect { event ->
                if (event.type == "STAFF_LOGGED_IN" || event.type == "STAFF_LOGGED_OUT") {
                    pushScope.launch {
                        PushTopicSync.refreshFromServer()
                    }
                }
            }
        }
    }

    fun restoreSession() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            // A null restore means nothing is stored, so the state goes to logged out without
            // calling the server.
            if (authRepository.restoreFromStore() == null) {
                _state.update { it.copy(isLoading = false, isLoggedIn = false, user = null) }
                return@launch
            }
            authRepository.refreshMe()
                .onSuccess { user ->
                    applyAuthenticatedUser(user, preferClientLaunch = true)
                }
                .onFailure {
                    // If refreshing the user fails, the stored session is dropped rather than kept
                    // half-valid.
                    authRepository.logout()
                    _state.update { it.copy(isLoading = false, isLoggedIn = false, user = null) }
                }
        }
    }

    fun onLoginSuccess(response: AuthResponse) {
        // Loading is set before the coroutine starts, so observers see it straight away.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            applyAuthenticatedUser(response, preferClientLaunch = true)
        }
    }

    private suspend fun applyAuthenticatedUser(
        response: AuthResponse,
        preferClientLaunch: Boolean,
    ) {
        val roles = rolesWithDefaultClient(response.roles)
        var user = response
        // For example, with normalized roles [ADMIN, CLIENT], active role ADMIN and
        // preferClientLaunch true, the repository is asked to switch to CLIENT. If that fails, the
        // active role becomes defaultLaunchRole(roles).
        if (
            preferClientLaunch &&
            roles.contains(Role.CLIENT) &&
            response.activeRole != Role.CLIENT
        ) {
            authRepository.switchRole(Role.CLIENT)
                .onSuccess { user = it.copy(roles = roles) }
                .onFailure {
                    // Switching to the client role failed; fall back to the default launch role.
                    user = response.copy(
                        activeRole = defaultLaunchRole(roles),
                        roles = roles,
                    )
                }
        } else {
            user = response.copy(roles = roles)
        }
        // The live connection is attempted only when a token is present, and before the logged-in
        // state is published.
        authRepository.sessionToken()?.let(LiveUpdateClient::connect)
        _state.update {
            it.copy(isLoading = false, isLoggedIn = true, user = user, error = null)
        }
        pushScope.launch {
            PushTopicSync.syncNow(user)
        }
    }

    fun onSessionExpired() {
        viewModelScope.launch {
            // Clearing subscriptions runs in a child coroutine and swallows its own failures.
            // Disconnect and logout therefore go ahead without waiting for it.
            launch { runCatching { FcmTopicManager.clearSubscriptions() } }
            LiveUpdateClient.disconnect()
            authRepository.logout()
            _state.update {
                // The state is replaced rather than copied, so the user and every other field
                // return to their defaults.
                SessionState(isLoading = false, isLoggedIn = false, error = "Please log in.")
            }
        }
    }

    fun switchRole(role: Role, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            authRepository.switchRole(role)
                .onSuccess { user ->
                    val normalized = user.copy(roles = rolesWithDefaultClient(user.roles))
                    // Only the user and error change, and isLoggedIn stays as it was. onDone runs
                    // only when the switch succeeds.
                    _state.update { it.copy(user = normalized, error = null) }
                    authRepository.sessionToken()?.let(LiveUpdateClient::connect)
                    pushScope.launch {
                        PushTopicSync.syncNow(normalized)
                    }
                    onDone()
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.message) }
                }
        }
    }

    fun logout(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            launch { runCatching { FcmTopicManager.clearSubscriptions() } }
            LiveUpdateClient.disconnect()
            authRepository.logout()
            // Same teardown as expiry, but with no error message, and onDone runs after the reset.
            _state.update { SessionState(isLoading = false, isLoggedIn = false) }
            onDone()
        }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }
}
