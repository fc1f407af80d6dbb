/*
 * Shows vehicle GPS positions from ManagementFleetMapViewModel on an osmdroid map inside Compose,
 * either for every vehicle or for the one whose id is passed in. The view model's state is
 * collected into uiState and filtered into a remembered marker list. The AndroidView update block
 * clears and rebuilds all map overlays from that list. The MapView reference that the factory and
 * update blocks store in state drives the resume and pause calls. A panel at the bottom shows
 * loading, errors, the last update time and an empty-state hint.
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * These fixed coordinates set the map's first center and place the Bakery marker, so the map stays
 * here whenever no vehicle marker exists.
 */
private const val DEFAULT_LAT = -20.5333
private const val DEFAULT_LNG = 29.0667

@Composable
fun ManagementFleetMapScreen(
    vehicleId: Long? = null,
    onBack: () -> Unit,
    viewModel: ManagementFleetMapViewModel = viewModel(),
) {
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val screenTitle = if (vehicleId == null) "All vehicles" else "Vehicle on map"
    // The filter runs again only when vehicleId or the locations list changes; for example,
    // vehicleId 7 keeps only entries whose vehicleId is 7, which may be several entries or none.
    val markers = remember(vehicleId, uiState.locations) {
        val all = uiState.locations
        if (vehicleId == null) all else all.filter { it.vehicleId == vehicleId }
    }

    // The Unit key runs this load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        Configuration.getInstance().load(
            context,
            context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE),
        )
    }

    // This stays null until the factory assigns the created view, and the DisposableEffect below
    // reads it.
    var mapView by remember { mutableStateOf<MapView?>(null) }

    // On the first run mapView is null, so nothing happens; once the factory stores the view, the
    // key changes, the effect runs again and calls onResume, and leaving the screen calls onPause
    // on the view then held in state.
    DisposableEffect(mapView) {
        mapView?.onResume()
        onDispose { mapView?.onPause() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ScreenTitle(screenTitle) },
                navigationIcon = { BackNavigationIcon(onBack = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PddSurface),
            )
        },
        containerColor = PddBackground,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The factory builds the view once, while update runs after it and again whenever
            // markers, which it reads, changes.
            AndroidView(
                factory = { ctx ->
                    MapView(ctx).apply {
                        // The zoom and center set here apply only when the view is created; later
                        // re-centering happens in update.
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        controller.setZoom(14.0)
                        controller.setCenter(GeoPoint(DEFAULT_LAT, DEFAULT_LNG))
                        mapView = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { map ->
                    mapView = map
                    map.overlays.clear()
                    // Fixed marker for the bakery itself at the default position
                    map.overlays += Marker(map).apply {
                        // Overlays are cleared at the start of each update, so this marker is
                        // added every time and is present even when markers is empty.
                        position = GeoPoint(DEFAULT_LAT, DEFAULT_LNG)
                        title = "Bakery"
                        // A bottom-center anchor puts the pin's tip on the coordinate.
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    }
                    markers.forEach { loc ->
                        map.overlays += Marker(map).apply {
                            position = GeoPoint(loc.latitude, loc.longitude)
                            // With registration R1, name N and biker U this gives "R1 · N (U)". A
                            // blank name is skipped, but a non-null biker username is appended
                            // even if it is blank.
                            title = buildString {
                                append(loc.registrationNumber)
                                loc.vehicleName?.takeIf { it.isNotBlank() }?.let { append(" · $it") }
                                loc.bikerUsername?.let { append(" ($it)") }
                            }
                            // A null recordedAt is shown as "Live".
                            snippet = loc.recordedAt ?: "Live"
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        }
                    }
                    val first = markers.firstOrNull()
                    if (first != null) {
                        // Only the first marker in list order sets the center, and the zoom is
                        // left unchanged; with no markers the map keeps its current center.
                        map.controller.setCenter(GeoPoint(first.latitude, first.longitude))
                    }
                    map.invalidate()
                },
            )

            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(16.dp),
            ) {
                if (uiState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = PddAuthPrimary,
                    )
                }
                // ErrorText receives the error as is, including when it is null.
                ErrorText(uiState.error)
                Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text(
                        text = if (vehicleId == null) "Tracked vehicles" else "Selected vehicle",
                        color = PddText,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The "Updated" line appears only when lastUpdated is non-null.
                    uiState.lastUpdated?.let {
                        Text(
                            text = "Updated $it",
                            color = PddTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // This hint waits until loading ends, so it does not flash during the first
                    // fetch, and it also appears in all-vehicles mode when no locations exist.
                    if (markers.isEmpty() && !uiState.isLoading) {
                        Text(
                            text = "No GPS for this vehicle yet — location appears once the biker shares it on duty.",
                            color = PddTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
