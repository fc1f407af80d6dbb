/*
 * Carries one biker's latitude and longitude, plus an optional recordedAt string.
 */
package com.dorredor.data.remote

data class BikerLocationDto(
    val bikerId: Long,
    val bikerUsername: String,
    val latitude: Double,
    val longitude: Double,
    val recordedAt: String?,
)
