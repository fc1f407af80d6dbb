/*
 * Immutable snapshot of the adjustments screen: loading and submitting flags, loaded adjustments,
 * and one-shot error or success text.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.AccountAdjustmentDto

data class AccountingAdjustmentsUiState(
    val isLoading: Boolean = true,
    val adjustments: List<AccountAdjustmentDto> = emptyList(),
    val isSubmitting: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
