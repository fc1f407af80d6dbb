/*
 * State for the reviews screen: review summaries, a loading flag and an error.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.OrderReviewSummaryDto

data class ManagementReviewsUiState(
    val isLoading: Boolean = false,
    val reviews: List<OrderReviewSummaryDto> = emptyList(),
    val error: String? = null
)
