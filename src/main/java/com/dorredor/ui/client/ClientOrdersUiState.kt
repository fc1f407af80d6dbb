package com.dorredor.ui.client

import com.dorredor.data.remote.OrderDto

/**
 * isLoading starts true, so the first render shows loading instead of an empty list.
 */
data class ClientOrdersUiState(
    val isLoading: Boolean = true,
    val orders: List<OrderDto> = emptyList(),
    /** Order whose review is currently being submitted. */
    val ratingOrderId: Long? = null,
    val error: String? = null,
    val message: String? = null
)
