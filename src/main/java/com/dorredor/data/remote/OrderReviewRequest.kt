/*
 * Carries a rating with an optional comment that defaults to null.
 */
package com.dorredor.data.remote

data class OrderReviewRequest(
    val rating: Int,
    val comment: String? = null,
)
