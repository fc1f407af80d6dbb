/*
 * Immutable snapshot for the order detail screen. It starts in loading, and the decline reasons
 * default to the shared staffDeclineReasons list unless a copy replaces them.
 */
package com.dorredor.ui.orders

import com.dorredor.data.remote.OrderDto
import com.dorredor.data.remote.ProductDto
import com.dorredor.data.remote.UserAdminDto
import com.dorredor.ui.staff.StaffDeclineReason
import com.dorredor.ui.staff.staffDeclineReasons

data class OrderDetailUiState(
    val isLoading: Boolean = true,
    val order: OrderDto? = null,
    val products: List<ProductDto> = emptyList(),
    val bikers: List<UserAdminDto> = emptyList(),
    val declineReasons: List<StaffDeclineReason> = staffDeclineReasons,
    val error: String? = null,
    val message: String? = null
)
