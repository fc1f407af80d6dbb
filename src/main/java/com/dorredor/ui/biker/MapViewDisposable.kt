package com.dorredor.ui.biker

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import org.osmdroid.views.MapView

internal class MapViewDisposable(
    private val mapViewRefDelegate: MutableState<MapView?>,
) : DisposableEffectResult {
    /**
     * Pauses the map when the effect leaves; nothing happens if no map was stored.
     */
    override fun dispose() {
        mapViewRefDelegate.value?.onPause()
    }
}
