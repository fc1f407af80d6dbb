/*
 * Shows a full-screen osmdroid map centred on a fixed bakery point, with biker markers drawn from
 * the view model's state and a card at the bottom listing the same bikers. State flows from the
 * view model into bikerLocations, which the AndroidView update block turns into markers and the
 * card turns into text rows. The MapView is built once in factory, and its reference is kept in
 * Compose state so a DisposableEffect can resume and pause it. The osmdroid configuration is
 * loaded from the "osmdroid" shared preferences when the screen is first composed.
 */
package com.dorredor.ui.management

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * These coordinates serve as both the initial map centre and the position of the bakery marker.
 */
private const val BAKERY_LAT = -20.5333
private const val BAKERY_LNG = 29.0667

@Composable
fun ManagementMapScreen(
    viewModel: ManagementMapViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so state updates stop arriving while the screen is below
    // the started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        Configuration.getInstance().load(context, context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
    }

    // Keyed on state.locations, so a new list causes a recomposition that makes AndroidView rerun
    // its update block with the new markers.
    val bikerLocations = remember(state.locations) { state.locations }
    // This is set from both factory and update, so the lifecycle effect always has the live
    // MapView.
    var mapViewRef by remember { mutableStateOf<MapView?>(null) }

    // Because the effect is keyed on the reference, it restarts when the reference changes from
    // null to the view; onDispose reads the reference at that moment, so it pauses whichever
    // MapView is currently held.
    DisposableEffect(mapViewRef) {
        mapViewRef?.onResume()
        onDispose { mapViewRef?.onPause() }
    }

    // Children stack in order, so the status card is drawn over the map.
    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                MapView(ctx).apply {
                    // Standard OSM tiles; multi-touch enables pinch zoom, starting at level 14.
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    controller.setZoom(14.0)
                    controller.setCenter(GeoPoint(BAKERY_LAT, BAKERY_LNG))
                    overlays.add(
                        Marker(this).apply {
                            position = GeoPoint(BAKERY_LAT, BAKERY_LNG)
                            // The update block identifies this marker by its "Bakery" title and
                            // keeps it while it removes every other Marker overlay.
                            title = "Bakery"
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        },
                    )
                    // Writing to state here triggers a recomposition, which starts the resume
                    // effect for the new view.
                    mapViewRef = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { mapView ->
                mapViewRef = mapView
                // Replace biker markers, keeping the bakery marker.
                mapView.overlays.removeAll { it is Marker && it.title != "Bakery" }
                bikerLocations.forEach { loc ->
                    mapView.overlays.add(
                        Marker(mapView).apply {
                            // The update block adds one marker per location, titled with the
                            // biker's username.
                            position = GeoPoint(loc.latitude, loc.longitude)
                            title = loc.bikerUsername
                            // When recordedAt is null, the snippet shows "Live" instead of a
                            // timestamp.
                            snippet = loc.recordedAt ?: "Live"
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        },
                    )
                }
                mapView.invalidate()
            },
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            // The spinner is shown only while the view model reports loading.
            if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = PddAuthPrimary)
            }
            ErrorText(state.error)
            OfficeBorderedCard {
                Text(text = "Live bikers", color = PddAuthText, style = MaterialTheme.typography.titleSmall)
                // The "Updated" line appears only when lastUpdated is non-null.
                state.lastUpdated?.let {
                    Text(
                        text = "Updated $it",
                        color = PddAuthTextMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The empty-state hint is hidden during loading; with an empty list, the else
                // branch then renders no rows under the heading.
                if (bikerLocations.isEmpty() && !state.isLoading) {
                    Text(
                        text = "No biker GPS yet — bikers share location while delivering.",
                        color = PddAuthTextMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Each biker gets one row showing its raw latitude and longitude, in the same
                    // order as its marker.
                    bikerLocations.forEach { loc ->
                        Text(
                            text = "${loc.bikerUsername}: ${loc.latitude}, ${loc.longitude}",
                            color = PddAuthTextMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
