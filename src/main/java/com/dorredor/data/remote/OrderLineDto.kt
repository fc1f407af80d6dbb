/*
 * One product line of an order, held in OrderDto.lines.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

/**
 * Prices use BigDecimal, and all name fields are non-null.
 */
data class OrderLineDto(
    val id: Long,
    val productId: Long,
    val quantity: Int,
    val unitPrice: BigDecimal,
    val categoryName: String,
    val description: String,
    val sizeName: String,
    val flavourName: String,
    val lineTotal: BigDecimal,
)
