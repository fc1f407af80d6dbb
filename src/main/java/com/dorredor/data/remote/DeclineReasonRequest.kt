package com.dorredor.data.remote

import com.dorredor.data.model.OrderStatus

/** Same fields as DeclineReasonDto but without an id. */
data class DeclineReasonRequest(
    val label: String,
    val subtitle: String,
    val status: OrderStatus,
    val note: String,
)
