/*
 * Pairs an OrderStatus with an optional note that defaults to null.
 */
package com.dorredor.data.remote

import com.dorredor.data.model.OrderStatus

data class UpdateOrderStatusRequest(
    val status: OrderStatus,
    val note: String? = null,
)
