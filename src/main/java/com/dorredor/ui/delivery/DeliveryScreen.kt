/*
 * Shows a delivery driver three tabs over one shared BikerViewModel. The Loading tab lists ready
 * orders to select and load onto the van. The In Transit tab lists loaded orders, with a
 * vehicle-status switch and deliver, fail and unload actions. The Map tab shows client locations.
 * DeliveryScreen owns the selected tab and the list tab to return to from the map. Both list tabs
 * derive their lists from the same state.orders by status, sorted by id, and narrow them with
 * their own search query. Opening the map from a card sets a focus order before switching tabs,
 * and leaving the map clears it.
 */
package com.dorredor.ui.delivery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.biker.BikerClientLocationsScreen
import com.dorredor.ui.biker.BikerOrderCard
import com.dorredor.ui.biker.BikerOrderCardContext
import com.dorredor.ui.biker.BikerUiState
import com.dorredor.ui.biker.BikerViewModel
import com.dorredor.ui.biker.isOnDeliveryRun
import com.dorredor.ui.biker.matchesBikerSearch
import com.dorredor.ui.client.ClientCatalogSearchBox
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.components.RefreshOnResume
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddSuccessMuted
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddSurfaceElevated
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary

@Composable
fun DeliveryScreen(viewModel: BikerViewModel = viewModel()) {
    // Index into tabs: 0 is Loading, 1 is In Transit and 2 is Map. rememberSaveable keeps the tab
    // across configuration changes and process recreation.
    var selectedTab by rememberSaveable { mutableStateOf(0) }
    // List tab to go back to when the map tab is closed.
    var mapReturnTab by rememberSaveable { mutableStateOf(0) }
    // The order of titles must match the hard-coded indexes in the tab onClick and in the when
    // below, where 2 always means the map.
    val tabs = listOf("Loading", "In Transit", "Map")
    val state by viewModel.state.collectAsStateWithLifecycle()
    RefreshOnResume(viewModel::refresh)
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadBakeryLocation()
    }

    Column(Modifier.fillMaxSize().background(PddBackground)) {
        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = PddSurface,
            contentColor = PddText,
            indicator = { tabPositions ->
                TabRowDefaults.Indicator(
                    modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
                    color = PddAuthPrimary,
                )
            },
        ) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = {
                        if (index == 2 && selectedTab != 2) {
                            // coerceIn(0, lastIndex - 1) limits the return tab to 0..1, so back
                            // from the map never lands on the map. The selectedTab != 2 guard
                            // stops a second tap on Map from overwriting the real return tab:
                            // without it, 2 would be coerced to 1 and a map opened from Loading
                            // would return to In Transit.
                            mapReturnTab = selectedTab.coerceIn(0, tabs.lastIndex - 1)
                        }
                        if (index != 2) viewModel.clearMapFocus()
                        selectedTab = index
                    },
                    text = { Text(title) },
                )
            }
        }
        Box(Modifier.fillMaxSize()) {
            when (selectedTab) {
                // Each list tab sets mapReturnTab to its own index, sets the focus order, and only
                // then switches to the map, so back returns to the tab the order came from.
                0 -> DeliveryLoadingTab(
                    state = state,
                    viewModel = viewModel,
                    onViewOnMap = { orderId ->
                        mapReturnTab = 0
                        viewModel.focusOrderOnMap(orderId)
                        selectedTab = 2
                    },
                )
                1 -> DeliveryTransitTab(
                    state = state,
                    viewModel = viewModel,
                    onViewOnMap = { orderId ->
                        mapReturnTab = 1
                        viewModel.focusOrderOnMap(orderId)
                        selectedTab = 2
                    },
                )
                // Clears the focus and coerces the stored tab again before restoring it, keeping
                // selectedTab in range for the indicator.
                2 -> BikerClientLocationsScreen(
                    viewModel = viewModel,
                    onBack = {
                        viewModel.clearMapFocus()
                        selectedTab = mapReturnTab.coerceIn(0, tabs.lastIndex - 1)
                    },
                )
            }
        }
    }
}

@Composable
private fun DeliveryLoadingTab(
    state: BikerUiState,
    viewModel: BikerViewModel,
    onViewOnMap: (Long) -> Unit,
) {
    // Plain remember, so the query and selection are dropped whenever another tab replaces this
    // one.
    var searchQuery by remember { mutableStateOf("") }
    var selectedIds by remember { mutableStateOf(setOf<Long>()) }
    // ASSIGNED orders also appear in the In Transit list, so the same order can be on both tabs.
    val displayOrders = state.orders.filter {
        it.status == OrderStatus.READY || it.status == OrderStatus.ASSIGNED
    }.sortedBy { it.id }
    // The search only narrows what is drawn. loadIds is checked against displayOrders, so a
    // selected order hidden by the search is still counted and loaded. For example, select 3
    // orders, then type a query that hides one: the button still reads "LOAD 3 ORDERS ONTO VAN".
    val filteredOrders = displayOrders.filter { it.matchesBikerSearch(searchQuery) }
    // Only ids still on the ready list count, so an order that left it after a refresh is neither
    // counted nor loaded.
    val loadIds = selectedIds.filter { id -> displayOrders.any { it.id == id } }

    Scaffold(
        bottomBar = {
            if (loadIds.isNotEmpty()) {
                Box(Modifier.fillMaxWidth().background(PddSurface).padding(16.dp)) {
                    // markLoaded is called once per id, and the whole selection is then cleared.
                    // The button is disabled while state.isLoading is true.
                    Button(
                        onClick = {
                            loadIds.forEach { viewModel.markLoaded(it) }
                            selectedIds = emptySet()
                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = !state.isLoading,
                        colors = ButtonDefaults.buttonColors(containerColor = PddAuthPrimary),
                    ) {
                        Text(
                            "LOAD ${loadIds.size} ORDERS ONTO VAN",
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 1.sp,
                        )
                    }
                }
            }
        },
        containerColor = PddBackground,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Text(
                "Ready orders — review items and delivery before loading",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = PddTextSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            ClientCatalogSearchBox(
                query = searchQuery,
                onQueryChange = { searchQuery = it },
            )
            ErrorText(
                state.error,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
            // The first match wins. The spinner replaces content only when nothing is listed yet,
            // so a refresh with orders present keeps the list visible. "No match" is shown only
            // when ready orders exist but the query excludes all of them.
            when {
                state.isLoading && displayOrders.isEmpty() -> CircularProgressIndicator(
                    modifier = Modifier.padding(24.dp),
                    color = PddAuthPrimary,
                )
                displayOrders.isEmpty() -> Text(
                    "No orders ready for pickup today.",
                    modifier = Modifier.padding(20.dp),
                    color = PddTextSecondary,
                )
                filteredOrders.isEmpty() -> Text(
                    "No orders match your search.",
                    modifier = Modifier.padding(20.dp),
                    color = PddTextSecondary,
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keying by order id keeps each row's composition tied to its order when the
                    // list is refiltered or re-sorted.
                    items(filteredOrders, key = { it.id }) { item ->
                        DeliverySelectableOrderCard(
                            order = item,
                            selected = selectedIds.contains(item.id),
                            onToggleSelect = {
                                selectedIds =
                                    if (selectedIds.contains(item.id)) {
                                        // Set minus and plus build new immutable sets. Assigning a
                                        // new set is what makes the mutableStateOf holder notice
                                        // the change and recompose.
                                        selectedIds - item.id
                                    } else {
                                        selectedIds + item.id
                                    }
                            },
                            onMap = { onViewOnMap(item.id) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DeliverySelectableOrderCard(
    order: OrderDto,
    selected: Boolean,
    onToggleSelect: () -> Unit,
    onMap: () -> Unit,
) {
    // Tapping anywhere on the row and tapping the checkbox both call the same toggle. The checkbox
    // ignores its new value, so the check mark always follows selectedIds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggleSelect)
            .padding(start = 8.dp, end = 20.dp, top = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Checkbox(
            checked = selected,
            onCheckedChange = { onToggleSelect() },
            modifier = Modifier.padding(top = 8.dp),
            colors = CheckboxDefaults.colors(checkedColor = PddAuthPrimary),
        )
        // Arguments are positional. In this card only onMap and the weight modifier are wired; the
        // other callbacks are no-ops. The trailing false is passed as given.
        BikerOrderCard(
            order,
            BikerOrderCardContext.HOME_READY,
            {},
            {},
            {},
            {},
            {},
            onMap,
            Modifier.weight(1f),
            false,
        )
    }
}

@Composable
private fun DeliveryTransitTab(
    state: BikerUiState,
    viewModel: BikerViewModel,
    onViewOnMap: (Long) -> Unit,
) {
    val context = LocalContext.current
    var searchQuery by remember { mutableStateOf("") }
    // Orders that are assigned, picked up, en route or failed delivery all count as loaded. A
    // failed order stays listed here.
    val orders = state.orders
        .filter {
            it.status in setOf(
                OrderStatus.ASSIGNED,
                OrderStatus.PICKED_UP,
                OrderStatus.EN_ROUTE,
                OrderStatus.DELIVERY_FAILED,
            )
        }
        .sortedBy { it.id }
    val filteredOrders = orders.filter { it.matchesBikerSearch(searchQuery) }
    // Only an EN_ROUTE order counts as an active delivery, which drives the forced switch-on and
    // the display-only note.
    val hasActiveDeliveries = orders.any { it.status == OrderStatus.EN_ROUTE }
    // Only picked-up or assigned orders can start a trip, so the switch can call startTrip.
    val canStartTrip = orders.any {
        it.status == OrderStatus.PICKED_UP || it.status == OrderStatus.ASSIGNED
    }
    // Whether location tracking runs depends on the orders, through isOnDeliveryRun, not on the
    // isTracking switch.
    val shouldTrack = orders.any { it.isOnDeliveryRun() }
    var isTracking by rememberSaveable { mutableStateOf(false) }

    // This only ever turns the switch on, when an EN_ROUTE order appears. Turning it off is left
    // to the user.
    LaunchedEffect(hasActiveDeliveries) {
        if (hasActiveDeliveries) isTracking = true
    }

    // Keyed on shouldTrack. When the value changes, the old effect's onDispose first sends false
    // and the new effect then sends the current value. For example, going from false to true sends
    // false, then true. Leaving the tab or screen disposes the effect and sends false.
    DisposableEffect(shouldTrack) {
        viewModel.syncLocationTracking(context, shouldTrack)
        onDispose { viewModel.syncLocationTracking(context, false) }
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (isTracking) PddSuccessMuted else PddSurfaceElevated)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Vehicle status", color = PddTextSecondary, fontSize = 12.sp)
                Text(
                    text = if (isTracking) "ON THE ROAD" else "PARKED AT BAKERY",
                    color = if (isTracking) PddSuccess else PddText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Shown when orders are en route but the switch was turned off, since turning it
                // off changes no order.
                if (hasActiveDeliveries && !isTracking) {
                    Text(
                        "Orders stay in transit — toggle is display only",
                        fontSize = 12.sp,
                        color = PddTextSecondary,
                        fontStyle = FontStyle.Italic,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            // startTrip is called only when the switch is turned on while a startable order
            // exists. Turning the switch off only changes the local display state. The switch
            // stays enabled while it is on, so it can always be turned off.
            Switch(
                checked = isTracking,
                onCheckedChange = {
                    if (it && canStartTrip) viewModel.startTrip()
                    isTracking = it
                },
                enabled = canStartTrip || hasActiveDeliveries || isTracking,
                colors = SwitchDefaults.colors(checkedTrackColor = PddSuccess),
            )
        }

        Spacer(Modifier.height(16.dp))
        ClientCatalogSearchBox(
            query = searchQuery,
            onQueryChange = { searchQuery = it },
        )
        ErrorText(
            state.error,
            modifier = Modifier.padding(vertical = 4.dp),
        )
        Text(
            "Your loaded orders",
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
            color = PddText,
            modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
        )

        // Same precedence as the Loading tab: spinner only while loading with no orders, then the
        // empty message, then the no-match message.
        when {
            state.isLoading && orders.isEmpty() -> {
                CircularProgressIndicator(color = PddAuthPrimary)
            }
            orders.isEmpty() -> {
                Text(
                    "No loaded orders for today. Load ready orders from the Loading tab.",
                    color = PddTextSecondary,
                )
            }
            filteredOrders.isEmpty() -> {
                Text("No orders match your search.", color = PddTextSecondary)
            }
            else -> {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each card's callbacks capture that card's order id. Delivered and failed
                    // both go through updateStatus with the target status.
                    items(filteredOrders, key = { it.id }) { order ->
                        DeliveryTransitOrderCard(
                            order = order,
                            cardContext = BikerOrderCardContext.HOME_DELIVERY,
                            onUnload = { viewModel.unloadOrder(order.id) },
                            onDelivered = { viewModel.updateStatus(order.id, OrderStatus.DELIVERED) },
                            onFailed = { viewModel.updateStatus(order.id, OrderStatus.DELIVERY_FAILED) },
                            onMap = { onViewOnMap(order.id) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun DeliveryTransitOrderCard(
    order: OrderDto,
    cardContext: BikerOrderCardContext,
    onUnload: () -> Unit,
    onDelivered: () -> Unit,
    onFailed: () -> Unit,
    onMap: () -> Unit,
) {
    // Positional arguments: the third and fifth callback slots are no-ops, and the unload,
    // delivered, failed and map handlers fill the others. No trailing boolean is passed here,
    // unlike the selectable card.
    BikerOrderCard(
        order,
        cardContext,
        {},
        onUnload,
        {},
        onDelivered,
        onFailed,
        onMap,
        Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
    )
}
