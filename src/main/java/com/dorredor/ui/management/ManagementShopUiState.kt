/*
 * Immutable state for a shop management screen; by default it starts loading, with the shop closed
 * and no coordinates set.
 */
package com.dorredor.ui.management

/**
 * Latitude and longitude default to null, separately from the label's default text.
 */
data class ManagementShopUiState(
    val isLoading: Boolean = true,
    val shopOpen: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationLabel: String = "Bakery",
    val isSaving: Boolean = false,
    val isUpdatingLocation: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
