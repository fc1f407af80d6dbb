package com.dorredor.data.remote

/** Uncleared biker */
data class ManagementUnclearedBikerDto(
    val batchId: Long,
    val bikerId: Long,
    val bikerUsername: String,
    val batchDate: String,
    val totalLoaded: Int,
    val deliveredCount: Int,
    val failedCount: Int,
    val inProgressCount: Int,
    val orders: List<OrderDto>
)
