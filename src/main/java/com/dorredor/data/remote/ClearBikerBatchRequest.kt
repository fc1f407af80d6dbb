/*
 * Wraps a single optional note that defaults to null, so an empty instance is valid.
 */
package com.dorredor.data.remote

data class ClearBikerBatchRequest(
    val note: String? = null,
)
