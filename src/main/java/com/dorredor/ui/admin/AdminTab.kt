package com.dorredor.ui.admin

/**
 * AdminUiState.tab may also be null, meaning no tab chosen.
 */
enum class AdminTab { PRODUCTS, LOOKUPS, BRACKETS, USERS }
