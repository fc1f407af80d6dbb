/*
 * Profile screen snapshot: loading flag, loaded client orders, and error text.
 */
package com.dorredor.ui.profile

import com.dorredor.data.remote.OrderDto

data class ProfileUiState(
    val isLoading: Boolean = true,
    val orders: List<OrderDto> = emptyList(),
    val error: String? = null,
)
