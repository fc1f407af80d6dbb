package com.dorredor.data.remote

import java.math.BigDecimal

/**
 * Result of a delivery fare quote for a distance (km).
 */
data class DeliveryQuoteDto(
    val distanceKm: BigDecimal,
    val bracketId: Long?,
    val fare: BigDecimal,
    val deliverable: Boolean,
)
