package com.dorredor.data.remote

import com.dorredor.data.model.Role

/**
 * The session answer of login, register, me and switch-role. onDutyRoles defaults to empty, since a
 * session rebuilt from storage does not know it.
 */
data class AuthResponse(
    val token: String,
    val sessionToken: String,
    val userId: Long,
    val username: String,
    val phone: String?,
    val activeRole: Role,
    val roles: List<Role>,
    val addresses: List<Any?>,
    val onDutyRoles: List<Role> = emptyList(),
)
