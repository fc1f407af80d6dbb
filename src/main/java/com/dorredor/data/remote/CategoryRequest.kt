/*
 * Holds a category's name and optional imageUrl, but no id, unlike CategoryDto.
 */
package com.dorredor.data.remote

data class CategoryRequest(
    val name: String,
    val imageUrl: String? = null,
)
