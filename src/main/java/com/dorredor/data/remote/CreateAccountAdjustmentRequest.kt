/*
 * Holds the effect text, a BigDecimal amount that keeps decimals exact, and optional notes.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

data class CreateAccountAdjustmentRequest(
    val effect: String,
    val amount: BigDecimal,
    val notes: String? = null,
)
