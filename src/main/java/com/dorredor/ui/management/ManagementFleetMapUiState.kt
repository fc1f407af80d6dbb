/*
 * Holds the fleet map screen's state, which starts out loading with no vehicle locations.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.VehicleLocationDto

data class ManagementFleetMapUiState(
    val isLoading: Boolean = true,
    val locations: List<VehicleLocationDto> = emptyList(),
    val error: String? = null,
    val lastUpdated: String? = null,
)
