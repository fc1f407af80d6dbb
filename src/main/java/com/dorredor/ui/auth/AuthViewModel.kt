/*
 * Runs login and registration through the shared auth repository and exposes progress as a
 * read-only state flow. Each call marks loading, then a coroutine in the view model's scope stores
 * either the response or the error message.
 */
package com.dorredor.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorredor.di.AppContainer

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AuthViewModel : ViewModel() {
    private val authRepository = AppContainer.authRepository
    private val _state = MutableStateFlow(AuthUiState())
    val state = _state.asStateFlow()

    fun login(username: String, password: String) {
        if (_state.value.isLoading) return // Double trigger protection
        // Clearing error and success here keeps a stale result from showing while the new request
        // runs.
        _state.update { it.copy(isLoading = true, error = null, success = null) }
        viewModelScope.launch {
            // On failure only the exception message is kept; if it is null, error stays null with
            // loading false.
            authRepository.login(username, password).onSuccess { res ->
                _state.update { it.copy(isLoading = false, success = res) }
            }.onFailure { e -> _state.update { it.copy(isLoading = false, error = e.message) } }
        }
    }

    fun register(username: String, password: String, phone: String) {
        if (_state.value.isLoading) return // Double trigger protection
        _state.update { it.copy(isLoading = true, error = null, success = null) }
        viewModelScope.launch {
            authRepository.register(username, password, phone).onSuccess { res ->
                _state.update { it.copy(isLoading = false, success = res) }
            }.onFailure { e -> _state.update { it.copy(isLoading = false, error = e.message) } }
        }
    }

    /**
     * Resets only the response and loading flag; any error message stays.
     */
    fun clearSuccess() {
        _state.update { it.copy(isLoading = false, success = null) }
    }
}
