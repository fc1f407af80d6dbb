/*
 * Holds the product management screen state: products with their category, size and flavour
 * lookups, loading and creating flags, the id of any product being saved or deleted, and a search
 * text that filteredProducts applies again on every read.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.CategoryDto
import com.dorredor.data.remote.FlavourDto
import com.dorredor.data.remote.ProductDto
import com.dorredor.data.remote.SizeDto

data class ManagementProductsUiState(
    val isLoading: Boolean = true,
    val products: List<ProductDto> = emptyList(),
    val categories: List<CategoryDto> = emptyList(),
    val sizes: List<SizeDto> = emptyList(),
    val flavours: List<FlavourDto> = emptyList(),
    val isLoadingLookups: Boolean = false,
    val isCreatingProduct: Boolean = false,
    val search: String = "",
    val error: String? = null,
    val message: String? = null,
    val savingProductId: Long? = null,
    val deletingProductId: Long? = null
) {
    val filteredProducts: List<ProductDto>
        get() {
            // The search is trimmed, so surrounding spaces never count, and a blank search returns
            // the whole product list; otherwise a product matches on a case-insensitive substring
            // in any of its four text fields.
            val query = search.trim()
            if (query.isBlank()) return products
            return products.filter { product ->
                product.description.contains(query, ignoreCase = true) ||
                    product.category.contains(query, ignoreCase = true) ||
                    product.size.contains(query, ignoreCase = true) ||
                    product.flavour.contains(query, ignoreCase = true)
            }
        }
}
