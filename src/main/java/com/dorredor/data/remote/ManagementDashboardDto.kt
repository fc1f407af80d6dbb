package com.dorredor.data.remote

/** Management Dashboard */
data class ManagementDashboardDto(
    val pendingCount: Int,
    val maxPendingSeconds: Long,
    val acceptedCount: Int,
    val maxAcceptedSeconds: Long,
    val readyCount: Int,
    val maxReadySeconds: Long,
    val deliveredTodayCount: Int,
    val failedTodayCount: Int
)
