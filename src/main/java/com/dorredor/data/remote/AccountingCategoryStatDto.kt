/*
 * Pairs a text label with an integer count and a BigDecimal amount.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

data class AccountingCategoryStatDto(
    val label: String,
    val count: Int,
    val amount: BigDecimal
)
