package com.dorredor

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.model.OrderStatus.DELIVERED
import com.dorredor.data.model.OrderStatus.EN_ROUTE
import com.dorredor.data.model.OrderStatus.READY
import com.dorredor.data.model.OrderStatus.RECEIVED
import com.dorredor.data.model.Role
import com.dorredor.data.remote.CategoryRequest
import com.dorredor.data.remote.CreateOrderRequest
import com.dorredor.data.remote.DistanceBracketRequest
import com.dorredor.data.remote.LookupRequest
import com.dorredor.data.remote.NoteSuggestionRequest
import com.dorredor.data.remote.OrderLineRequest
import com.dorredor.data.remote.ProductRequest
import com.dorredor.data.remote.SetAvailabilityRequest
import com.dorredor.data.remote.SetPriceRequest
import com.dorredor.data.remote.UpdateOrderStatusRequest
import com.dorredor.ui.biker.BikerViewModel
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 5: the client's jobs (JOBS.md §1.2, C1-C11), through MainActivity against the stand-in server. */
class ClientJobsTest : AppTest() {
    /**
     * Lazy, because api() logs in at once: it must first be used after shop has created ann.
     */
    private val client by lazy { api("ann", "pw") }

    /** Product ids by description: two priced per category, one without a price, one sold out. */
    private lateinit var ids: Map<String, Long>

    /** The admin's catalog (Cakes: Honey cake 4.50, Plum tart unpriced; Breads: Rye loaf 2.00, Seed roll sold out), a 0-10 km fare of 1.50, client "ann". */
    private fun shop(open: Boolean = true) = runBlocking {
        val cakes = admin.createCategory(CategoryRequest("Cakes")).id
        val breads = admin.createCategory(CategoryRequest("Breads")).id
        val size = admin.createSize(LookupRequest("Small")).id
        val flavour = admin.createFlavour(LookupRequest("Vanilla")).id
        // The products are created in this order, which puts Honey cake and Plum tart in Cakes and
        // Rye loaf and Seed roll in Breads.
        ids = listOf("Honey cake" to cakes, "Rye loaf" to breads, "Plum tart" to cakes, "Seed roll" to breads)
            .associate { (name, category) -> name to admin.createProduct(ProductRequest(category, size, flavour, name)).id }
        admin.setPrice(ids.getValue("Honey cake"), SetPriceRequest(BigDecimal("4.50")))
        admin.setPrice(ids.getValue("Rye loaf"), SetPriceRequest(BigDecimal("2.00")))
        // Seed roll gets a price so that availability is the only thing keeping it out of the
        // cart.
        admin.setPrice(ids.getValue("Seed roll"), SetPriceRequest(BigDecimal("1.00")))
        admin.setAvailability(ids.getValue("Seed roll"), SetAvailabilityRequest(false))
        // 0–10 km covers the NEAR point about 1 km away but not a point one degree away.
        admin.createBracket(DistanceBracketRequest(BigDecimal.ZERO, BigDecimal("10"), BigDecimal("1.50")))
        // With open = false the shop stays in the server's closed state.
        if (open) admin.openShop()
        createUser("ann", "pw")
    }

    /** An order "ann" placed as the checkout does (2 × the product), moved on by the kitchen and a biker through [moves]. */
    private fun order(product: String = "Honey cake", vararg moves: OrderStatus): Long = runBlocking {
        // Two of the product, delivered to the NEAR point with the landmark "Blue gate".
        val id = client.createOrder(
            CreateOrderRequest(listOf(OrderLineRequest(ids.getValue(product), 2)), null, NEAR_LAT, NEAR_LNG, "Blue gate"),
        ).id
        // Each move is applied by the admin through the staff endpoint, in the order given.
        moves.forEach { admin.staffUpdateStatus(id, UpdateOrderStatusRequest(it)) }
        // After READY, bob picks the order up and moves it to EN_ROUTE and then DELIVERED, so a
        // move list that reaches READY yields a delivered order.
        if (moves.contains(READY)) {
            createUser("bob", "pw", Role.BIKER)
            val biker = api("bob", "pw")
            biker.bikerPickupFromBakery(id)
            listOf(EN_ROUTE, DELIVERED).forEach { biker.bikerUpdateStatus(id, UpdateOrderStatusRequest(it)) }
        }
        id
    }

    /** The device's position, as the location stand-in (stubs/location) reads it, with the permission granted. */
    private fun locateAt(lat: Double, lng: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is stamped with the current time and placed at the given coordinates.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    private fun signInAsAnn() {
        signIn("ann", "pw")
        // Honey cake shows that the catalog has loaded.
        waitForText("Honey cake")
        // The home loads its catalog twice on opening (on start and on resume); the later load would put back a filter chosen in between.
        settle()
    }

    /** The +/- control on a product's card, scrolled into view first. */
    private fun stepper(product: String, action: String = "Increase quantity") = run {
        // Scrolls the catalog until the card is composed, since a lazily composed list may hold no
        // node for an off-screen card.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(product))
        // The button whose ancestor has a child with the product's text, that is, the +/- on that
        // product's card.
        compose.onNode(hasContentDescription(action) and hasAnyAncestor(hasAnyChild(hasText(product))))
    }

    private fun openMyOrders(id: Long) {
        signInAsAnn()
        // The orders tab, with the label as it stands.
        click("Заказы")
        waitForText("Order #$id")
    }

    private fun openDetail(id: Long) {
        openMyOrders(id)
        // Each caller has made one order, so the first View details belongs to it.
        click("View details")
        waitForText("Order confirmed")
    }

    // ------------------------------------------------------------------ one test a job

    @Test
    fun c1BrowseShowsTheShopStateCategoriesAndPricedProducts() {
        shop()
        signInAsAnn()
        waitForText("Open now")
        // Categories come with All, and prices appear with a dollar sign and two decimals.
        listOf("All", "Breads", "Cakes", "Honey cake", "$4.50", "Rye loaf", "$2.00").forEach { text(it).assertExists() }
    }

    @Test
    fun c2FilterByCategory() {
        shop()
        signInAsAnn()
        click("Breads")
        // Choosing Breads must drop the Cakes product from the list.
        waitFor { gone("Honey cake") }
        text("Rye loaf").assertExists()
        click("All")
        waitForText("Honey cake")
    }

    @Test
    fun c3SearchTheCatalog() {
        shop()
        signInAsAnn()
        // The lower-case "rye" should still find Rye loaf.
        compose.onNodeWithText("Search patisserie...").performTextInput("rye")
        waitFor { gone("Honey cake") }
        text("Rye loaf").assertExists()
        // The field now shows "rye", so it is found by that text and its whole content is
        // replaced.
        compose.onNodeWithText("rye").performTextReplacement("zzz")
        waitForText("No products match your search.")
    }

    @Test
    fun c4AddAndRemoveItemsUpdatesTheCartFooter() {
        shop()
        signInAsAnn()
        // Two Honey cakes at 4.50 and one Rye loaf at 2.00 give 3 items and 2 × 4.50 + 2.00 =
        // 11.00.
        repeat(2) { stepper("Honey cake").performClick() }
        stepper("Rye loaf").performClick()
        waitForText("3 items")
        text("$11.00").assertExists()
        // One Honey cake fewer leaves 4.50 + 2.00 = 6.50.
        stepper("Honey cake", "Decrease quantity").performClick()
        waitForText("2 items")
        text("$6.50").assertExists()
        stepper("Honey cake", "Decrease quantity").performClick()
        stepper("Rye loaf", "Decrease quantity").performClick()
        // Once the cart is empty the footer and its Checkout go away.
        waitFor { gone("Checkout") }
    }

    @Test
    fun c5CartFooterOpensTheCheckout() {
        shop()
        signInAsAnn()
        stepper("Honey cake").performClick()
        click("Checkout")
        waitForText("Order details")
        // The line reads quantity, category, description, then size/flavour.
        text("1× Cakes Honey cake (Small/Vanilla)").assertExists()
        text("ann").assertExists()
    }

    @Test
    fun c6CheckoutQuotesTheDeviceLocationAndPlacesTheOrder() {
        shop()
        // A suggestion for the checkout to offer as a one-tap note.
        runBlocking { admin.createNoteSuggestion(NoteSuggestionRequest("Ring the bell", 1, true)) }
        locateAt(NEAR_LAT, NEAR_LNG)
        signInAsAnn()
        repeat(2) { stepper("Honey cake").performClick() }
        click("Checkout")
        waitForText("Delivery location set")
        waitForText("Distance:", substring = true)
        // 2 × 4.50 plus the 1.50 fare for about 1 km gives 10.50.
        waitForText("$10.50")
        // The suggestions sit in their own sideways row near the foot of the page: bring the page's foot into view.
        text("Proceed to submission", substring = true).performScrollTo()
        click("Ring the bell")
        compose.onNodeWithText("Landmark").performTextInput("Blue gate")
        click("Proceed to submission", substring = true)
        waitFor { gone("Order details") }
        waitForText("Open now")
        waitFor { gone("Checkout") }
        // ann has placed exactly this one order, read back as she sees it.
        val placed = runBlocking { client.clientOrders() }.single()
        assertEquals("Blue gate", placed.landmark)
        assertEquals("Ring the bell", placed.notes)
        assertEquals(2, placed.lines.single().quantity)
        assertEquals(BigDecimal("1.50"), placed.deliveryFare)
    }

    @Test
    fun c7MyOrdersListsTheClientsOrdersAndSearchesThem() {
        shop()
        // Two orders, one per product, so the search below can drop one of them.
        val cake = order("Honey cake")
        val bread = order("Rye loaf")
        openMyOrders(bread)
        // "honey" matches only the Honey cake order.
        compose.onNodeWithText("Search patisserie...").performTextInput("honey")
        waitFor { gone("Order #$bread") }
        text("Order #$cake").assertExists()
    }

    @Test
    fun c8RateADeliveredOrder() {
        shop()
        // RECEIVED then READY; order's biker then delivers it, which is what makes it rateable.
        val id = order("Honey cake", RECEIVED, READY)
        openMyOrders(id)
        click("Rate me")
        compose.onNodeWithContentDescription("4 stars").performClick()
        compose.onNodeWithText("Comment (optional)").performTextInput("Lovely")
        click("Submit review")
        waitForText("Thanks for your feedback!")
        val rated = runBlocking { client.clientOrder(id) }
        assertEquals(4, rated.reviewRating)
        assertEquals("Lovely", rated.reviewComment)
    }

    @Test
    fun c9OrderDetailOpensFromTheListAndGoesBack() {
        shop()
        val id = order()
        openDetail(id)
        text("Order #$id").assertExists()
        click("Back to orders")
        waitForText("My Orders")
    }

    @Test
    fun c10CancelWhileTheOrderIsPending() {
        shop()
        val id = order()
        openDetail(id)
        click("Cancel order")
        // Polls the server until the order reads CANCELLED.
        awaitStatus(id, OrderStatus.CANCELLED)
        waitFor { gone("Cancel order") }
    }

    @Test
    fun c11SubstituteALineWithAnotherProduct() {
        shop()
        val id = order("Honey cake")
        openDetail(id)
        click("Substitute: Honey cake")
        // Each option reads category, description, then price.
        click("Breads Rye loaf — $2.00")
        waitForText("Line updated")
        // The order's single line now points at Rye loaf.
        assertEquals(ids.getValue("Rye loaf"), runBlocking { client.clientOrder(id) }.lines.single().productId)
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    fun cartTakesOnlyPricedAvailableProductsWhileTheShopIsOpen() {
        shop(open = false)
        signInAsAnn()
        // shop(open = false) leaves the closed state, so the cart controls are expected to be off.
        waitForText("Closed")
        stepper("Honey cake").assertIsNotEnabled()
        // The shop opens on the server only; going to the orders tab and back to the shop tab
        // brings Open now onto the home.
        runBlocking { admin.openShop() }
        click("Заказы")
        click("Магазин")
        waitForText("Open now")
        stepper("Honey cake").assertIsEnabled()
        // Decrease is off for a product with nothing in the cart.
        stepper("Honey cake", "Decrease quantity").assertIsNotEnabled()
        // Plum tart has no price, and its card shows Price unavailable.
        stepper("Plum tart").assertIsNotEnabled()
        text("Price unavailable").assertExists()
        // Seed roll is priced but sold out.
        stepper("Seed roll").assertIsNotEnabled()
    }

    @Test
    fun aProductThatSellsOutWhileInTheCartCanStillBeTakenOut() {
        shop()
        signInAsAnn()
        stepper("Honey cake").performClick()
        waitForText("1 item")
        runBlocking { admin.setAvailability(ids.getValue("Honey cake"), SetAvailabilityRequest(false)) }
        click("Заказы")
        click("Магазин")
        // Polled, because the reload that disables the card's increase lands some time after the
        // tab switch.
        waitFor { runCatching { stepper("Honey cake").assertIsNotEnabled() }.isSuccess }
        // The decrease still works, so the sold-out item can leave the cart.
        stepper("Honey cake", "Decrease quantity").performClick()
        waitFor { gone("Checkout") }
    }

    @Test
    fun anOlderCategoryAnswerLandingLastLeavesTheNewerList() {
        shop()
        signInAsAnn()
        // The id is taken as text to compare with the request's categoryId query parameter.
        val cakes = runBlocking { client.categories() }.single { it.name == "Cakes" }.id.toString()
        // Catalog requests for Cakes are answered 1.5 s late and all others at once, so the Cakes
        // answer lands after the Breads one chosen next.
        stub.server.dispatcher.answerDelayMs = { if (it.queryParameter("categoryId") == cakes) 1_500 else 0 }
        click("Cakes")
        click("Breads")
        waitFor { gone("Honey cake") }
        // 2.5 s outlasts the 1.5 s delay, so the late Cakes answer has arrived before the list is
        // checked.
        Thread.sleep(2_500)
        compose.waitForIdle()
        text("Rye loaf").assertExists()
        assertTrue(gone("Honey cake"))
    }

    @Test
    fun checkoutTakesTheDeniedPermissionPathThenRefusesAPointOutOfRange() {
        shop()
        signInAsAnn()
        stepper("Honey cake").performClick()
        click("Checkout")
        waitForText("Order details")
        // Answers the activity's last permission request with a denial on the UI thread, as the
        // system dialog would.
        compose.runOnUiThread {
            val request = shadowOf(compose.activity).lastRequestedPermission
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitForText("Location permission is required for delivery")
        // One degree north is roughly 111 km, beyond the 0–10 km bracket.
        locateAt(BikerViewModel.MOCK_LAT + 1.0, BikerViewModel.MOCK_LNG)
        compose.onNodeWithContentDescription("Refresh location").performClick()
        waitForText("This location is outside our delivery range", substring = true)
        text("Proceed to submission", substring = true).assertIsNotEnabled()
    }

    @Test
    fun checkoutNeedsALandmarkKeepsNotesToFiftyWordsAndReportsAClosedShop() {
        shop()
        locateAt(NEAR_LAT, NEAR_LNG)
        signInAsAnn()
        stepper("Honey cake").performClick()
        click("Checkout")
        waitForText("Delivery location set")
        // The button waits for the fare quote, which follows the location.
        waitForText("Distance:", substring = true)
        // Submitting without a landmark is refused with the message below.
        click("Proceed to submission", substring = true)
        waitForText("Please enter a landmark or address note for delivery.")

        // 51 words, w0 through w50, joined by spaces.
        val fiftyOne = List(51) { "w$it" }.joinToString(" ")
        // The 51-word input is expected to be refused whole, so the field stays empty and the
        // 50-word text typed next becomes its whole content, which waitForText then matches
        // exactly.
        compose.onNodeWithText("Notes (optional)").performTextInput(fiftyOne)
        compose.onNodeWithText("Notes (optional)").performTextInput(fiftyOne.substringBeforeLast(" "))
        waitForText(fiftyOne.substringBeforeLast(" "))

        compose.onNodeWithText("Landmark").performTextInput("Blue gate")
        // The shop closes after the checkout has opened, so only the submission learns of it.
        runBlocking { admin.closeShop() }
        click("Proceed to submission", substring = true)
        waitForText("The shop is closed right now. Please try again later.")
        // The refused submission leaves ann with no orders.
        assertEquals(0, runBlocking { client.clientOrders() }.size)
    }

    @Test
    fun substitutingASoldOutProductShowsTheServersReason() {
        shop()
        val id = order("Honey cake")
        openDetail(id)
        click("Substitute: Honey cake")
        // Seed roll is still offered as a substitute, but the server refuses it because it is sold
        // out.
        click("Breads Seed roll — $1.00")
        waitForText("Seed roll is not available right now")
        // The line keeps Honey cake after the refusal.
        assertEquals(ids.getValue("Honey cake"), runBlocking { client.clientOrder(id) }.lines.single().productId)
    }

    private companion object {
        /** About 1 km from the bakery (BikerViewModel.MOCK_LAT/MOCK_LNG, the stand-in server's default). */
        const val NEAR_LAT = BikerViewModel.MOCK_LAT + 0.01
        /**
         * The same longitude as the bakery, so the NEAR point lies due north of it.
         */
        const val NEAR_LNG = BikerViewModel.MOCK_LNG
    }
}
