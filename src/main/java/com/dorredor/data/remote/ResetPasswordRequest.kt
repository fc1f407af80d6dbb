package com.dorredor.data.remote

/** Request body carrying the new password for a password reset. */
data class ResetPasswordRequest(val password: String)
