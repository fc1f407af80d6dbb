package com.dorredor.data.local

import android.content.Context
import com.dorredor.data.model.Role

/**
 * The signed-in session, kept in SharedPreferences so every instance (app or messaging service)
 * reads the same stored state.
 */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun getSessionToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun isLoggedIn(): Boolean = getSessionToken() != null

    fun getUserId(): Long = prefs.getLong(KEY_USER_ID, 0L)

    fun getUsername(): String? = prefs.getString(KEY_USERNAME, null)

    fun getPhone(): String? = prefs.getString(KEY_PHONE, null)

    fun getActiveRole(): Role? =
        prefs.getString(KEY_ACTIVE_ROLE, null)?.let { name -> Role.entries.find { it.name == name } }

    fun getRoles(): Set<Role> =
        prefs.getStringSet(KEY_ROLES, emptySet()).orEmpty()
            .mapNotNull { name -> Role.entries.find { it.name == name } }
            .toSet()

    fun saveAuth(
        token: String,
        userId: Long,
        username: String,
        phone: String?,
        activeRole: Role,
        roles: Set<Role>,
    ) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_USER_ID, userId)
            .putString(KEY_USERNAME, username)
            .putString(KEY_PHONE, phone)
            .putString(KEY_ACTIVE_ROLE, activeRole.name)
            .putStringSet(KEY_ROLES, roles.map { it.name }.toSet())
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USERNAME = "username"
        const val KEY_PHONE = "phone"
        const val KEY_ACTIVE_ROLE = "active_role"
        const val KEY_ROLES = "roles"
    }
}
