/*
 * Carries one phone string; it is nullable yet has no default.
 */
package com.dorredor.data.remote

data class UpdateUserPhoneRequest(
    val phone: String?,
)
