/*
 * Holds the management tests and the base class they share. ManagementAppTest signs in the boss
 * user, presses back on the UI thread, and builds priced products and orders through the API. Its
 * pickUp and deliver step an order from the kitchen to a biker and on to DELIVERED, and mapMarkers
 * reads marker titles off the osmdroid view on the UI thread. Each test in ManagementJobsTest
 * seeds the server, opens one management screen from the hub and acts through the UI. It then
 * checks both the text shown and the server state through api(), and one test calls
 * formatWaitDuration directly.
 */
package com.dorredor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.model.Role
import com.dorredor.data.remote.CategoryRequest
import com.dorredor.data.remote.CreateVehicleRequest
import com.dorredor.data.remote.AssignVehicleRequest
import com.dorredor.data.remote.LocationPingRequest
import com.dorredor.data.remote.LookupRequest
import com.dorredor.data.remote.OrderReviewRequest
import com.dorredor.data.remote.ProductRequest
import com.dorredor.data.remote.UpdateOrderStatusRequest
import com.dorredor.ui.biker.BikerViewModel
import com.dorredor.ui.management.formatWaitDuration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.math.BigDecimal
import java.time.LocalDate

/**
 * Signs in the management user and opens what the management screens reach; builds orders through the API.
 * The qualifiers drop the configured screen size: with it, a dialog holding a text field never gets idle
 * under Robolectric (robolectric/robolectric#8460).
 */
@Config(qualifiers = "mdpi")
abstract class ManagementAppTest : AppTest() {
    /**
     * Creates the boss user each time, so it is called once per test; "Orders now" shows the hub
     * has opened.
     */
    fun signInBoss() {
        createUser("boss", "pw", Role.MANAGEMENT)
        signInAs("boss", "pw", "Mgmt")
        waitForText("Orders now")
    }

    fun back() {
        // The back press runs on the UI thread, and waitForIdle lets the screen change settle
        // before the next step.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Lookups and one product named [description], priced, with a fare bracket and the shop open so clients can order it. */
    fun pricedProduct(description: String = "Farm loaf"): Long = productOnSale(description, price = "2.50", fare = "1")

    /**
     * dLat 0.0 adds no offset to the delivery point; the client defaults to ann, whom the tests
     * create beforehand.
     */
    fun placeOrder(productId: Long, client: String = "ann"): Long = placeOrder(client, productId, landmark = "Gate", dLat = 0.0)

    /** The kitchen makes the order ready and [biker] picks it up (his batch of the day). */
    fun pickUp(orderId: Long, biker: String = "rider") = runBlocking {
        // The kitchen steps use the default api() client before the biker's own client makes the
        // pickup.
        val kitchen = api()
        kitchen.staffUpdateStatus(orderId, UpdateOrderStatusRequest(OrderStatus.RECEIVED))
        kitchen.staffUpdateStatus(orderId, UpdateOrderStatusRequest(OrderStatus.READY))
        api(biker, "pw").bikerPickupFromBakery(orderId)
    }

    fun deliver(orderId: Long, biker: String = "rider") = runBlocking {
        // After the pickup the biker moves the order to EN_ROUTE and then DELIVERED, in that
        // order.
        pickUp(orderId, biker)
        val rider = api(biker, "pw")
        rider.bikerUpdateStatus(orderId, UpdateOrderStatusRequest(OrderStatus.EN_ROUTE))
        rider.bikerUpdateStatus(orderId, UpdateOrderStatusRequest(OrderStatus.DELIVERED))
    }

    /** Titles of the markers on the osmdroid map the screen shows. */
    fun mapMarkers(): List<String> {
        // Depth-first search from the decor view for the first MapView.
        fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        var titles = emptyList<String>()
        // Reads the overlays on the UI thread and copies the titles out through the captured var;
        // the !! throws if no map is showing.
        compose.runOnUiThread { titles = find(compose.activity.window.decorView)!!.overlays.filterIsInstance<Marker>().map { it.title } }
        return titles
    }
}

class ManagementJobsTest : ManagementAppTest() {
    @Test
    fun m1_opensAndClosesTheShopFromTheHub() {
        signInBoss()
        // The hub shows the bakery longitude once the shop has loaded, so the toggling waits for
        // it.
        waitForText("${BikerViewModel.MOCK_LNG}", substring = true)
        // The first toggleable node is the shop switch; each tap flips between open and closed,
        // checked both on screen and on the server.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        waitForText("Shop is open")
        assertTrue(runBlocking { api().shopStatus().open })
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        waitForText("Shop is closed")
        assertTrue(!runBlocking { api().shopStatus().open })
    }

    @Test
    fun m2_setsTheBakeryLocationFromTheDevice() {
        // The permission plus a last known GPS location give the app a position to read at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -20.15
            longitude = 28.58
            time = System.currentTimeMillis()
        })
        signInBoss()
        settle() // the shop's first load has landed (its answer puts the old location back)
        click("Use this device's location")
        waitForText("Bakery location updated")
        text("-20.15, 28.58", substring = true).assertExists()
        // Compared with a 1e-9 tolerance, as doubles.
        assertEquals(-20.15, runBlocking { api().bakeryLocation().latitude }, 1e-9)
    }

    @Test
    fun m2_locationErrors_deniedPermissionAndNoFix() {
        signInBoss()
        settle() // the shop's first load has landed (its answer clears the error shown)
        click("Use this device's location")
        val request = shadowOf(compose.activity).lastRequestedPermission
        // The denial is delivered on the UI thread, as the system would deliver it.
        compose.runOnUiThread {
            @Suppress("DEPRECATION")
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitForText("Location permission is required to update the bakery GPS.")

        // Granted, but the device has no position yet: nothing is sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click("Use this device's location")
        waitForText("Couldn't read GPS. Turn on location services and try again.")
        // The bakery latitude is still MOCK_LAT, so nothing was sent.
        assertEquals(BikerViewModel.MOCK_LAT, runBlocking { api().bakeryLocation().latitude }, 1e-9)
    }

    @Test
    fun m19_hubShowsTheDashboardFigures() {
        createUser("ann", "pw", Role.CLIENT)
        val product = pricedProduct()
        placeOrder(product)
        placeOrder(product)
        signInBoss()
        // Two placed orders are pending, and nothing is ready, so the ready line shows the dash
        // that formatWaitDuration(0) gives.
        waitForText("Pending: 2 · longest ", substring = true)
        text("Ready: 0 · longest —").assertExists()
    }

    @Test
    fun formatWaitDuration_dashForNothingWaiting_minutesThenHours() {
        // Zero means nothing waits; seconds are floored to whole minutes (59 → 0m, 3599 → 59m),
        // and from an hour on shown as hours and minutes (3725 s = 62 min 5 s → 1h 2m).
        assertEquals("—", formatWaitDuration(0))
        assertEquals("0m", formatWaitDuration(59))
        assertEquals("59m", formatWaitDuration(3599))
        assertEquals("1h 2m", formatWaitDuration(3725))
    }

    @Test
    fun m3_listsAndSearchesProducts() {
        pricedProduct("Farm loaf")
        runBlocking {
            // A second product built from the first category, size and flavour, with no price,
            // listed next to the priced one.
            admin.createProduct(ProductRequest(admin.categories()[0].id, admin.sizes()[0].id, admin.flavours()[0].id, "Honey bun"))
        }
        signInBoss()
        click("Products")
        waitForText("Farm loaf")
        text("Honey bun").assertExists()
        // The search field is found by its label, and waitUntil polls until the filtered list
        // drops Farm loaf.
        compose.onNodeWithText("Search products").performTextInput("honey")
        compose.waitUntil { compose.onAllNodesWithText("Farm loaf").fetchSemanticsNodes().isEmpty() }
        text("Honey bun").assertExists()
    }

    @Test
    fun m4_createsAProduct() {
        runBlocking {
            admin.createCategory(CategoryRequest("Bread"))
            admin.createSize(LookupRequest("Large"))
            admin.createFlavour(LookupRequest("Plain"))
        }
        signInBoss()
        click("Products")
        waitForText("No products found.")
        compose.onNodeWithContentDescription("Add product").performClick()
        // The dialog's pickers take the category, size and flavour made above, each the only one
        // of its kind.
        click("Bread")
        click("Large")
        click("Plain")
        compose.onNodeWithText("Description (optional)").performTextInput("Farm loaf")
        click("Create")
        waitForText("Product created — tap it to set price and availability")
        waitForText("Farm loaf")
        // The server then holds exactly this one product.
        assertEquals(listOf("Farm loaf"), runBlocking { api().adminProducts().map { it.description } })
    }

    @Test
    fun m5_setsPriceAndAvailabilityFromAProduct() {
        pricedProduct("Farm loaf")
        signInBoss()
        click("Products")
        click("Farm loaf")
        // Cleared first, so 3.75 replaces the current price instead of joining it.
        compose.onNodeWithText("Price").performTextClearance()
        compose.onNodeWithText("Price").performTextInput("3.75")
        // The first toggle is the availability switch, and one tap makes the product unavailable,
        // checked after the save.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        click("Save")
        waitForText("Product updated")
        val product = runBlocking { api().adminProducts().single() }
        assertEquals(BigDecimal("3.75"), product.price)
        assertTrue(!product.available)
    }

    @Test
    fun m6_deletesAProduct() {
        pricedProduct("Farm loaf")
        signInBoss()
        click("Products")
        waitForText("Farm loaf")
        compose.onNodeWithContentDescription("Delete product").performClick()
        click("Delete")
        waitForText("Product removed")
        waitForText("No products found.")
        assertTrue(runBlocking { api().adminProducts().isEmpty() })
    }

    @Test
    fun m7_settings_addsEditsAndDeletesAProductType_andAddsACancelReason() {
        signInBoss()
        click("Settings")
        click("Add")
        compose.onNodeWithText("Name").performTextInput("Bread")
        click("Save")
        waitForText("Product types: saved")
        // Only one row exists, so its single Edit and Delete icons belong to it.
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.onNodeWithText("Name").performTextClearance()
        compose.onNodeWithText("Name").performTextInput("Rye")
        click("Save")
        waitForText("Product types: saved")
        assertEquals(listOf("Rye"), runBlocking { api().categories().map { it.name } })
        compose.onNodeWithContentDescription("Delete").performClick()
        click("Delete")
        // The empty-list text appears once the only type is deleted.
        waitForText("Nothing here yet.")
        assertTrue(runBlocking { api().categories().isEmpty() })

        click("Cancel order reasons")
        click("Add reason")
        compose.onNodeWithText("Label").performTextInput("Sold out")
        compose.onNodeWithText("Subtitle").performTextInput("None left today")
        click("Save")
        waitForText("Reason saved")
        // No status was chosen in the dialog, and the reason is listed as UNAVAILABLE with its
        // subtitle.
        waitForText("UNAVAILABLE · None left today")
        assertEquals(listOf("Sold out"), runBlocking { api().listDeclineReasons().map { it.label } })
    }

    @Test
    fun m7_fares_addsEditsAndDeletesABracket() {
        signInBoss()
        click("Delivery fares")
        click("Add fare")
        compose.onNodeWithText("From (km)").performTextInput("0")
        compose.onNodeWithText("To (km)").performTextInput("5")
        compose.onNodeWithText("Fare").performTextInput("2.50")
        click("Save")
        // A bracket from 0 to 5 km, with the fare shown to two decimals.
        waitForText("0 – 5 km")
        text("Fare 2.50").assertExists()
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.onNodeWithText("Fare").performTextClearance()
        compose.onNodeWithText("Fare").performTextInput("3")
        click("Save")
        // 3 shows as 3.00; stripTrailingZeros compares the server value whatever scale it comes
        // back with.
        waitForText("Fare 3.00")
        assertEquals(BigDecimal("3"), runBlocking { api().listBrackets().single().fare.stripTrailingZeros() })
        compose.onNodeWithContentDescription("Delete").performClick()
        click("Delete")
        waitForText("Nothing here yet.")
        assertTrue(runBlocking { api().listBrackets().isEmpty() })
    }

    @Test
    fun m7_lookupRules_blankNameAndNonNumericFareAreRefused() {
        signInBoss()
        click("Settings")
        click("Add")
        // Saving with a blank name is refused with a message, and back() then moves on before the
        // fares screen is opened.
        click("Save")
        waitForText("Enter a name")
        back()
        click("Delivery fares")
        click("Add fare")
        compose.onNodeWithText("From (km)").performTextInput("0")
        // "five" is not a number, so the save is refused; the final check shows neither list
        // gained an entry.
        compose.onNodeWithText("To (km)").performTextInput("five")
        compose.onNodeWithText("Fare").performTextInput("2")
        click("Save")
        waitForText("Enter the distances and the fare as numbers")
        assertTrue(runBlocking { api().categories().isEmpty() && api().listBrackets().isEmpty() })
    }

    @Test
    fun m12_m20_staffPageLogsStaffInAndOutWithOutcomeAndNotes() {
        createUser("cook", "pw", Role.KITCHEN)
        signInBoss()
        click("Staff")
        // Staff start off duty, and tapping a row opens the log in / log out dialog.
        waitForText("Off duty · tap to log in")
        click("cook")
        click("Log in")
        waitForText("On duty · tap to log out")
        click("cook")
        // The outcome and note chosen at log out are stored in the clock book row, checked below.
        click("Suspended")
        compose.onNodeWithText("Notes").performTextInput("Late twice")
        click("Log out")
        waitForText("Suspended · tap to log in")
        val row = runBlocking { api().listClockBook().single { it.username == "cook" } }
        assertEquals("SUSPENDED", row.logoutOutcome)
        assertEquals("Late twice", row.notes)
    }

    @Test
    fun m13_clearsABikersDeliveredBatch() {
        createUser("ann", "pw", Role.CLIENT)
        createUser("rider", "pw", Role.BIKER)
        // One order delivered by rider makes today's batch of 1/1 delivered, waiting to be
        // cleared.
        deliver(placeOrder(pricedProduct()))
        val today = LocalDate.now().toString()
        signInBoss()
        waitForText("rider · $today")
        text("1/1 delivered · 0 failed · 0 out").assertExists()
        click("Clear batch")
        compose.onNodeWithText("Note").performTextInput("Cash counted")
        click("Clear")
        waitForText("Cleared $today for biker")
        waitForText("No batches waiting to be cleared.")
        // After clearing, the server has no uncleared biker left.
        assertTrue(runBlocking { api().managementUnclearedBikers().isEmpty() })
    }

    @Test
    fun m13_aBatchWithAnOrderStillOutIsNotCleared() {
        createUser("ann", "pw", Role.CLIENT)
        createUser("rider", "pw", Role.BIKER)
        // Only picked up, so one order is still out and the server refuses to clear the batch.
        pickUp(placeOrder(pricedProduct()))
        signInBoss()
        click("Clear batch")
        click("Clear")
        waitForText("1 order(s) of this batch are still out for delivery")
        assertEquals(1, runBlocking { api().managementUnclearedBikers().size })
    }

    @Test
    fun m14_addsAssignsClearsAndDeletesAVehicle() {
        createUser("rider", "pw", Role.BIKER)
        signInBoss()
        click("Vehicles")
        waitForText("No vehicles registered yet.")
        compose.onNodeWithContentDescription("Add vehicle").performClick()
        compose.onNodeWithText("Registration number").performTextInput("AB123")
        click("Add")
        waitForText("Vehicle added")
        // The vehicle is assigned to rider, the only biker, and Clear assign then removes him
        // again.
        click("Assign staff")
        click("rider")
        waitForText("Assigned to rider")
        assertEquals("rider", runBlocking { api().listVehicles().single().assignedBikerUsername })
        click("Clear assign")
        waitForText("Unassigned")
        compose.onNodeWithContentDescription("Delete vehicle").performClick()
        click("Delete")
        waitForText("No vehicles registered yet.")
        assertTrue(runBlocking { api().listVehicles().isEmpty() })
    }

    @Test
    fun m14_aSecondVehicleWithTheSameRegistrationIsRefused() {
        // AB123 already exists, so the second one is refused with the server's message; the add
        // dialog stays open and the count stays 1.
        runBlocking { api().createVehicle(CreateVehicleRequest("AB123", null)) }
        signInBoss()
        click("Vehicles")
        waitForText("AB123")
        compose.onNodeWithContentDescription("Add vehicle").performClick()
        compose.onNodeWithText("Registration number").performTextInput("AB123")
        click("Add")
        waitForText("A vehicle with registration AB123 already exists")
        text("Add vehicle").assertExists()
        assertEquals(1, runBlocking { api().listVehicles().size })
    }

    @Test
    fun m15_fleetMapShowsAllVehiclesOrOne() {
        createUser("rider", "pw", Role.BIKER)
        runBlocking {
            val boss = api()
            // AB123 goes to rider, the only delivery staff member, who then pings a position;
            // CD456 has no biker and so no position.
            val tracked = boss.createVehicle(CreateVehicleRequest("AB123", null))
            boss.createVehicle(CreateVehicleRequest("CD456", null))
            boss.assignVehicle(tracked.id, AssignVehicleRequest(boss.listDeliveryStaff().single().id))
            api("rider", "pw").locationPing(LocationPingRequest(-20.14, 28.6))
        }
        signInBoss()
        click("Vehicles")
        click("Map coming later")
        waitForText("All vehicles")
        compose.waitUntil(15_000) { "AB123 (rider)" in mapMarkers() }
        // The all-vehicles map pins the bakery and AB123, titled with its biker, but not CD456.
        assertEquals(listOf("Bakery", "AB123 (rider)"), mapMarkers())
        back()
        waitForText("CD456")
        // Index 1 takes the second Map node, which the checks below show belongs to the untracked
        // CD456.
        compose.onAllNodesWithText("Map")[1].performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Vehicle on map")
        waitForText("No GPS for this vehicle yet — location appears once the biker shares it on duty.")
        // Only the bakery pin remains, since CD456 has no GPS.
        assertEquals(listOf("Bakery"), mapMarkers())
    }

    @Test
    fun m16_liveMapShowsTheBikers() {
        createUser("rider", "pw", Role.BIKER)
        runBlocking { api("rider", "pw").locationPing(LocationPingRequest(-20.14, 28.6)) }
        signInBoss()
        click("Live bikers map")
        waitForText("rider: -20.14, 28.6")
        // The live map shows the biker as text and as a marker titled with his username.
        compose.waitUntil(15_000) { "rider" in mapMarkers() }
    }

    @Test
    fun m17_showsRecentReviews() {
        createUser("ann", "pw", Role.CLIENT)
        createUser("rider", "pw", Role.BIKER)
        val order = placeOrder(pricedProduct())
        deliver(order)
        // ann reviews her delivered order with 4 stars, and the list shows one star per point.
        runBlocking { api("ann", "pw").submitOrderReview(order, OrderReviewRequest(4, "Warm and fresh")) }
        signInBoss()
        click("Reviews")
        waitForText("★★★★ · ann")
        text("Warm and fresh").assertExists()
    }

    @Test
    fun m18_showsKitchenActivities() {
        createUser("ann", "pw", Role.CLIENT)
        val product = pricedProduct()
        placeOrder(product)
        placeOrder(product)
        signInBoss()
        click("Kitchen activities")
        waitForText("Waiting for kitchen to accept")
        // Exactly one node reads 2, the count of orders waiting for the kitchen to accept.
        compose.onAllNodes(hasText("2")).assertCountEquals(1)
    }
}
