/*
 * Ties a vehicle to coordinates; vehicle name, biker fields and recordedAt default to null.
 */
package com.dorredor.data.remote

data class VehicleLocationDto(
    val vehicleId: Long,
    val registrationNumber: String,
    val vehicleName: String? = null,
    val bikerId: Long? = null,
    val bikerUsername: String? = null,
    val latitude: Double,
    val longitude: Double,
    val recordedAt: String? = null,
)
