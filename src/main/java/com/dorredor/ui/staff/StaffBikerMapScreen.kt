/*
 * Shows kitchen staff a full-screen OpenStreetMap view of bikers' reported GPS positions, with a
 * status card laid over the bottom edge. Each change to the view model's state recomposes the
 * screen. The AndroidView update block then rebuilds the biker markers on the same MapView, while
 * the bakery marker, added once when the view is created, stays in place. The MapView is also kept
 * in Compose state so that a DisposableEffect can resume it and pause it.
 */
package com.dorredor.ui.staff

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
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
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * These fixed coordinates serve both as the map's starting center and as the bakery marker's
 * position.
 */
private const val BAKERY_LAT = -20.5333
private const val BAKERY_LNG = 29.0667

@Composable
fun StaffBikerMapScreen(viewModel: StaffBikerMapViewModel = viewModel()) {
    // Collection stops while the lifecycle is below STARTED, so the map does not get location
    // updates in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Because the key is Unit, osmdroid settings load from the private "osmdroid" preferences only
    // once each time the screen enters composition.
    LaunchedEffect(Unit) {
        Configuration.getInstance().load(
            context,
            context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE),
        )
    }

    // Keyed on the list instance, so a new locations list from the view model gives a new value
    // here and the update block runs again.
    val bikerLocations = remember(state.locations) { state.locations }
    // Starts as null and is filled in by the factory, which rekeys the DisposableEffect below.
    var mapViewRef by remember { mutableStateOf<MapView?>(null) }

    // On the first run the reference is still null, so nothing happens. After the factory stores
    // the view, the effect runs again and resumes it. It pauses the view when the screen leaves
    // composition or the reference changes.
    DisposableEffect(mapViewRef) {
        mapViewRef?.onResume()
        onDispose { mapViewRef?.onPause() }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                MapView(ctx).apply {
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    // Zoom and center are set only in the factory, so later marker updates keep
                    // whatever pan and zoom the user has chosen.
                    controller.setZoom(14.0)
                    controller.setCenter(GeoPoint(BAKERY_LAT, BAKERY_LNG))
                    overlays.add(
                        Marker(this).apply {
                            position = GeoPoint(BAKERY_LAT, BAKERY_LNG)
                            title = "Bakery"
                            // With a bottom anchor, the tip of the pin sits on the coordinate
                            // rather than the middle of the icon.
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        },
                    )
                    // Storing the view here writes Compose state, which triggers the effect above.
                    mapViewRef = this
                }
            },
            update = { mapView ->
                mapViewRef = mapView
                // Replace all biker markers; the bakery marker stays.
                mapView.overlays.removeAll { overlay ->
                    overlay is Marker && overlay.title != "Bakery"
                }
                bikerLocations.forEach { loc ->
                    mapView.overlays.add(
                        Marker(mapView).apply {
                            position = GeoPoint(loc.latitude, loc.longitude)
                            title = loc.bikerUsername
                            // When recordedAt is null, the marker's snippet shows "Live" instead.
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
            if (state.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            ErrorText(state.error)

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Biker map (kitchen only)", style = MaterialTheme.typography.titleSmall)
                    state.lastUpdated?.let { Text("Updated $it", style = MaterialTheme.typography.bodySmall) }
                    // While loading, an empty list falls through to the else branch, which renders
                    // nothing, so the empty-state hint never appears next to the spinner.
                    if (bikerLocations.isEmpty() && !state.isLoading) {
                        Text(
                            "No biker GPS yet — bikers share location automatically while delivering.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // Lists the same locations as the markers, one line per biker, with raw
                        // latitude and longitude.
                        bikerLocations.forEach { loc ->
                            Text(
                                "${loc.bikerUsername}: ${loc.latitude}, ${loc.longitude}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
