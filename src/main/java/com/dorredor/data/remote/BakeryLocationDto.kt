package com.dorredor.data.remote

data class BakeryLocationDto(
    val latitude: Double,
    val longitude: Double,
    val label: String,
)
