/*
 * Wraps the remote auth API and the local session store, so each login, registration, profile
 * refresh or role switch saves the returned session and logout wipes it. Each call runs inside
 * runCatching and its failure goes through mapError, so callers get a Result rather than an
 * exception. Login, register and logout also clear the shared cart in AppContainer, so cart
 * contents do not outlive a session. restoreFromStore rebuilds an AuthResponse from stored values
 * with no network call.
 */
package com.dorredor.data.repository

import com.dorredor.data.local.SessionStore
import com.dorredor.data.model.Role
import com.dorredor.data.remote.AuthResponse
import com.dorredor.data.remote.LoginRequest
import com.dorredor.data.remote.PddApi
import com.dorredor.data.remote.RegisterRequest
import com.dorredor.data.remote.SwitchRoleRequest
import com.dorredor.di.AppContainer
import com.dorredor.navigation.rolesWithDefaultClient

class AuthRepository(
    private val api: PddApi,
    private val sessionStore: SessionStore
) {
    suspend fun login(username: String, password: String): Result<AuthResponse> = runCatching {
        // Важно: полностью сбрасываем предыдущую сессию и локальное состояние.
        sessionStore.clear()
        AppContainer.cartStore.clear()
        val response = api.login(LoginRequest(username, password))
        saveSession(response)
        response
    }.mapError()

    suspend fun register(
        username: String,
        password: String,
        phone: String
    ): Result<AuthResponse> = runCatching {
        sessionStore.clear()
        AppContainer.cartStore.clear()
        val response = api.register(RegisterRequest(username, password, phone))
        saveSession(response)
        response
    }.mapError()

    suspend fun logout(): Result<Unit> = runCatching {
        if (sessionStore.isLoggedIn()) {
            // The remote logout is tried only with a live session, and its failure is swallowed,
            // so the local state below is still cleared.
            runCatching { api.logout() } // best-effort
        }
        sessionStore.clear()
        AppContainer.cartStore.clear()
    }.mapError()

    suspend fun refreshMe(): Result<AuthResponse> = runCatching {
        val response = api.me()
        saveSession(response)
        response
    }.mapError()

    suspend fun switchRole(role: Role): Result<AuthResponse> = runCatching {
        val response = api.switchRole(SwitchRoleRequest(role))
        // Roles are stored here exactly as the server returns them, while saveSession first passes
        // them through rolesWithDefaultClient.
        sessionStore.saveAuth(
            token = response.token,
            userId = response.userId,
            username = response.username,
            phone = response.phone,
            activeRole = response.activeRole,
            roles = response.roles.toSet()
        )
        response
    }.mapError()

    fun sessionToken(): String? = sessionStore.getSessionToken()

    fun restoreFromStore(): AuthResponse? {
        // A missing token or a missing active role means there is no session to restore, so null
        // is returned.
        val token = sessionStore.getSessionToken() ?: return null
        val active = sessionStore.getActiveRole() ?: return null
        val roles = rolesWithDefaultClient(sessionStore.getRoles())
        val username = sessionStore.getUsername() ?: ""
        // The one stored token fills both token and sessionToken; addresses are not stored, so
        // they come back empty.
        return AuthResponse(
            token = token,
            sessionToken = token,
            userId = sessionStore.getUserId(),
            username = username,
            phone = sessionStore.getPhone(),
            activeRole = active,
            roles = roles,
            addresses = emptyList()
        )
    }

    /**
     * toSet drops any duplicate roles before they are stored.
     */
    private fun saveSession(auth: AuthResponse) {
        sessionStore.saveAuth(
            token = auth.token,
            userId = auth.userId,
            username = auth.username,
            phone = auth.phone,
            activeRole = auth.activeRole,
            roles = rolesWithDefaultClient(auth.roles).toSet()
        )
    }
}
