/*
 * Holds the biker pins for the map; isLoading starts true because the view model fetches on
 * creation.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.BikerLocationDto

data class ManagementMapUiState(
    val isLoading: Boolean = true,
    val locations: List<BikerLocationDto> = emptyList(),
    val error: String? = null,
    val lastUpdated: String? = null
)
