/*
 * Note suggestion with id and text; active defaults to true, sortOrder to 0.
 */
package com.dorredor.data.remote

data class NoteSuggestionDto(
    val id: Long,
    val text: String,
    val active: Boolean = true,
    val sortOrder: Int = 0
)
