/*
 * Immutable state for the uncleared-bikers screen; its defaults describe the first render, still
 * loading with nothing shown yet.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.ManagementUnclearedBikerDto

data class ManagementUiState(
    val isLoading: Boolean = true,
    val unclearedBikers: List<ManagementUnclearedBikerDto> = emptyList(),
    val error: String? = null,
    val clearingKey: String? = null,
    val actionMessage: String? = null
)
