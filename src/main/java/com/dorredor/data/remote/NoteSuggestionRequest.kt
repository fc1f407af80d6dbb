/*
 * Note suggestion text, sort order and active flag, without an id or defaults.
 */
package com.dorredor.data.remote

data class NoteSuggestionRequest(
    val text: String,
    val sortOrder: Int,
    val active: Boolean
)
