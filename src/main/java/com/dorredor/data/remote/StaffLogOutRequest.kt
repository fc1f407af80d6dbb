/*
 * Pairs a role with an outcome string; notes default to null.
 */
package com.dorredor.data.remote

import com.dorredor.data.model.Role

data class StaffLogOutRequest(
    val role: Role,
    val outcome: String,
    val notes: String? = null,
)
