/*
 * Holds a delivery staff member's numeric id, username and full name.
 */
package com.dorredor.data.remote

data class DeliveryStaffDto(
    val id: Long,
    val username: String,
    val fullName: String,
)
