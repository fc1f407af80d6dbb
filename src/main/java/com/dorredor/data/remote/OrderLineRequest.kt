/*
 * Asks for one product line by id and quantity, without prices.
 */
package com.dorredor.data.remote

data class OrderLineRequest(
    val productId: Long,
    val quantity: Int,
)
