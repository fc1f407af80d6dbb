/*
 * Holds the accounting sales screen state: the sales list, the loading and submitting flags, and
 * an error or message text.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.AccountingSaleDto

data class AccountingSalesUiState(
    val isLoading: Boolean = true,
    val sales: List<AccountingSaleDto> = emptyList(),
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
