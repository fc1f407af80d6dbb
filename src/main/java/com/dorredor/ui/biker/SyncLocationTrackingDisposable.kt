package com.dorredor.ui.biker

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

internal class SyncLocationTrackingDisposable(
    private val viewModel: BikerViewModel,
    private val context: Context,
) : DisposableEffectResult {
    /**
     * Stops location tracking when the effect leaves, passing the application context.
     */
    override fun dispose() {
        viewModel.syncLocationTracking(context.applicationContext, false)
    }
}
