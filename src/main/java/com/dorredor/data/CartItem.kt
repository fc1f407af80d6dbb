package com.dorredor.data

import java.math.BigDecimal

/** One cart line: a product at the price it was added with. */
data class CartItem(
    val productId: Long,
    val name: String,
    val price: BigDecimal,
    val quantity: Int,
)
