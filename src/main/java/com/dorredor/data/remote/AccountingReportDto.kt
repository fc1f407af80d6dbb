/*
 * Carries one accounting report for a period, nesting the other accounting records as single
 * fields or lists.
 */
package com.dorredor.data.remote

/**
 * The period bounds stay plain strings; nothing here parses them or checks their order.
 */
data class AccountingReportDto(
    val period: String,
    val fromDate: String,
    val toDate: String,
    val finance: AccountingFinanceSummaryDto,
    val ordersProducedByType: List<AccountingCategoryStatDto>,
    val declinedOrdersByType: List<AccountingCategoryStatDto>,
    val cancellationsByReason: List<AccountingReasonStatDto>,
    val deliveryStats: AccountingDeliveryStatsDto,
    val vehicleStats: List<AccountingVehicleStatDto>,
)
