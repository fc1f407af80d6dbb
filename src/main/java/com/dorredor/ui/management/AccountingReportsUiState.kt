/*
 * Holds the accounting report screen state: loading and error flags, the chosen period type with
 * its year, month and quarter, and the loaded report.
 */
package com.dorredor.ui.management

import com.dorredor.data.remote.AccountingReportDto
import java.time.LocalDate

/**
 * Date defaults are read from today's date when the state is created; May gives quarter (5-1)/3+1
 * = 2.
 */
data class AccountingReportsUiState(
    val isLoading: Boolean = true,
    val period: String = "MONTH",
    val year: Int = LocalDate.now().year,
    val month: Int = LocalDate.now().monthValue,
    val quarter: Int = ((LocalDate.now().monthValue - 1) / 3) + 1,
    val report: AccountingReportDto? = null,
    val error: String? = null
)
