/*
 * Carries route points, optional distance in km, minutes and an error; every field has a default.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

data class DrivingRouteDto(
    val points: List<RoutePointDto> = emptyList(),
    val distanceKm: BigDecimal? = null,
    val durationMinutes: Int? = null,
    val error: String? = null,
)
