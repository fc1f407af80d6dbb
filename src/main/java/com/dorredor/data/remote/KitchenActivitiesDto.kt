package com.dorredor.data.remote

/** Lean kitchen-activity counts. */
data class KitchenActivitiesDto(
    val pendingCount: Int,
    val processingCount: Int,
    val processedTodayCount: Int,
    val deliveredTodayCount: Int,
    val longPendingCount: Int,
    val cancelledTodayCount: Int,
    val deliveryFailedTodayCount: Int,
)
