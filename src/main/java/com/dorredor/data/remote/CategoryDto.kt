/*
 * Describes a category by id and name, where imageUrl defaults to null.
 */
package com.dorredor.data.remote

data class CategoryDto(
    val id: Long,
    val name: String,
    val imageUrl: String? = null,
)
