/*
 * Carries one order review as a flat record for the management review list.
 */
package com.dorredor.data.remote

data class OrderReviewSummaryDto(
    val id: Long,
    val orderId: Long,
    val clientUsername: String,
    val rating: Int,
    val comment: String?,
    val reviewedAt: String,
    val orderPlacedAt: String,
)
