/*
 * Immutable snapshot of the client home screen; defaults describe a load in progress, a closed
 * shop, empty lists, no selected category and blank search.
 */
package com.dorredor.ui.client

import com.dorredor.data.remote.CategoryDto
import com.dorredor.data.remote.ProductDto

data class ClientHomeUiState(
    val isLoading: Boolean = true,
    val shopOpen: Boolean = false,
    val categories: List<CategoryDto> = emptyList(),
    val allProducts: List<ProductDto> = emptyList(),
    val products: List<ProductDto> = emptyList(),
    val selectedCategoryId: Long? = null,
    val search: String = "",
    val errorMessage: String? = null,
)
