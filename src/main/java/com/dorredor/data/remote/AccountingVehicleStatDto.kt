/*
 * Pairs a vehicle label with its delivery count, listed in the report.
 */
package com.dorredor.data.remote

data class AccountingVehicleStatDto(
    val vehicleLabel: String,
    val deliveryCount: Int,
)
