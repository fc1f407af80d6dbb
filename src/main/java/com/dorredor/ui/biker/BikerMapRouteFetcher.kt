/*
 * Asks the app-wide order repository for a driving route between two coordinates. A successful
 * Result is converted to map points, and a failed one becomes a route that carries only a
 * loadError, using the exception message or a fixed fallback text.
 */
package com.dorredor.ui.biker

import com.dorredor.di.AppContainer

object BikerMapRouteFetcher {
    suspend fun fetchDrivingRoute(
        fromLat: Double,
        fromLng: Double,
        toLat: Double,
        toLng: Double,
    ): BikerDrivingRoute =
        AppContainer.orderRepository.bikerRoute(fromLat, fromLng, toLat, toLng)
            .fold(
                onSuccess = { it.toBikerRoute() },
                onFailure = { e ->
                    BikerDrivingRoute(
                        loadError = e.message ?: "Couldn't load directions.",
                    )
                },
            )
}
