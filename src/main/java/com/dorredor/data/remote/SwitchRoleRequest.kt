/*
 * Wraps exactly one Role value, with no other fields or defaults.
 */
package com.dorredor.data.remote

import com.dorredor.data.model.Role

data class SwitchRoleRequest(
    val role: Role,
)
