/*
 * Drives the checkout screen by holding one immutable CheckoutUiState in a StateFlow and replacing
 * it through copy() after each edit or async result. Creation starts loading note suggestions. A
 * location fix stores the coordinates and then fetches a delivery quote for them. Placing an order
 * reads the cart from AppContainer's cartStore and checks the stored location, quote and landmark
 * before sending it. Failures are reported in three separate fields: a general message, a landmark
 * message and a location message.
 */
package com.dorredor.ui.client

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.remote.OrderLineRequest
import com.dorredor.data.repository.CatalogRepository
import com.dorredor.data.repository.OrderRepository
import com.dorredor.data.repository.checkoutOrderError
import com.dorredor.data.repository.isLandmarkValidationMessage
import com.dorredor.data.repository.sanitizeMessage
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

class CheckoutViewModel : ViewModel() {
    private val catalogRepository: CatalogRepository = AppContainer.catalogRepository
    private val orderRepository: OrderRepository = AppContainer.orderRepository
    val cartStore = AppContainer.cartStore

    /**
     * Every change goes through update(), which applies the lambda atomically, so coroutines
     * finishing at the same time do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(CheckoutUiState())
    val state: StateFlow<CheckoutUiState> = _state.asStateFlow()

    init {
        loadSuggestions()
    }

    fun onLocationPermissionDenied() {
        _state.update {
            it.copy(
                locating = false,
                locationError = "Location permission is required for delivery",
            )
        }
    }

    fun setLandmark(value: String) {
        _state.update {
            // Both error fields are cleared so that a stale landmark or order warning disappears
            // as soon as the user edits the landmark.
            it.copy(landmark = value, errorMessage = null, landmarkError = null)
        }
    }

    fun setNotes(value: String) {
        _state.update { it.copy(notes = value, errorMessage = null) }
    }

    fun setOptOutDelivery(value: Boolean) {
        _state.update { it.copy(optOutDelivery = value) }
    }

    fun appendNoteSuggestion(text: String) {
        _state.update {
            val current = it.notes.trim()
            // Existing notes are trimmed first, so notes " Gate 2 " plus "Ring bell" become "Gate
            // 2; Ring bell", and blank notes become just "Ring bell".
            val next = if (current.isEmpty()) text else "$current; $text"
            it.copy(notes = next)
        }
    }

    /**
     * The location permission is not checked in this method, and the lint warning for that is
     * suppressed.
     */
    @SuppressLint("MissingPermission")
    fun loadDeliveryLocation(context: Context) {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    locating = true,
                    errorMessage = null,
                    locationError = null,
                )
            }
            // Using the application context keeps the location client from holding a reference to
            // an Activity that may outlive the ViewModel.
            val client = LocationServices.getFusedLocationProviderClient(context.applicationContext)
            val tokenSource = CancellationTokenSource()
            // runCatching turns any exception from the request or from await() into null, so a
            // failure takes the same path as a missing fix.
            val location = runCatching {
                client.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    tokenSource.token,
                ).await()
            }.getOrNull()

            if (location != null) {
                _state.update {
                    it.copy(
                        lat = location.latitude,
                        lng = location.longitude,
                        locating = false,
                        locationError = null,
                    )
                }
                // The quote depends on the coordinates, so it is refetched only after a new fix
                // has been stored.
                refreshQuote()
            } else {
                _state.update {
                    it.copy(
                        locating = false,
                        locationError = "We couldn't find your location. Turn on location services and try again.",
                    )
                }
            }
        }
    }

    fun refreshQuote() {
        // Without both coordinates this returns silently and leaves the quoting flag untouched.
        val lat = _state.value.lat ?: return
        val lng = _state.value.lng ?: return
        viewModelScope.launch {
            _state.update { it.copy(quoting = true, errorMessage = null) }
            catalogRepository.deliveryQuote(lat, lng)
                .onSuccess { quote ->
                    _state.update { it.copy(quoting = false, quote = quote) }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(quoting = false, errorMessage = sanitizeMessage(error.message))
                    }
                }
        }
    }

    /**
     * Checks run in a fixed order: empty cart, then location, then deliverability, then landmark.
     * Only the first failure is reported, and the empty cart case returns without any message.
     */
    fun placeOrder() {
        val items = cartStore.items.value
        if (items.isEmpty()) return
        val lat = _state.value.lat
        val lng = _state.value.lng
        if (lat == null || lng == null) {
            _state.update {
                it.copy(errorMessage = "We need your delivery location before we can place the order.")
            }
            return
        }
        val quote = _state.value.quote
        // A null quote, whether not yet fetched or failed, counts as undeliverable. With
        // optOutDelivery true, even a null quote passes through to the landmark check.
        if (!_state.value.optOutDelivery && (quote == null || !quote.deliverable)) {
            _state.update {
                it.copy(errorMessage = "This location is outside our delivery range. Please call us directly to arrange delivery.")
            }
            return
        }
        if (_state.value.landmark.isBlank()) {
            _state.update {
                it.copy(
                    errorMessage = null,
                    landmarkError = "Please enter a landmark or address note for delivery.",
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(placing = true, errorMessage = null, landmarkError = null) }
            // The items were read before launch, so the order reflects the cart at the moment
            // placeOrder was called.
            val lines = items.map { OrderLineRequest(it.productId, it.quantity) }
            orderRepository.createOrder(
                lines = lines,
                notes = _state.value.notes.ifBlank { null },
                lat = lat,
                lng = lng,
                landmark = _state.value.landmark.trim(),
            )
                .onSuccess { order ->
                    cartStore.clear()
                    // orderPlaced takes the new order id, and the cart has already been emptied on
                    // the line above.
                    _state.update {
                        it.copy(
                            placing = false,
                            orderPlaced = order.id,
                        )
                    }
                }
                .onFailure { error ->
                    val message = checkoutOrderError(error)
                    _state.update {
                        // The failure message goes either to the landmark field or to the general
                        // field, and the other field is cleared so that only one error shows.
                        if (isLandmarkValidationMessage(message)) {
                            it.copy(placing = false, landmarkError = message, errorMessage = null)
                        } else {
                            it.copy(placing = false, errorMessage = message, landmarkError = null)
                        }
                    }
                }
        }
    }

    private fun loadSuggestions() {
        viewModelScope.launch {
            // A failure is ignored, so noteSuggestions keeps its default value.
            catalogRepository.noteSuggestions().onSuccess { notes ->
                _state.update { it.copy(noteSuggestions = notes) }
            }
        }
    }
}
