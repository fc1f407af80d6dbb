/*
 * Holds session status; the defaults describe a session still loading, with no user signed in.
 */
package com.dorredor.session

import com.dorredor.data.remote.AuthResponse

data class SessionState(
    val isLoading: Boolean = true,
    val isLoggedIn: Boolean = false,
    val user: AuthResponse? = null,
    val error: String? = null
)
