/*
 * Biker map screen snapshot: loading flag, biker locations, error text, and time of last
 * successful fetch.
 */
package com.dorredor.ui.staff

import com.dorredor.data.remote.BikerLocationDto

data class StaffBikerMapUiState(
    val isLoading: Boolean = true,
    val locations: List<BikerLocationDto> = emptyList(),
    val error: String? = null,
    val lastUpdated: String? = null,
)
