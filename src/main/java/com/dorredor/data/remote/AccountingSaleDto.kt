/*
 * Records one sale; orderId defaults to null, so a sale needs no linked order.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

data class AccountingSaleDto(
    val orderId: Long? = null,
    val reference: String,
    val amount: BigDecimal,
    val fromApp: Boolean,
    val saleDate: String,
)
