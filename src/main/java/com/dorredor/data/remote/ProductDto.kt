/*
 * Holds one product's fields, naming category, size and flavour as text; imageUrl and price may be
 * null.
 */
package com.dorredor.data.remote

import java.math.BigDecimal

data class ProductDto(
    val id: Long,
    val category: String,
    val description: String,
    val size: String,
    val flavour: String,
    val imageUrl: String?,
    val price: BigDecimal?,
    val available: Boolean
)
