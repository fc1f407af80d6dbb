package com.dorredor.data.remote

data class CreateOrderRequest(
    val lines: List<OrderLineRequest>,
    val notes: String?,
    val deliveryLatitude: Double,
    val deliveryLongitude: Double,
    val deliveryLandmark: String?,
)
