/*
 * Staff decline option: display label and subtitle, resulting order status, note.
 */
package com.dorredor.ui.staff

import com.dorredor.data.model.OrderStatus

data class StaffDeclineReason(
    val label: String,
    val subtitle: String,
    val status: OrderStatus,
    val note: String,
)
