/*
 * Defines the biker map's polling intervals and turns a route DTO into map points plus readable
 * distance and time text. formatRouteSummary builds on formatRouteDistance and returns null
 * whenever the distance is unknown.
 */
package com.dorredor.ui.biker

import com.dorredor.data.remote.DrivingRouteDto
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt
import org.osmdroid.util.GeoPoint

const val BIKER_LOCATION_PING_MS = 5000L

/** Interval for refreshing the driving route. */
const val BIKER_ROUTE_REFRESH_MS = 10_000L

fun DrivingRouteDto.toBikerRoute(): BikerDrivingRoute =
    BikerDrivingRoute(
        points = points.map { GeoPoint(it.lat, it.lng) },
        distanceKm = distanceKm,
        durationMinutes = durationMinutes,
        loadError = error,
    )

fun formatRouteDistance(km: BigDecimal?): String? {
    if (km == null) return null
    val value = km.toDouble()
    return when {
        // Distances under 1 km show whole metres, so 0.4567 becomes 457 m.
        value < 1.0 -> "${(value * 1000).roundToInt()} m"
        // From 1 km up to 10 km one decimal is kept, rounded half up, so 3.456 becomes 3.5 km.
        // Distances of 10 km or more are rounded to whole kilometres.
        value < 10.0 -> "${BigDecimal(value.toString()).setScale(1, RoundingMode.HALF_UP)} km"
        else -> "${value.roundToInt()} km"
    }
}

fun formatRouteSummary(
    distanceKm: BigDecimal?,
    durationMinutes: Int?,
): String? {
    val dist = formatRouteDistance(distanceKm) ?: return null
    val time = durationMinutes?.let { "~$it min" }
    // For example, 3.456 km and 12 minutes give "3.5 km · ~12 min drive", and a null duration
    // leaves just the distance.
    return if (time != null) "$dist · $time drive" else dist
}
