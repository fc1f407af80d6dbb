/*
 * Drives a shop management screen that shows whether the shop is open and where the bakery is,
 * exposing one immutable UI state through a StateFlow. Each action launches a coroutine in
 * viewModelScope that sets a busy flag, calls a repository and then writes back either fresh
 * values or an error text with atomic updates. A load runs once at construction, and opening,
 * closing and capturing the device location rewrite the same shared state.
 * onLocationPermissionDenied lets the screen report a refused permission without starting a
 * capture.
 */
package com.dorredor.ui.management

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.di.AppContainer
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class ManagementShopViewModel : ViewModel() {
    private val shopRepository = AppContainer.shopRepository
    private val catalogRepository = AppContainer.catalogRepository

    private val _state = MutableStateFlow(ManagementShopUiState())
    val state: StateFlow<ManagementShopUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // The spinner shows only while no latitude is known, so on first launch isLoading is
            // true but later refreshes reload quietly over the data already shown.
            _state.update { it.copy(isLoading = it.latitude == null, error = null) }
            val statusResult = shopRepository.status()
            val locationResult = catalogRepository.bakeryLocation()
            // Only one message is surfaced, and status is checked before location, so if both
            // calls fail the status error wins; a failure with a null message leaves error null.
            val firstError = listOf(statusResult, locationResult)
                .firstOrNull { it.isFailure }
                ?.exceptionOrNull()
                ?.message
            // Each field falls back to its previous value when its call failed, so a failed
            // refresh keeps the last known data on screen.
            _state.update {
                it.copy(
                    isLoading = false,
                    shopOpen = statusResult.getOrNull()?.open ?: it.shopOpen,
                    latitude = locationResult.getOrNull()?.latitude ?: it.latitude,
                    longitude = locationResult.getOrNull()?.longitude ?: it.longitude,
                    locationLabel = locationResult.getOrNull()?.label ?: it.locationLabel,
                    error = firstError
                )
            }
        }
    }

    fun setShopOpen(open: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, error = null) }
            // No guard stops overlapping calls, so a second toggle while saving can race the first
            // and whichever result arrives last sets shopOpen.
            val result = if (open) shopRepository.open() else shopRepository.close()
            result
                .onSuccess { status ->
                    _state.update {
                        // shopOpen takes the open flag returned by the repository, while the
                        // message text follows the requested flag.
                        it.copy(
                            isSaving = false,
                            shopOpen = status.open,
                            message = if (open) "Shop is now open" else "Shop is now closed"
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(
                            isSaving = false,
                            error = throwable.message
                        )
                    }
                }
        }
    }

    /**
     * Clearing message removes a leftover "Capturing GPS…" notice so it doesn't sit beside the
     * permission error.
     */
    fun onLocationPermissionDenied() {
        _state.update {
            it.copy(
                isUpdatingLocation = false,
                error = "Location permission is required to update the bakery GPS.",
                message = null
            )
        }
    }

    fun captureAndUpdateLocation(context: Context) {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    isUpdatingLocation = true,
                    error = null,
                    message = "Capturing GPS…"
                )
            }

            val client = LocationServices.getFusedLocationProviderClient(context.applicationContext)
            val cancellationTokenSource = CancellationTokenSource()
            // runCatching turns any failure of the location task into null, and the task itself
            // may also complete with null, so both cases reach the same error branch.
            val currentLocation = runCatching {
                client.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    cancellationTokenSource.token
                ).await()
            }.getOrNull()

            if (currentLocation == null) {
                _state.update {
                    it.copy(
                        isUpdatingLocation = false,
                        message = null,
                        error = "Couldn't read GPS. Turn on location services and try again."
                    )
                }
                return@launch
            }

            shopRepository.updateLocation(currentLocation.latitude, currentLocation.longitude)
                .onSuccess { location ->
                    _state.update {
                        // The displayed coordinates and label come from the repository's reply,
                        // not from the raw GPS fix.
                        it.copy(
                            isUpdatingLocation = false,
                            latitude = location.latitude,
                            longitude = location.longitude,
                            locationLabel = location.label,
                            message = "Bakery location updated",
                            error = null
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(
                            isUpdatingLocation = false,
                            message = null,
                            error = throwable.message ?: "Failed to update bakery location"
                        )
                    }
                }
        }
    }

    /**
     * Clears only the transient notice; any error stays in place.
     */
    fun clearLocationMessage() {
        _state.update { it.copy(message = null) }
    }
}
