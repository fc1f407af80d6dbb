/*
 * Drives the biker's screens end to end through MainActivity under Robolectric, with every order
 * first set up through the API. The helpers build orders at a chosen stage: readyOrder, then
 * assignedOrder or loadedOrder on top of it. The first readyOrder call in a test also creates the
 * product and the cara, kim and ben users, so ben's lazy client must not be touched before that
 * call. The device position comes from Robolectric's shadow LocationManager, and time moves on by
 * idling the main looper. Map checks read marker titles straight off the osmdroid MapView found in
 * the view tree, and the last tests call the search and route-summary functions directly.
 */
package com.dorredor

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.model.OrderStatus.DELIVERED
import com.dorredor.data.model.OrderStatus.DELIVERY_FAILED
import com.dorredor.data.model.OrderStatus.EN_ROUTE
import com.dorredor.data.model.OrderStatus.PICKED_UP
import com.dorredor.data.model.OrderStatus.READY
import com.dorredor.data.model.OrderStatus.RECEIVED
import com.dorredor.data.model.Role
import com.dorredor.data.remote.AssignBikerRequest
import com.dorredor.data.remote.UpdateOrderStatusRequest
import com.dorredor.data.remote.UpdateShopLocationRequest
import com.dorredor.ui.biker.BikerViewModel.Companion.MOCK_LAT
import com.dorredor.ui.biker.BikerViewModel.Companion.MOCK_LNG
import com.dorredor.ui.biker.formatRouteSummary
import com.dorredor.ui.biker.matchesBikerSearch
import java.math.BigDecimal
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf

/** Issue 7: the biker's jobs (JOBS.md §1.4), from MainActivity against the stand-in server. */
class DeliveryJobsTest : AppTest() {
    /**
     * Zero means the product and users do not exist yet in this test; the first readyOrder call
     * sets it and later calls skip the setup.
     */
    private var cakeId = 0L
    /**
     * Lazy because the ben user only exists after the first readyOrder, and every use in this
     * class comes after such a call.
     */
    private val ben by lazy { api("ben", "secret1") }
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** A READY order of the client cara's, delivered [dLat] degrees north of the bakery. */
    private fun readyOrder(landmark: String, dLat: Double = 0.01): Long = runBlocking {
        if (cakeId == 0L) {
            cakeId = productOnSale("Sponge cake", fare = "3")
            createUser("cara", "secret1", Role.CLIENT)
            createUser("kim", "secret1", Role.KITCHEN)
            createUser("ben", "secret1", Role.BIKER)
        }
        // Each call places a fresh order of two cakes, so ids differ and tests can tell orders
        // apart by their "Order #id" text.
        val id = placeOrder("cara", cakeId, quantity = 2, landmark = landmark, dLat = dLat, password = "secret1")
        val kitchen = api("kim", "secret1")
        // The kitchen steps the order through RECEIVED before READY, the sequence every order in
        // these tests follows.
        kitchen.staffUpdateStatus(id, UpdateOrderStatusRequest(RECEIVED))
        kitchen.staffUpdateStatus(id, UpdateOrderStatusRequest(READY))
        id
    }

    /** The kitchen hands a ready order to ben (ASSIGNED). */
    private fun assignedOrder(landmark: String): Long = readyOrder(landmark).also { id ->
        runBlocking { api("kim", "secret1").assignBiker(AssignBikerRequest(ben.me().userId, listOf(id))) }
    }

    /** An order ben has loaded (PICKED_UP) and then moved on through [moves]. */
    private fun loadedOrder(landmark: String, vararg moves: OrderStatus, dLat: Double = 0.01): Long = readyOrder(landmark, dLat).also { id ->
        runBlocking {
            // The bakery pickup puts the order in PICKED_UP with ben; the moves then go through
            // the biker's status endpoint in the order given, e.g. EN_ROUTE then DELIVERED.
            ben.bikerPickupFromBakery(id)
            moves.forEach { ben.bikerUpdateStatus(id, UpdateOrderStatusRequest(it)) }
        }
    }

    /** Ben signs in (the app opens the client's home) and switches to the biker role in the drawer. */
    private fun signInToDelivery() {
        // The third argument names the drawer entry for the biker role; waiting for the Loading
        // tab confirms the biker screen is up.
        signInAs("ben", "secret1", "Biker")
        waitForText("Loading")
    }

    /** The location stand-in: grants the location permission and sets the device's position. */
    private fun deviceAt(lat: Double, lng: Double) {
        // The grant and the simulated position are set together here, but the map test grants
        // first and sets the position later to reach the no-position path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() },
        )
    }

    /** Scrolls the screen's list to [text] and taps it. */
    private fun scrollClick(text: String) {
        waitForText(text)
        // The list may not have composed a far item yet; scrolling the single scrollable node to
        // it first lets click find it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        click(text)
    }

    private fun advance(seconds: Long) {
        // Idling the main looper for simulated seconds runs delayed work due in that span, such as
        // the five-second pings, without real waiting; Compose then settles so the UI reflects it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    private fun mapView(): MapView {
        // Walks the view tree depth first from the window's decor view and returns the first
        // MapView; the !! below throws when no map is on screen.
        fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        return find(compose.activity.window.decorView)!!
    }

    /**
     * Keeps only Marker overlays, so overlays of other types never appear among the titles.
     */
    private fun markerTitles() = mapView().overlays.filterIsInstance<Marker>().map { it.title }

    // ---------------------------------------------------------------- one test a job

    @Test
    fun b1_readyAndAssignedOrdersAreListedAndSearched() {
        val ready = readyOrder("Blue gate")
        val assigned = assignedOrder("Red door")
        signInToDelivery()
        waitForText("Order #$ready")
        waitForText("Order #$assigned")
        // The query differs in case from "Red door" and still matches, while the ready order with
        // "Blue gate" drops out.
        compose.onNode(hasSetTextAction()).performTextInput("red door")
        // Polls until no node shows the ready order, because the filtered list recomposes after
        // the input.
        compose.waitUntil { compose.onAllNodes(hasText("Order #$ready")).fetchSemanticsNodes().isEmpty() }
        text("Order #$assigned").assertExists()
    }

    @Test
    fun b2_checkedOrdersAreLoadedOntoTheVan() {
        val ready = readyOrder("Blue gate")
        val assigned = assignedOrder("Red door")
        signInToDelivery()
        settle() // the biker's own list, which the load looks the orders up in, has landed
        click("Order #$ready")
        click("Order #$assigned")
        // The button label counts the checked orders, here 2.
        click("LOAD 2 ORDERS ONTO VAN")
        awaitStatus(ready, PICKED_UP)
        awaitStatus(assigned, PICKED_UP)
        // With both loaded, the tab's list of orders ready for pickup is empty.
        waitForText("No orders ready for pickup today.")
    }

    @Test
    fun b2_anOrderIsLoadedFromTheReadyOrdersTab() {
        val ready = readyOrder("Blue gate")
        signInToDelivery()
        click("Ready")
        scrollClick("Load order")
        awaitStatus(ready, PICKED_UP)
    }

    @Test
    fun b3_anOrderIsUnloadedBackAtTheBakery() {
        val id = loadedOrder("Blue gate")
        signInToDelivery()
        click("In Transit")
        scrollClick("Unload order")
        awaitStatus(id, READY)
        // Unloading sends the order back to READY and also clears its biker on the server.
        assertNull(serverOrder(id).bikerId)
    }

    @Test
    fun b4_startingTheTripPutsTheLoadedOrdersEnRoute() {
        val loaded = loadedOrder("Blue gate")
        val assigned = assignedOrder("Red door")
        signInToDelivery()
        click("In Transit")
        waitForText("Order #$loaded")
        // The only toggleable node on In Transit is the trip switch; switching it on moves both
        // the loaded order and the still-assigned one to EN_ROUTE, as asserted next.
        compose.onNode(isToggleable()).performClick()
        awaitStatus(loaded, EN_ROUTE)
        awaitStatus(assigned, EN_ROUTE)
        waitForText("ON THE ROAD")
    }

    @Test
    fun b5_anOrderIsMarkedDelivered() {
        val id = loadedOrder("Blue gate", EN_ROUTE)
        signInToDelivery()
        click("In Transit")
        scrollClick("Delivered")
        awaitStatus(id, DELIVERED)
    }

    @Test
    fun b6_aDeliveryIsMarkedFailed() {
        val id = loadedOrder("Blue gate", EN_ROUTE)
        signInToDelivery()
        click("In Transit")
        scrollClick("Failed delivery")
        awaitStatus(id, DELIVERY_FAILED)
        // Besides the server status, the card now shows the failed label.
        waitForText("Delivery failed")
    }

    @Test
    fun b7_myListShowsEachOrderByItsState() {
        val loaded = loadedOrder("Blue gate")
        val enRoute = loadedOrder("Red door", EN_ROUTE)
        val failed = loadedOrder("Green fence", EN_ROUTE, DELIVERY_FAILED)
        val delivered = loadedOrder("Yellow house", EN_ROUTE, DELIVERED)
        signInToDelivery()
        click("My List")
        // The list comes from the server, so this waits up to 15 s for a scrollable node before
        // scrolling in it.
        compose.waitUntil(15_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() } // the list has loaded
        // Each order is paired with the footer its state shows: PICKED_UP offers unloading,
        // EN_ROUTE offers the failed action, and the finished ones show their outcome.
        listOf(loaded to "Unload order", enRoute to "Failed delivery", failed to "Delivery failed", delivered to "Delivered")
            .forEach { (id, footer) ->
                compose.onNode(hasScrollAction()).performScrollToNode(hasText("Order #$id"))
                // performScrollToNode fails when no node matches, so reaching the order and then
                // its footer asserts both are in the list.
                compose.onNode(hasScrollAction()).performScrollToNode(hasText(footer))
            }
        text("Start deliveries").assertExists()
    }

    @Test
    fun b8_theMapShowsTheBakeryThePinsAndTheRoutes() {
        // The device sits at MOCK_LAT and the bakery is moved 0.1° north; with the Red door order
        // placed at dLat 0.2, the expected 22 km and 11 km match 0.2° and 0.1° of latitude at
        // about 111 km a degree.
        deviceAt(MOCK_LAT, MOCK_LNG)
        runBlocking { api().updateShopLocation(UpdateShopLocationRequest(MOCK_LAT + 0.1, MOCK_LNG)) }
        loadedOrder("Blue gate")
        val id = loadedOrder("Red door", dLat = 0.2)
        signInToDelivery()
        click("My List")
        // The query picks out the Red door order before the map opens, and the route heading then
        // names that order.
        compose.onNode(hasSetTextAction()).performTextInput("red door")
        click("Map")
        waitForText("Order #$id · route")
        // A substring match, because the drive minutes follow the distance.
        waitForText("22 km · ~", substring = true)
        assertTrue(markerTitles().containsAll(listOf("Bakery", "You", "Order #$id")))
        // The bakery button switches the route target from the order to the bakery, 0.1° away.
        compose.onNodeWithContentDescription("Route to bakery").performClick()
        waitForText("Route to Bakery")
        waitForText("11 km · ~", substring = true)
    }

    @Test
    fun b9_theDevicePositionIsPingedWhileOnTheRun() {
        deviceAt(MOCK_LAT + 0.01, MOCK_LNG)
        loadedOrder("Blue gate", EN_ROUTE)
        signInToDelivery()
        click("In Transit")
        // Polls until management sees any biker position, i.e. the first ping has landed; the
        // kitchen endpoint must then list exactly one biker, or single throws.
        waitFor { runBlocking { api().managementBikerLocations() }.isNotEmpty() }
        val kitchenMap = runBlocking { api("kim", "secret1").staffBikerLocations() }.single()
        assertEquals("ben", kitchenMap.bikerUsername)
        assertEquals(MOCK_LAT + 0.01, kitchenMap.latitude, 1e-9)
    }

    @Test
    fun b10_theBikerOpensAnOrderAndMovesItOn() {
        val id = loadedOrder("Blue gate")
        signInToDelivery()
        click("My List")
        click("View details")
        click("En route")
        awaitStatus(id, EN_ROUTE)
        waitForText("Status → EN_ROUTE")
    }

    // ---------------------------------------------------------------- rules and error paths

    private fun benLatitude() = runBlocking { api().managementBikerLocations() }.singleOrNull()?.latitude

    /**
     * Pings go every five seconds only while In Transit shows; benLatitude returns the last
     * position management holds, or null when there is none.
     */
    @Test
    fun trackingPingsEveryFiveSecondsWhileTheTransitTabShowsAndStopsWhenItCloses() {
        deviceAt(MOCK_LAT + 0.01, MOCK_LNG)
        loadedOrder("Blue gate", EN_ROUTE)
        signInToDelivery()
        click("In Transit")
        // The first ping is sent as the tab opens; only after it lands does the device move.
        waitFor { benLatitude() == MOCK_LAT + 0.01 }
        deviceAt(MOCK_LAT + 0.02, MOCK_LNG)
        // Four seconds after the first ping nothing new has been sent, so the server keeps the old
        // latitude; one more second, five in all, brings the ping with the new one.
        advance(4)
        assertEquals(MOCK_LAT + 0.01, benLatitude())
        advance(1)
        waitFor { benLatitude() == MOCK_LAT + 0.02 }
        // Leaving In Transit for Loading stops the pings: ten more seconds, two periods, pass
        // without the server seeing MOCK_LAT + 0.03.
        click("Loading")
        deviceAt(MOCK_LAT + 0.03, MOCK_LNG)
        advance(10)
        assertEquals(MOCK_LAT + 0.02, benLatitude())
    }

    @Test
    fun withoutThePermissionNothingIsPingedAndADenialIsExplainedOnTheMap() {
        loadedOrder("Blue gate", EN_ROUTE)
        signInToDelivery()
        click("In Transit")
        click("Map")
        // Robolectric records the activity's permission request; opening the map asks for fine
        // location only, and the denial is handed back through onRequestPermissionsResult as the
        // system would.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitForText("Location access is needed to show your position and calculate routes.")
        // No position ever reached the server, so management has no biker location.
        assertNull(benLatitude())
    }

    @Test
    fun theMapWaitsForAFixPinsOnlyOpenOrdersAndRefreshesTheRoute() {
        // Permission without a simulated position leaves the map with nothing to route from, hence
        // the "couldn't find" message.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val open = loadedOrder("Blue gate", EN_ROUTE, dLat = 0.2)
        loadedOrder("Green fence", EN_ROUTE, DELIVERY_FAILED)
        signInToDelivery()
        click("Locations")
        waitForText("We couldn't find your GPS fix", substring = true)
        deviceAt(MOCK_LAT, MOCK_LNG)
        // Five simulated seconds let the map pick up the new position.
        advance(5)
        waitForText("22 km · ~", substring = true)
        // Sorting makes the check independent of marker order; the DELIVERY_FAILED order gets no
        // pin, only the open EN_ROUTE one.
        assertEquals(listOf("Bakery", "Order #$open", "You"), markerTitles().sorted())
        deviceAt(MOCK_LAT + 0.1, MOCK_LNG)
        // The device moves 0.1° north, and ten seconds later the route has been recomputed: 0.1°
        // left to the order reads about 11 km.
        advance(10)
        waitForText("11 km · ~", substring = true)
    }

    @Test
    fun anOrderAnotherBikerTakesLeavesTheListsAndItsDetailSaysSo() {
        // A second biker, so orders can change hands while ben's screens stay open.
        createUser("bo", "secret1", Role.BIKER)
        val ready = readyOrder("Blue gate")
        val mine = loadedOrder("Red door")
        signInToDelivery()
        waitForText("Order #$ready")
        val bo = api("bo", "secret1")
        // bo takes the ready order from the bakery, and ben's open list drops it without any tap.
        runBlocking { bo.bikerPickupFromBakery(ready) }
        waitForText("No orders ready for pickup today.")
        click("My List")
        scrollClick("View details")
        waitForText("Order #$mine", substring = true)
        // ben unloads his own order and bo loads it while ben's detail is open, so the detail then
        // reports the order is no longer his.
        runBlocking { ben.bikerUnloadFromBakery(mine); bo.bikerPickupFromBakery(mine) }
        waitForText("Order not assigned to you")
    }

    @Test
    fun searchMatchesIdClientPhoneStatusWordsAddressAndItems() {
        val id = loadedOrder("Blue gate", EN_ROUTE)
        // The server's biker list holds just this order, which is then matched locally.
        val order = runBlocking { ben.bikerOrders() }.single()
        // An empty query matches; the others show case-insensitive matching on id, client name,
        // phone, status words with a space for the underscore, landmark and item text.
        listOf("", "$id", "CARA", "0690000000", "en route", "blue", "sponge cake large", "cakes").forEach {
            assertTrue(it, order.matchesBikerSearch(it))
        }
        // A status word of another state, another order's landmark and an item not ordered do not
        // match.
        listOf("picked up", "red door", "brownie").forEach { assertFalse(it, order.matchesBikerSearch(it)) }
    }

    @Test
    fun routeSummariesRoundByDistance() {
        // The distances are in km: 0.4567 shows as whole metres (457 m), 3.25 rounds to one
        // decimal (3.3 km), and 12.6 to whole km (13 km). Null minutes drop the drive part, and a
        // null distance gives null.
        assertEquals("457 m · ~1 min drive", formatRouteSummary(BigDecimal("0.4567"), 1))
        assertEquals("3.3 km · ~7 min drive", formatRouteSummary(BigDecimal("3.25"), 7))
        assertEquals("13 km", formatRouteSummary(BigDecimal("12.6"), null))
        assertNull(formatRouteSummary(null, 5))
    }
}
