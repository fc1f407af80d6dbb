/*
 * Holds the admin screen's state in one immutable value: the chosen tab, a loading flag, the
 * fetched lists for products, categories, sizes, flavours, brackets and users, whether the shop is
 * open, and optional error and notice texts.
 */
package com.dorredor.ui.admin

import com.dorredor.data.remote.CategoryDto
import com.dorredor.data.remote.DistanceBracketDto
import com.dorredor.data.remote.FlavourDto
import com.dorredor.data.remote.ProductDto
import com.dorredor.data.remote.SizeDto
import com.dorredor.data.remote.UserAdminDto

data class AdminUiState(
    val tab: AdminTab? = null,
    val loading: Boolean = false,
    val products: List<ProductDto> = emptyList(),
    val categories: List<CategoryDto> = emptyList(),
    val sizes: List<SizeDto> = emptyList(),
    val flavours: List<FlavourDto> = emptyList(),
    val brackets: List<DistanceBracketDto> = emptyList(),
    val users: List<UserAdminDto> = emptyList(),
    val shopOpen: Boolean = false,
    val error: String? = null,
    val notice: String? = null
)
