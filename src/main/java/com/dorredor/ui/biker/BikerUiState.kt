/*
 * Immutable snapshot of the biker screen: the order list with loading and error flags, the biker's
 * last GPS fix, the bakery position and label, and which route and order the map shows.
 */
package com.dorredor.ui.biker

import com.dorredor.data.remote.OrderDto

data class BikerUiState(
    val isLoading: Boolean = true,
    val orders: List<OrderDto> = emptyList(),
    val error: String? = null,
    val locationError: String? = null,
    val trackingLocation: Boolean = false,
    val lastLat: Double? = null,
    val lastLng: Double? = null,
    val bakeryLat: Double = BikerViewModel.MOCK_LAT,
    val bakeryLng: Double = BikerViewModel.MOCK_LNG,
    val bakeryLabel: String = "Bakery",
    val mapRouteTarget: BikerMapRouteTarget = BikerMapRouteTarget.CLIENT,
    val focusedMapOrderId: Long? = null
)
