/*
 * Drives the biker screen by holding one BikerUiState in a StateFlow that the UI observes. Each
 * action either edits that state directly or calls the order repository and, on success, reloads
 * the order list through refresh. Repository failures land in error, while GPS and permission
 * problems land in locationError. Location tracking is one coroutine kept in trackingJob that
 * takes a fix every PING_INTERVAL_MS and pings the server; syncLocationTracking starts it, and
 * stopLocationTracking and onCleared end it.
 */
package com.dorredor.ui.biker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.di.AppContainer
import com.dorredor.live.collectLiveOrderUpdates
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await


/**
 * True only for PICKED_UP and EN_ROUTE, so ASSIGNED and READY orders do not count as on the run.
 */
fun OrderDto.isOnDeliveryRun() =
    status == OrderStatus.PICKED_UP || status == OrderStatus.EN_ROUTE

class BikerViewModel : ViewModel() {
    private val orderRepository = AppContainer.orderRepository
    private val _state = MutableStateFlow(BikerUiState())
    val state: StateFlow<BikerUiState> = _state.asStateFlow()
    /**
     * A non-null, active job means tracking is running, and it is the only thing
     * syncLocationTracking checks before deciding whether to start a second loop.
     */
    private var trackingJob: Job? = null

    init {
        refresh()
        collectLiveOrderUpdates { refresh() }
    }

    fun refresh() {
        viewModelScope.launch {
            // Clearing error here means a successful reload also hides an earlier action failure;
            // on failure the old orders list is kept and only error changes.
            _state.update { it.copy(isLoading = true, error = null) }
            orderRepository.bikerOrders()
                .onSuccess { orders -> _state.update { it.copy(isLoading = false, orders = orders) } }
                .onFailure { error -> _state.update { it.copy(isLoading = false, error = error.message) } }
        }
    }

    fun updateStatus(orderId: Long, status: OrderStatus) {
        viewModelScope.launch {
            // On success the list is reloaded rather than patched locally; on failure isLoading is
            // left as it was and only error is set.
            orderRepository.bikerUpdateStatus(orderId, status)
                .onSuccess { refresh() }
                .onFailure { error -> _state.update { it.copy(error = error.message) } }
        }
    }

    /** Load/scan bags at bakery */
    fun loadOrder(orderId: Long) {
        viewModelScope.launch {
            orderRepository.bikerPickupFromBakery(orderId)
                .onSuccess { refresh() }
                .onFailure { error -> _state.update { it.copy(error = error.message) } }
        }
    }

    fun unloadOrder(orderId: Long) {
        viewModelScope.launch {
            orderRepository.bikerUnloadFromBakery(orderId)
                .onSuccess { refresh() }
                .onFailure { error -> _state.update { it.copy(error = error.message) } }
        }
    }

    fun pickupFromBakery(orderId: Long) = loadOrder(orderId)

    fun focusOrderOnMap(orderId: Long) {
        _state.update {
            it.copy(
                mapRouteTarget = BikerMapRouteTarget.CLIENT,
                focusedMapOrderId = orderId
            )
        }
    }

    fun focusRouteToBakery() {
        _state.update {
            it.copy(
                mapRouteTarget = BikerMapRouteTarget.BAKERY,
                focusedMapOrderId = null
            )
        }
    }

    fun loadBakeryLocation() {
        viewModelScope.launch {
            // Only success is handled, so on failure the default bakery position and label stay in
            // place.
            AppContainer.catalogRepository.bakeryLocation().onSuccess { bakery ->
                _state.update {
                    it.copy(
                        bakeryLat = bakery.latitude,
                        bakeryLng = bakery.longitude,
                        bakeryLabel = bakery.label
                    )
                }
            }
        }
    }

    fun clearMapFocus() {
        // Keeps mapRouteTarget as it is and only drops the focused order.
        _state.update { it.copy(focusedMapOrderId = null) }
    }

    /** Marks the order en route on the server */
    fun markEnRoute(orderId: Long) {
        updateStatus(orderId, OrderStatus.EN_ROUTE)
    }

    /** Moves an assigned order to picked up, or loads a ready one */
    fun markLoaded(orderId: Long) {
        // Reads the cached list, so an id missing since the last refresh is ignored with no server
        // call and no error.
        val order = _state.value.orders.find { it.id == orderId } ?: return
        // ASSIGNED goes through a status update and READY through the bakery pickup call; an order
        // already EN_ROUTE falls to else and nothing happens.
        when (order.status) {
            OrderStatus.ASSIGNED -> updateStatus(orderId, OrderStatus.PICKED_UP)
            OrderStatus.READY -> loadOrder(orderId)
            else -> Unit
        }
    }

    /** Marks all assigned and picked-up orders en route, picking up assigned ones first */
    fun startTrip() {
        viewModelScope.launch {
            // The queue is a snapshot taken when the coroutine starts, so refreshes during the
            // loop do not change it.
            val queue = _state.value.orders.filter {
                it.status == OrderStatus.PICKED_UP || it.status == OrderStatus.ASSIGNED
            }
            if (queue.isEmpty()) return@launch
            _state.update { it.copy(error = null) }
            // Orders are sent one at a time in list order: for [A ASSIGNED, B PICKED_UP] the calls
            // are A to PICKED_UP, A to EN_ROUTE, then B to EN_ROUTE. Any failure stops the loop,
            // leaving earlier orders already changed on the server and skipping refresh.
            for (order in queue) {
                if (order.status == OrderStatus.ASSIGNED) {
                    val picked = orderRepository.bikerUpdateStatus(order.id, OrderStatus.PICKED_UP)
                    if (picked.isFailure) {
                        _state.update { it.copy(error = picked.exceptionOrNull()?.message) }
                        return@launch
                    }
                }
                orderRepository.bikerUpdateStatus(order.id, OrderStatus.EN_ROUTE).onFailure { error ->
                    _state.update { it.copy(error = error.message) }
                    return@launch
                }
            }
            refresh()
        }
    }

    /** @see startTrip */
    fun startRoute() = startTrip()
    fun onLocationPermissionDenied() {
        _state.update {
            it.copy(locationError = "Location access is needed to show your position and calculate routes.")
        }
    }

    fun refreshLocationNow(context: Context) {
        viewModelScope.launch {
            updateLocationFromGps(context.applicationContext)
        }
    }

    fun syncLocationTracking(context: Context, enabled: Boolean) {
        if (!enabled) {
            stopLocationTracking()
            return
        }
        if (!hasLocationPermission(context)) {
            _state.update {
                it.copy(locationError = "Location access is needed to show your route. You can enable it in Settings.")
            }
            return
        }
        // A second enable while the loop runs only takes one extra fix instead of launching a
        // parallel loop.
        if (trackingJob?.isActive == true) {
            refreshLocationNow(context)
            return
        }
        // The first fix is taken at once, then one every PING_INTERVAL_MS until the job is
        // cancelled; applicationContext keeps the loop from holding the caller's context.
        trackingJob = viewModelScope.launch {
            _state.update { it.copy(trackingLocation = true) }
            updateLocationFromGps(context.applicationContext)
            while (isActive) {
                delay(PING_INTERVAL_MS)
                updateLocationFromGps(context.applicationContext)
            }
        }
    }

    fun stopLocationTracking() {
        trackingJob?.cancel()
        trackingJob = null
        // trackingLocation is only set false here, and true only inside the tracking job.
        _state.update { it.copy(trackingLocation = false) }
    }

    private suspend fun updateLocationFromGps(context: Context) {
        // Permission is checked on every tick because it can be revoked while the loop is running.
        if (!hasLocationPermission(context)) {
            _state.update {
                it.copy(locationError = "Location access is needed to show your route. You can enable it in Settings.")
            }
            return
        }

        val location = readGps(context)
        // A missing fix keeps the previous lastLat and lastLng; only locationError changes.
        if (location == null) {
            _state.update {
                it.copy(locationError = "We couldn't find your GPS fix. Turn on location services and try again.")
            }
            return
        }

        _state.update {
            it.copy(
                locationError = null,
                lastLat = location.latitude,
                lastLng = location.longitude
            )
        }

        // The ping runs after local state is updated, and its failure goes to the general error
        // field, not locationError.
        orderRepository.locationPing(location.latitude, location.longitude)
            .onFailure { error -> _state.update { it.copy(error = error.message) } }
    }

    private suspend fun readGps(context: Context): Location? {
        val client = LocationServices.getFusedLocationProviderClient(context)
        val cancellation = CancellationTokenSource()
        // A current high-accuracy fix is tried first; if it throws or yields null, the last known
        // location is used, and null is returned when that also fails.
        runCatching {
            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellation.token).await()
        }.getOrNull()?.let { return it }

        return runCatching { client.lastLocation.await() }.getOrNull()
    }

    private fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    override fun onCleared() {
        stopLocationTracking()
        super.onCleared()
    }

    companion object {
        /**
         * Default bakery coordinates in BikerUiState until loadBakeryLocation succeeds.
         */
        const val MOCK_LAT = -20.5333
        const val MOCK_LNG = 29.0667

        private const val PING_INTERVAL_MS = 5_000L
    }
}
