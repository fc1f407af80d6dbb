/*
 * Shows the biker's delivery map: an osmdroid map with a bakery pin, the biker's own pin, one pin
 * per visible order and a driving route line, plus a bottom card that sums up the route or lists
 * the deliveries. The view model's state is turned into derived order lists, and those feed three
 * effects: one redraws every overlay, one fits the camera, and one polls for a route toward the
 * bakery or the focused order, depending on mapRouteTarget. The MapView is created once by
 * AndroidView and kept in mapViewRef, and the effects that touch it do nothing until it exists.
 * Location permission is checked on entry, and location tracking is switched on while the screen
 * is shown and off when it leaves.
 */
package com.dorredor.ui.biker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddInfo
import com.dorredor.ui.theme.PddOnPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * The route tag is matched by polyline title when old route lines are removed; the bakery and
 * biker tags are only stored as a marker's relatedObject.
 */
private const val BAKERY_OVERLAY_TAG = "bakery"
private const val BIKER_OVERLAY_TAG = "biker"
private const val ROUTE_OVERLAY_TAG = "route"

/**
 * Reads everything from viewModel.state; when onBack is null the back button is not drawn.
 */
@Composable
fun BikerClientLocationsScreen(
    viewModel: BikerViewModel,
    onBack: (() -> Unit)? = null,
) {
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Recomputed only when the orders list changes, keeping the orders for which
    // isBikerMapOverviewPin returns true.
    val activeOrders = remember(uiState.orders) {
        uiState.orders.filter(OrderDto::isBikerMapOverviewPin)
    }
    // Searches all orders, not only the pinned ones, so the focused order can lie outside the pin
    // filter; null when no id is set or no order has that id.
    val focusedOrder = remember(uiState.focusedMapOrderId, uiState.orders) {
        uiState.focusedMapOrderId?.let { focusId ->
            uiState.orders.find { it.id == focusId }
        }
    }
    // Adds the focused order when the filter left it out, so it always gets a pin; e.g. active
    // [1,2] with focus 5 gives [1,2,5], while focus 2 leaves [1,2] with no duplicate.
    val visibleOrders = remember(activeOrders, focusedOrder) {
        if (focusedOrder != null && activeOrders.none { it.id == focusedOrder.id }) {
            activeOrders + focusedOrder
        } else {
            activeOrders
        }
    }
    // Held in state so that effects keyed on its value run again once the AndroidView factory
    // stores the map.
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    // Last route result from the polling loop; it is only replaced when a fetch returns or a wait
    // branch resets it.
    val routeState = remember { mutableStateOf(BikerDrivingRoute()) }
    // True only while a fetch is running; the card uses it to show a spinner when there is no
    // summary yet.
    val routeLoading = remember { mutableStateOf(false) }

    // Null when deviceGps gives nothing for the last coordinates; the biker marker is then skipped
    // and the camera falls back to the all-orders fit.
    val bikerPoint = remember(uiState.lastLat, uiState.lastLng) {
        deviceGps(uiState.lastLat, uiState.lastLng)?.let { GeoPoint(it.lat, it.lng) }
    }
    val bakeryPoint = remember(uiState.bakeryLat, uiState.bakeryLng) {
        GeoPoint(uiState.bakeryLat, uiState.bakeryLng)
    }
    // A grant refreshes the location at once and starts tracking; a refusal is passed to the view
    // model.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            viewModel.refreshLocationNow(context.applicationContext)
            viewModel.syncLocationTracking(context.applicationContext, true)
        } else {
            viewModel.onLocationPermissionDenied()
        }
    }

    // Runs once per entry to the screen: loads osmdroid settings from a private preferences file,
    // loads the bakery location and orders, then refreshes the location or asks for permission.
    LaunchedEffect(Unit) {
        Configuration.getInstance().load(context, context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        viewModel.loadBakeryLocation()
        viewModel.refresh()
        val hasLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (hasLocation) {
            viewModel.refreshLocationNow(context.applicationContext)
        } else {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Keyed on the list of ids, so the auto-focus effect reruns only when the set or order of
    // visible ids changes, not on other order fields.
    val autoFocusKey = remember(visibleOrders) { visibleOrders.map { it.id } }
    // Kept for the life of this screen instance, so auto-focus happens at most once.
    val didAutoFocus = remember { mutableStateOf(false) }
    LaunchedEffect(autoFocusKey, uiState.focusedMapOrderId, uiState.mapRouteTarget) {
        if (didAutoFocus.value || visibleOrders.isEmpty()) return@LaunchedEffect
        // A focus the user already chose, or a route target other than CLIENT, is left alone.
        if (uiState.focusedMapOrderId != null || uiState.mapRouteTarget != BikerMapRouteTarget.CLIENT) {
            return@LaunchedEffect
        }
        // Picks the first visible order; e.g. visible ids [7,3] focus order 7, and the flag below
        // stops later list changes from focusing again.
        viewModel.focusOrderOnMap(visibleOrders.first().id)
        didAutoFocus.value = true
    }

    // Fetch car route: bakery (green) or focused client (delivery).
    LaunchedEffect(uiState.mapRouteTarget, uiState.focusedMapOrderId) {
        // The effect is cancelled and relaunched whenever the target or focused id changes;
        // inside, state.value is read fresh on every pass, so new GPS fixes and orders are used
        // without a restart.
        while (isActive) {
            val current = viewModel.state.value
            val lat = current.lastLat
            val lng = current.lastLng
            // Without a fix, the waiting message goes into loadError and the loop tries again in 2
            // seconds.
            if (lat == null || lng == null) {
                routeState.value = BikerDrivingRoute(loadError = "Getting your location…")
                delay(2_000)
                continue
            }
            val destination = when (current.mapRouteTarget) {
                BikerMapRouteTarget.BAKERY -> current.bakeryLat to current.bakeryLng
                BikerMapRouteTarget.CLIENT -> {
                    val order = current.focusedMapOrderId
                        ?.let { id -> current.orders.find { it.id == id } }
                    // CLIENT mode with no focused order clears the route and polls again in 2
                    // seconds, so a route appears soon after a pin is tapped.
                    if (order == null) {
                        routeState.value = BikerDrivingRoute()
                        delay(2_000)
                        continue
                    }
                    order.deliveryLat to order.deliveryLng
                }
            }
            // The old route stays in routeState during the fetch, so a refresh keeps the previous
            // line and summary on screen.
            routeLoading.value = true
            routeState.value = BikerMapRouteFetcher.fetchDrivingRoute(
                lat,
                lng,
                destination.first,
                destination.second,
            )
            routeLoading.value = false
            // Between fetches the route is refreshed on a fixed interval while the screen stays on
            // the same target.
            delay(BIKER_ROUTE_REFRESH_MS)
        }
    }

    // Reading routeState here makes every new route recompose the screen and restart the drawing
    // effect.
    val drivingPoints = routeState.value.points
    val routeError = routeState.value.loadError
    // Can be null, and the card then shows either the spinner during a load or no summary line.
    val routeSummary = formatRouteSummary(
        routeState.value.distanceKm,
        routeState.value.durationMinutes,
    )
    // The key string holds the route's point count only; the marker effect below is also keyed by
    // the points, so a new route with the same number of points still redraws the line.
    val markersKey = remember(
        autoFocusKey,
        uiState.focusedMapOrderId,
        uiState.mapRouteTarget,
        bikerPoint,
        uiState.bakeryLat,
        drivingPoints.size,
    ) {
        // E.g. orders [1,2], target CLIENT, focus 1, no fix, bakery 1.0,2.0 and no route give
        // "orders:1, 2|target:CLIENT|focus:1|biker:null,null|bakery:1.0,2.0|route:0".
        buildString {
            append("orders:")
            append(autoFocusKey.joinToString())
            append("|target:")
            append(uiState.mapRouteTarget)
            append("|focus:")
            append(uiState.focusedMapOrderId)
            append("|biker:")
            append(bikerPoint?.latitude)
            append(",")
            append(bikerPoint?.longitude)
            append("|bakery:")
            append(uiState.bakeryLat)
            append(",")
            append(uiState.bakeryLng)
            append("|route:")
            append(drivingPoints.size)
        }
    }
    // Taking the map reference as a key makes both map effects run once more when the factory
    // first sets it.
    val fittedMapKey = mapViewRef.value
    LaunchedEffect(fittedMapKey, markersKey, drivingPoints) {
        // Before the map exists there is nothing to draw on; the effect runs again when
        // fittedMapKey changes.
        val mapView = mapViewRef.value ?: return@LaunchedEffect
        // Every marker (bakery, biker and orders) and the old route are cleared, since each is
        // added again below; any other overlays stay.
        mapView.overlays.removeAll { overlay ->
            overlay is Marker ||
                overlay is Polyline && overlay.title == ROUTE_OVERLAY_TAG
        }
        // Overlays are added as bakery, biker, orders, then route, and osmdroid draws them in list
        // order, so the route line is drawn over the pins.
        mapView.overlays.add(bakeryMarker(mapView, context, bakeryPoint, uiState.bakeryLabel))
        bikerPoint?.let { biker ->
            mapView.overlays.add(bikerLocationMarker(mapView, context, biker))
        }
        // An order pin is drawn as focused only in CLIENT mode, so in bakery mode no order pin is
        // highlighted even when a focus id is kept.
        visibleOrders.forEach { order ->
            val focused = focusedOrder != null &&
                order.id == focusedOrder.id &&
                uiState.mapRouteTarget == BikerMapRouteTarget.CLIENT
            mapView.overlays.add(
                orderMarker(mapView, context, order, focused) {
                    // Tapping a pin changes focusedMapOrderId, which restarts the route loop and
                    // refits the camera.
                    viewModel.focusOrderOnMap(order.id)
                },
            )
        }
        // A line needs at least two points; an empty or one-point route draws no polyline.
        if (drivingPoints.size >= 2) {
            val line = Polyline().apply {
                title = ROUTE_OVERLAY_TAG
                setPoints(drivingPoints)
                // The stroke colour and width are set on both paint and outlinePaint.
                paint.color = PddInfo.toArgb()
                paint.strokeWidth = 12f
                paint.isAntiAlias = true
                outlinePaint.color = PddInfo.toArgb()
                outlinePaint.strokeWidth = 12f
            }
            mapView.overlays.add(line)
        }
        // Forces the map to redraw with the new overlay list.
        mapView.invalidate()
    }
    LaunchedEffect(
        fittedMapKey,
        uiState.mapRouteTarget,
        uiState.focusedMapOrderId,
        drivingPoints.size,
        autoFocusKey,
    ) {
        // Keyed on the route's point count rather than the points, so a refreshed route of the
        // same length does not move the camera.
        val mapView = mapViewRef.value ?: return@LaunchedEffect
        // The first matching branch wins: bakery mode with a fix fits biker, bakery and route; a
        // focused order with a fix fits biker, client and route; otherwise all pins are fitted;
        // with no orders and no matching case the camera is left as it is.
        when {
            uiState.mapRouteTarget == BikerMapRouteTarget.BAKERY && bikerPoint != null -> {
                fitMapToPoints(mapView, listOf(bikerPoint, bakeryPoint) + drivingPoints)
            }
            focusedOrder != null && bikerPoint != null -> {
                fitMapToPoints(
                    mapView,
                    listOf(
                        bikerPoint,
                        GeoPoint(focusedOrder.deliveryLat, focusedOrder.deliveryLng),
                    ) + drivingPoints,
                )
            }
            visibleOrders.isNotEmpty() -> {
                fitMapToOrders(mapView, visibleOrders, bikerPoint, bakeryPoint)
            }
        }
    }

    // Resumes the map once it exists and pauses it when the screen leaves or the reference
    // changes.
    DisposableEffect(mapViewRef.value) {
        mapViewRef.value?.onResume()
        onDispose { mapViewRef.value?.onPause() }
    }
    // Tracking starts here only if permission is already granted; a later grant starts it in the
    // launcher callback, and leaving the screen always stops it.
    DisposableEffect(Unit) {
        val hasLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (hasLocation) {
            viewModel.syncLocationTracking(context.applicationContext, true)
        }
        onDispose { viewModel.syncLocationTracking(context.applicationContext, false) }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory runs once, so the starting zoom 14 and the centre on the bakery coordinates
        // known at that moment apply only to the first frame, before the fit effect moves the
        // camera.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                MapView(ctx).apply {
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    controller.setZoom(14.0)
                    controller.setCenter(GeoPoint(uiState.bakeryLat, uiState.bakeryLng))
                    mapViewRef.value = this
                }
            },
        )

        if (onBack != null) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 12.dp, top = 12.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, PddClientBorder, RoundedCornerShape(10.dp))
                    .background(PddAuthBackground),
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }

        // The bakery toggle is filled with the primary colour while the target is BAKERY; a tap
        // asks the view model to route to the bakery.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 16.dp, end = 16.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(
                    1.dp,
                    if (uiState.mapRouteTarget == BikerMapRouteTarget.BAKERY) {
                        PddAuthPrimary
                    } else {
                        PddClientBorder
                    },
                    RoundedCornerShape(10.dp),
                )
                .background(
                    if (uiState.mapRouteTarget == BikerMapRouteTarget.BAKERY) {
                        PddAuthPrimary
                    } else {
                        PddAuthBackground
                    },
                )
                .clickable { viewModel.focusRouteToBakery() }
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.Flag,
                contentDescription = "Route to bakery",
                modifier = Modifier.size(22.dp),
                tint = if (uiState.mapRouteTarget == BikerMapRouteTarget.BAKERY) {
                    PddOnPrimary
                } else {
                    PddAuthPrimary
                },
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(20.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, PddClientBorder, RoundedCornerShape(12.dp))
                .background(PddAuthBackground)
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In CLIENT mode the title names the focused order, or falls back to the overview
            // title when none is focused.
            val headerTitle = when (uiState.mapRouteTarget) {
                BikerMapRouteTarget.BAKERY -> "Route to ${uiState.bakeryLabel}"
                BikerMapRouteTarget.CLIENT -> focusedOrder?.let { "Order #${it.id} · route" }
                    ?: "Active deliveries"
            }
            Text(
                text = headerTitle,
                color = PddAuthText,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The card shows the first match: a location error, then a spinner only while loading
            // with no summary, then the empty text, then the bakery route, the focused order, or
            // the list of all visible orders.
            if (uiState.locationError != null) {
                Text(
                    text = uiState.locationError!!,
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (routeLoading.value && routeSummary == null) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .align(Alignment.CenterHorizontally),
                    color = PddAuthPrimary,
                    strokeWidth = 2.dp,
                )
            } else if (visibleOrders.isEmpty() && uiState.mapRouteTarget != BikerMapRouteTarget.BAKERY) {
                // Shown only in CLIENT mode; bakery mode still shows its route when no deliveries
                // are left.
                Text(
                    text = "No active delivery locations on your list.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = PddAuthTextMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (uiState.mapRouteTarget == BikerMapRouteTarget.BAKERY) {
                // Bakery mode shows the summary only once a route has one, with the bakery label
                // and status below it.
                routeSummary?.let { summary ->
                    Text(
                        text = summary,
                        modifier = Modifier.padding(top = 8.dp),
                        color = PddAuthPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Text(
                    text = uiState.bakeryLabel,
                    modifier = Modifier.padding(top = 4.dp),
                    color = PddAuthTextMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                RouteStatusLine(
                    hasLocation = bikerPoint != null,
                    routeError = routeError,
                    drivingPoints = drivingPoints,
                    routeSummary = routeSummary,
                )
            } else if (focusedOrder != null) {
                // A focused order in CLIENT mode shows its route summary and delivery address.
                routeSummary?.let { summary ->
                    Text(
                        text = summary,
                        modifier = Modifier.padding(top = 8.dp),
                        color = PddAuthPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                Text(
                    text = focusedOrder.bikerDeliveryAddress(),
                    modifier = Modifier.padding(top = 4.dp),
                    color = PddAuthTextMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                RouteStatusLine(
                    hasLocation = bikerPoint != null,
                    routeError = routeError,
                    drivingPoints = drivingPoints,
                    routeSummary = routeSummary,
                )
            } else {
                // With no focus, lists every visible order with its id and address.
                Text(
                    text = "${visibleOrders.size} location(s) · tap a pin for directions",
                    modifier = Modifier.padding(top = 6.dp),
                    color = PddAuthTextMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                visibleOrders.forEach { order ->
                    Text(
                        text = "#${order.id} · ${order.bikerDeliveryAddress()}",
                        modifier = Modifier.padding(top = 4.dp),
                        color = PddAuthTextMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Shows one status line, checked in order: waiting for location, then the route error, then the
 * pin legend once a route and its summary exist; otherwise nothing.
 */
@Composable
private fun RouteStatusLine(
    hasLocation: Boolean,
    routeError: String?,
    drivingPoints: List<GeoPoint>,
    routeSummary: String?,
) {
    when {
        !hasLocation -> Text(
            text = "Getting your location…",
            modifier = Modifier.padding(top = 4.dp),
            color = PddAuthTextMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        routeError != null -> Text(
            text = routeError,
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
        drivingPoints.isNotEmpty() && routeSummary != null -> Text(
            text = "Green house = bakery · numbered pins = clients",
            modifier = Modifier.padding(top = 4.dp),
            color = PddAuthTextMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        else -> Unit
    }
}

/**
 * Builds a north, east, south, west box from the extreme coordinates; e.g. (10,20) and (12,18)
 * give north 12, east 20, south 10, west 18. The fallbacks never apply, since the list is checked
 * for being empty first.
 */
private fun fitMapToPoints(mapView: MapView, points: List<GeoPoint>) {
    if (points.isEmpty()) return
    val latitudes = points.map { it.latitude }
    val longitudes = points.map { it.longitude }
    val box = BoundingBox(
        latitudes.maxOrNull() ?: points.first().latitude,
        longitudes.maxOrNull() ?: points.first().longitude,
        latitudes.minOrNull() ?: points.first().latitude,
        longitudes.minOrNull() ?: points.first().longitude,
    )
    // Zooms at once, without animation, leaving a 120-pixel border around the box.
    mapView.zoomToBoundingBox(box, false, 120)
}

/**
 * Fits the bakery, the biker's position when known, and each order's delivery point.
 */
private fun fitMapToOrders(
    mapView: MapView,
    orders: List<OrderDto>,
    bikerPoint: GeoPoint?,
    bakeryPoint: GeoPoint,
) {
    fitMapToPoints(
        mapView,
        buildList {
            add(bakeryPoint)
            bikerPoint?.let(::add)
            orders.forEach { add(GeoPoint(it.deliveryLat, it.deliveryLng)) }
        },
    )
}

/**
 * The bottom-centre anchor puts the tip of the pin on the bakery's coordinates.
 */
private fun bakeryMarker(
    mapView: MapView,
    context: Context,
    point: GeoPoint,
    label: String,
): Marker {
    return Marker(mapView).apply {
        position = point
        title = label
        relatedObject = BAKERY_OVERLAY_TAG
        icon = bakeryPinDrawable(context)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
    }
}

/**
 * Marks the biker's last known position with the title "You".
 */
private fun bikerLocationMarker(
    mapView: MapView,
    context: Context,
    point: GeoPoint,
): Marker {
    return Marker(mapView).apply {
        position = point
        title = "You"
        relatedObject = BIKER_OVERLAY_TAG
        icon = bikerYouPinDrawable(context)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
    }
}

/**
 * The order id goes into relatedObject, and the address into the snippet that the info window
 * shows.
 */
private fun orderMarker(
    mapView: MapView,
    context: Context,
    order: OrderDto,
    focused: Boolean,
    onClick: () -> Unit,
): Marker {
    return Marker(mapView).apply {
        position = GeoPoint(order.deliveryLat, order.deliveryLng)
        title = "Order #${order.id}"
        snippet = order.bikerDeliveryAddress()
        relatedObject = order.id
        icon = clientOrderPinDrawable(context, order, focused)
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        // Returning true marks the tap as handled, so only the given callback runs.
        setOnMarkerClickListener { _, _ ->
            onClick()
            true
        }
        // A focused pin opens its info window as soon as it is built, and since every redraw
        // builds new markers it opens again after each redraw.
        if (focused) {
            showInfoWindow()
        }
    }
}
