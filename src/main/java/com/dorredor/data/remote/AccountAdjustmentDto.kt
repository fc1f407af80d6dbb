/*
 * Holds one account adjustment record, with the amount as BigDecimal and both dates kept as
 * unparsed strings.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

data class AccountAdjustmentDto(
    val id: Long,
    val effect: String,
    val amount: BigDecimal,
    val notes: String? = null,
    val adjustmentDate: String,
    val createdAt: String
)
