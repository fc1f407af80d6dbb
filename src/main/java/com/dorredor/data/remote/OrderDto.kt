/*
 * Holds one order as a plain value: the client, status, delivery point, BigDecimal money amounts,
 * an optional biker, timestamps kept as text, an optional review, and its OrderLineDto lines.
 */
package com.dorredor.data.remote

import com.dorredor.data.model.OrderStatus
import java.math.BigDecimal

/**
 * Only statusNote, reviewRating and reviewComment have defaults, so every other field must be
 * passed.
 */
data class OrderDto(
    val id: Long,

    val clientId: Long,
    val clientUsername: String,
    val clientPhone: String?,

    val status: OrderStatus,
    val notes: String?,
    val statusNote: String? = null,

    val deliveryLat: Double,
    val deliveryLng: Double,
    val landmark: String?,

    val distanceKm: BigDecimal,
    val distanceBracketId: Long?,
    val deliveryFare: BigDecimal,
    val itemsTotal: BigDecimal,
    val orderTotal: BigDecimal,

    val bikerId: Long?,
    val bikerUsername: String?,

    val createdAt: String,
    val updatedAt: String,

    val reviewRating: Int? = null,
    val reviewComment: String? = null,

    val lines: List<OrderLineDto>,
)
