/*
 * Loads recent order reviews from the management repository into a StateFlow that the screen
 * observes. Each call to refresh launches a new load in viewModelScope, and every outcome ends
 * with isLoading false.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.repository.ManagementRepository
import com.dorredor.data.repository.userMessage
import com.dorredor.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ManagementReviewsViewModel : ViewModel() {
    private val repository = AppContainer.managementRepository

    private val _state = MutableStateFlow(ManagementReviewsUiState())
    val state: StateFlow<ManagementReviewsUiState> = _state.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            // Only show the blocking loader when there is nothing to display yet
            val showBlockingLoader = _state.value.reviews.isEmpty()
            // The old error is cleared before the request, so a stale message never stays next to
            // a new attempt.
            _state.update { it.copy(isLoading = showBlockingLoader, error = null) }
            // Asks for 20 reviews. On success the list replaces the old one. On failure the
            // earlier reviews stay on screen and only the userMessage text is set as the error.
            repository.recentReviews(limit = 20)
                .onSuccess { reviews ->
                    _state.update { it.copy(isLoading = false, reviews = reviews, error = null) }
                }
                .onFailure { e ->
                    _state.update { it.copy(isLoading = false, error = e.userMessage()) }
                }
        }
    }
}
