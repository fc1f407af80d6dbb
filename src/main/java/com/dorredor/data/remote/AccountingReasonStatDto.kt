/*
 * Pairs a reason text with its count; the report lists these per cancellation reason.
 */
package com.dorredor.data.remote

data class AccountingReasonStatDto(
    val reason: String,
    val count: Int,
)
