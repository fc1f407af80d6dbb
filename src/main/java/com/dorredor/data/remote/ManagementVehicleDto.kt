package com.dorredor.data.remote

/** Management vehicle */
data class ManagementVehicleDto(
    val id: Long,
    val registrationNumber: String,
    val name: String? = null,
    val dutyLogId: Long? = null,
    val assignedBikerId: Long? = null,
    val assignedBikerUsername: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationRecordedAt: String? = null
)
