package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AccountingReportsViewModel : ViewModel() {
    private val repository = AppContainer.managementRepository
    private val _state = MutableStateFlow(AccountingReportsUiState())
    val state: StateFlow<AccountingReportsUiState> = _state.asStateFlow()
    private var refreshJob: Job? = null

    init { refresh() }

    fun setPeriodType(period: String) {
        _state.update { it.copy(period = period) }
        refresh()
    }

    fun setYear(year: Int) {
        _state.update { it.copy(year = year) }
        refresh()
    }

    fun setMonth(month: Int) {
        _state.update { it.copy(month = month) }
        refresh()
    }

    fun setQuarter(quarter: Int) {
        _state.update { it.copy(quarter = quarter) }
        refresh()
    }

    fun refresh() {
        // A newer selection replaces the request still running, so an older report never lands
        // over the one shown as selected.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // State is read once here, so later setter calls start their own refresh rather than
            // altering this request.
            val current = _state.value
            // Only show the loading indicator while no report has been loaded yet
            _state.update { it.copy(isLoading = it.report == null, error = null) }
            // Month is sent only for MONTH and quarter only for QUARTER; any other period sends
            // neither.
            val result = repository.accountingReport(
                period = current.period,
                year = current.year,
                month = if (current.period == "MONTH") current.month else null,
                quarter = if (current.period == "QUARTER") current.quarter else null
            )
            // The repository turns the cancellation into a failed Result; a replaced request stops here.
            ensureActive()
            // On failure the previous report stays beside the error message; the error was already
            // cleared before the request.
            result.onSuccess { report ->
                _state.update { it.copy(isLoading = false, report = report) }
            }.onFailure { error ->
                _state.update { it.copy(isLoading = false, error = error.message) }
            }
        }
    }
}
