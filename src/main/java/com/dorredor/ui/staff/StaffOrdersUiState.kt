/*
 * Immutable snapshot of the staff orders screen, where the main orders and the progression orders
 * each keep their own loading flag and error.
 */
package com.dorredor.ui.staff

import com.dorredor.data.remote.OrderDto

data class StaffOrdersUiState(
    val isLoading: Boolean = true,
    val orders: List<OrderDto> = emptyList(),
    val progressionOrders: List<OrderDto> = emptyList(),
    val progressionsLoading: Boolean = false,
    val declineReasons: List<StaffDeclineReason> = staffDeclineReasons,
    val query: String = "",
    val error: String? = null,
    val progressionsError: String? = null,
)
