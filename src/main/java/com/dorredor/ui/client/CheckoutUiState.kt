/*
 * Form state for checkout: the chosen delivery position, landmark and notes, the delivery quote
 * and note suggestions, busy flags for locating, quoting and placing, per-field errors, and
 * orderPlaced once set.
 */
package com.dorredor.ui.client

import com.dorredor.data.remote.DeliveryQuoteDto
import com.dorredor.data.remote.NoteSuggestionDto

data class CheckoutUiState(
    val lat: Double? = null,
    val lng: Double? = null,
    val landmark: String = "",
    val notes: String = "",
    val optOutDelivery: Boolean = false,
    val quote: DeliveryQuoteDto? = null,
    val noteSuggestions: List<NoteSuggestionDto> = emptyList(),
    val locating: Boolean = false,
    val quoting: Boolean = false,
    val placing: Boolean = false,
    val errorMessage: String? = null,
    val landmarkError: String? = null,
    val locationError: String? = null,
    val orderPlaced: Long? = null,
) {
    /**
     * True only when both coordinates are set; either one null makes it false.
     */
    val locationReady: Boolean get() = lat != null && lng != null
}
