/*
 * Describes one user; createdAt stays a plain String, and only phone may be null.
 */
package com.dorredor.data.remote

import com.dorredor.data.model.Role

data class UserAdminDto(
    val id: Long,
    val username: String,
    val phone: String?,
    val enabled: Boolean,
    val roles: List<Role>,
    val createdAt: String,
)
