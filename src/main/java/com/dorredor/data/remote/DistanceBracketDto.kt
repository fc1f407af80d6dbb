/*
 * Carries one distance bracket's id, its starting and ending distance, and fare.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

data class DistanceBracketDto(
    val id: Long,
    val startingDistance: BigDecimal,
    val endingDistance: BigDecimal,
    val fare: BigDecimal,
)
