/*
 * Carries a list of Role values; the list itself is non-null.
 */
package com.dorredor.data.remote

import com.dorredor.data.model.Role

data class UpdateUserRolesRequest(
    val roles: List<Role>,
)
