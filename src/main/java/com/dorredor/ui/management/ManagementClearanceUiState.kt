package com.dorredor.ui.management

import com.dorredor.data.remote.ClockBookRowDto

/**
 * Starts loading with no rows; feedback holds the last success text ("Logged in" / "Logged out").
 */
data class ManagementClearanceUiState(
    val rows: List<ClockBookRowDto> = emptyList(),
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val feedback: String? = null
)
