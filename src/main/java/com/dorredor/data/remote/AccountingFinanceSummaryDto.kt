/*
 * Groups summary figures as BigDecimal values: sales, expenses, positive and negative adjustments,
 * and revenue.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

/**
 * Only topProductType may be null; topProductTypeRevenue is a non-null BigDecimal even when no
 * type is named.
 */
data class AccountingFinanceSummaryDto(
    val totalSales: BigDecimal,
    val totalExpenses: BigDecimal,
    val positiveAdjustments: BigDecimal,
    val negativeAdjustments: BigDecimal,
    val totalRevenue: BigDecimal,
    val topProductType: String? = null,
    val topProductTypeRevenue: BigDecimal
)
