/*
 * Holds a new product id and quantity, both required, no defaults.
 */
package com.dorredor.data.remote

data class SubstituteLineRequest(
    val newProductId: Long,
    val quantity: Int,
)
