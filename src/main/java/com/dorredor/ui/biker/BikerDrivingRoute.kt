/*
 * Holds a route's map points with optional distance, duration and a load failure message.
 */
package com.dorredor.ui.biker

import java.math.BigDecimal

import org.osmdroid.util.GeoPoint

data class BikerDrivingRoute(
    val points: List<GeoPoint> = emptyList(),
    val distanceKm: BigDecimal? = null,
    val durationMinutes: Int? = null,
    val loadError: String? = null,
)
