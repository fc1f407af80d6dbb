/*
 * Pairs a staff member's id, username and Role with a shiftDate, dutyStatus and canLogIn flag.
 */
package com.dorredor.data.remote

import com.dorredor.data.model.Role

/**
 * Every field after canLogIn defaults to null, so a row can be built without login or logout
 * details.
 */
data class ClockBookRowDto(
    val staffId: Long,
    val username: String,
    val role: Role,
    val shiftDate: String,
    val dutyStatus: String,
    val canLogIn: Boolean,
    val logoutOutcome: String? = null,
    val notes: String? = null,
    val loggedInAt: String? = null,
    val loggedOutAt: String? = null,
    val loggedInByUsername: String? = null,
    val loggedOutByUsername: String? = null,
    val lastLogoutOutcome: String? = null,
)
