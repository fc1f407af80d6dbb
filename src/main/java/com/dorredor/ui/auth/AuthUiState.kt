/*
 * Snapshot of one auth request: in progress, failed with a message, or succeeded.
 */
package com.dorredor.ui.auth

import com.dorredor.data.remote.AuthResponse

data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val success: AuthResponse? = null
)
