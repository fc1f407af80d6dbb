package com.dorredor.data.remote

import com.dorredor.data.model.OrderStatus

/**
 * A decline option as staff see it: label and subtitle on the sheet, the status the order moves to
 * and the note sent with it.
 */
data class DeclineReasonDto(
    val id: Long,
    val label: String,
    val subtitle: String,
    val status: OrderStatus,
    val note: String,
)
