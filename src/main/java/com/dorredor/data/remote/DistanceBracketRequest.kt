/*
 * Carries the same distance range and fare as the bracket DTO, without an id.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

data class DistanceBracketRequest(
    val startingDistance: BigDecimal,
    val endingDistance: BigDecimal,
    val fare: BigDecimal,
)
