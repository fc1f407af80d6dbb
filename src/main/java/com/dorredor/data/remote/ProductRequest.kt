/*
 * Refers to category, size and flavour by id; imageUrl defaults to null.
 */
package com.dorredor.data.remote

data class ProductRequest(
    val categoryId: Long,
    val sizeId: Long,
    val flavourId: Long,
    val description: String,
    val imageUrl: String? = null
)
