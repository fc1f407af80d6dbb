/*
 * Carries successful and failed delivery counts, plus a failure rate held as a Double percentage.
 */
package com.dorredor.data.remote

data class AccountingDeliveryStatsDto(
    val successfulCount: Int,
    val failedCount: Int,
    val failureRatePercent: Double
)
