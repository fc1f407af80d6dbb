/*
 * Extension functions let a ViewModel subscribe to LiveUpdateClient.events, filter by the event's
 * type string and pass matches to a callback. Each call launches its own coroutines in
 * viewModelScope, so they run until the ViewModel is cleared, and calling a function twice adds a
 * second collector.
 */
package com.dorredor.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val DASHBOARD_POLL_INTERVAL_MS = 60_000L
private const val LIVE_REFRESH_DEBOUNCE_MS = 750L

/**
 * Passes on staff login/logout and order events and drops every other type.
 */
fun ViewModel.collectLiveOrderUpdates(
    onEvent: (LiveUpdateEvent) -> Unit = {}
) {
    viewModelScope.launch {
        LiveUpdateClient.events.collect { event ->
            when (event.type) {
                "STAFF_LOGGED_IN",
                "STAFF_LOGGED_OUT",
                "ORDER_CREATED",
                "ORDER_STATUS" -> onEvent(event)
            }
        }
    }
}

fun ViewModel.collectLiveDashboardRefresh(
    onRefresh: () -> Unit
) {
    viewModelScope.launch {
        var debounceJob: Job? = null
        LiveUpdateClient.events.collect { event ->
            if (event.type == "ORDER_CREATED" || event.type == "ORDER_STATUS") {
                // Restart the pending refresh so a burst of order events triggers a single refresh
                debounceJob?.cancel()
                // With order events at 0, 300 and 600 ms, the first two jobs are cancelled, so
                // onRefresh runs once, at 1350 ms.
                debounceJob = launch {
                    delay(LIVE_REFRESH_DEBOUNCE_MS)
                    onRefresh()
                }
            }
        }
    }
    // Periodic refresh in addition to the live events
    viewModelScope.launch {
        // Polls every 60 s whatever events arrive, so it can fire close to a debounced refresh.
        while (true) {
            delay(DASHBOARD_POLL_INTERVAL_MS)
            onRefresh()
        }
    }
}

fun ViewModel.collectLiveBikerLocations(
    onEvent: (LiveUpdateEvent) -> Unit = {}
) {
    viewModelScope.launch {
        LiveUpdateClient.events.collect { event ->
            if (event.type == "BIKER_LOCATION") {
                onEvent(event)
            }
        }
    }
}
