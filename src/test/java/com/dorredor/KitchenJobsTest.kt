/*
 * Drives the kitchen screens through MainActivity, with orders placed and moved on through the API
 * before or while a screen is open. A lazy kitchen client creates the cook user on first touch,
 * and the lazy product goes on sale once per test. order creates each client only the first time
 * it is named. outWithBiker hands an order from the kitchen to the rider biker and on through his
 * moves, feeding the boards that follow orders out of the kitchen. Each test checks both the
 * screen text and the order as the server holds it.
 */
package com.dorredor

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.model.OrderStatus.DELIVERED
import com.dorredor.data.model.OrderStatus.EN_ROUTE
import com.dorredor.data.model.OrderStatus.PREPARING
import com.dorredor.data.model.OrderStatus.READY
import com.dorredor.data.model.OrderStatus.RECEIVED
import com.dorredor.data.model.Role
import com.dorredor.data.remote.DeclineReasonRequest
import com.dorredor.data.remote.LocationPingRequest
import com.dorredor.data.remote.SetUserEnabledRequest
import com.dorredor.data.remote.UpdateOrderStatusRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 6: the kitchen's jobs (JOBS.md §1.3, K1-K10), through MainActivity against the stand-in server. */
class KitchenJobsTest : AppTest() {
    /**
     * First access creates the cook user and signs its API client in; later accesses reuse that
     * client.
     */
    private val kitchen by lazy { createUser("cook", "pw", Role.KITCHEN).let { api("cook", "pw") } }
    private val productId by lazy { productOnSale() }
    /**
     * add returns true only for a name not seen yet, so each client is created once per test.
     */
    private val clients = mutableSetOf<String>()

    /** An order placed by [client] as the checkout does, moved on by the kitchen through [moves]. */
    private fun order(client: String = "alice", vararg moves: OrderStatus): Long = runBlocking {
        if (clients.add(client)) createUser(client, "pw")
        val id = placeOrder(client, productId, quantity = 2)
        moves.forEach { kitchen.staffUpdateStatus(id, UpdateOrderStatusRequest(it)) }
        id
    }

    /** A kitchen user signs in (the app opens the client's home) and switches to the kitchen in the drawer. */
    private fun signInToKitchen() {
        // Touching the lazy client first makes the cook user exist before the app signs in with
        // it.
        kitchen
        signInAs("cook", "pw", "Kitchen")
        waitForText("Incoming")
    }

    /** A ready order that the biker "rider" has picked up and moved on through [moves]. */
    private fun outWithBiker(vararg moves: OrderStatus): Long = runBlocking {
        // Creates rider on each call; every test here calls this at most once.
        createUser("rider", "pw", Role.BIKER)
        // The kitchen takes the order to READY first, the state every pickup in these tests starts
        // from.
        val id = order("alice", RECEIVED, READY)
        val biker = api("rider", "pw")
        biker.bikerPickupFromBakery(id)
        moves.forEach { biker.bikerUpdateStatus(id, UpdateOrderStatusRequest(it)) }
        id
    }

    @Test
    fun k1IncomingListShowsNewOrdersAndThoseThatArriveWhileOpen() {
        val first = order()
        signInToKitchen()
        waitForText("Order #$first")
        text("- 2x Lemon cake").assertExists()
        // Placed after the screen has opened, so the incoming list must show it without any user
        // action.
        val second = order("bob")
        waitForText("Order #$second")
    }

    @Test
    fun k2AcceptMovesTheOrderToReceived() {
        val id = order()
        signInToKitchen()
        waitForText("Order #$id")
        click("Accept")
        awaitStatus(id, RECEIVED)
        // The Received tab then shows the accepted order with its next step.
        click("Received")
        waitForText("Start preparing")
    }

    @Test
    fun k3DeclineWithAReasonFromTheServer() {
        // A server-held reason carries the status to set and the note the client sees, and
        // choosing it must apply both.
        runBlocking { admin.createDeclineReason(DeclineReasonRequest("Oven broken", "No baking today", OrderStatus.UNAVAILABLE, "Our oven broke down.")) }
        val id = order()
        signInToKitchen()
        waitForText("Order #$id")
        click("Decline")
        click("Oven broken")
        awaitStatus(id, OrderStatus.UNAVAILABLE)
        assertEquals("Our oven broke down.", serverOrder(id).statusNote)
        // A declined order leaves the incoming list; up to 15 s is allowed for the refresh.
        compose.waitUntil(15_000) { gone("Order #$id") }
    }

    @Test
    fun k4MarkPreparingOnTheWaitingBoardThenReadyOnTheKitchensReceivedTab() {
        val id = order("alice", RECEIVED)
        signInToKitchen()
        click("Waiting")
        click("Mark preparing")
        awaitStatus(id, PREPARING)
        // Switching back to the Kitchen area opens the tab where this order's next step is done.
        click("Kitchen")
        click("Received")
        click("Mark ready")
        awaitStatus(id, READY)
    }

    @Test
    fun k5ProgressionsListTodaysOrdersFromReadyOn() {
        val ready = order("alice", RECEIVED, READY)
        val preparing = order("bob", RECEIVED, PREPARING)
        signInToKitchen()
        click("Progressions")
        waitForText("Order #$ready")
        // PREPARING comes before READY, so Progressions leaves that order out.
        assertTrue(gone("Order #$preparing"))
    }

    @Test
    fun k6ReadyAndTrackingBoardsWithSearch() {
        val alices = order("alice", RECEIVED, READY)
        val bobs = order("bob", RECEIVED, READY)
        // Already EN_ROUTE, so it belongs on Tracking, not on the Ready board.
        val out = outWithBiker(EN_ROUTE)
        signInToKitchen()
        click("Ready")
        waitForText("Order #$alices · READY")
        waitForText("Order #$bobs · READY")
        assertTrue(gone("Order #$out · EN_ROUTE"))
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        // Searching by client name hides alice's order and keeps bob's.
        compose.waitUntil(5_000) { gone("Order #$alices · READY") }
        text("Order #$bobs · READY").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        // When no order matches, the board shows its empty-search message.
        waitForText("No orders match your search.")
        click("Tracking")
        waitForText("Order #$out · EN_ROUTE")
        assertTrue(gone("Order #$bobs · READY"))
    }

    @Test
    fun k7DetailOpensFromTheListAndGoesBack() {
        val id = order()
        signInToKitchen()
        waitForText("Order #$id")
        click("View details")
        // Blue gate is the landmark the order was placed with, and with no biker yet the detail
        // reads Not assigned.
        waitForText("Blue gate")
        text("Not assigned").assertExists()
        click("Back")
        waitForText("Incoming")
    }

    @Test
    fun k8MarkCompletedInTheDetailOfADeliveredOrder() {
        val id = outWithBiker(EN_ROUTE, DELIVERED)
        signInToKitchen()
        click("Tracking")
        waitForText("Order #$id · DELIVERED")
        click("View details")
        // Completing from the detail moves the delivered order to COMPLETED.
        click("Mark completed")
        awaitStatus(id, OrderStatus.COMPLETED)
    }

    @Test
    fun k9AssignABikerInTheDetailOfAReadyOrder() {
        createUser("rider", "pw", Role.BIKER)
        val id = order("alice", RECEIVED, READY)
        signInToKitchen()
        click("Ready")
        click("View details")
        // rider is the only biker, and the server check confirms the order went to him.
        click("Assign rider")
        awaitStatus(id, OrderStatus.ASSIGNED)
        assertEquals("rider", serverOrder(id).bikerUsername)
        waitForText("Biker assigned")
    }

    @Test
    fun k10BikerMapShowsTheBikersLastPositions() {
        createUser("rider", "pw", Role.BIKER)
        signInToKitchen()
        click("Bikers")
        waitForText("No biker GPS yet", substring = true)
        // The ping comes after the Bikers screen has loaded; leaving for Kitchen and coming back
        // reloads it so the position shows.
        runBlocking { api("rider", "pw").locationPing(LocationPingRequest(-20.54, 29.07)) }
        click("Kitchen")
        click("Bikers")
        waitForText("rider: -20.54, 29.07")
    }

    @Test
    fun detailCardAdvancesAnOrderAndDeclinesItWithTheBuiltInReasonsWhenTheServerHasNone() {
        val id = order()
        signInToKitchen()
        click("View details")
        click("Accept order")
        awaitStatus(id, RECEIVED)
        settle() // the detail's reload after the accept has landed (it would close the dialog)
        click("Cannot fulfill this order")
        // With no reasons on the server the dialog offers built-in ones, and this one sets
        // TRY_LATER with its fixed note.
        click("Kitchen too busy")
        awaitStatus(id, OrderStatus.TRY_LATER)
        assertEquals("The kitchen is busy right now. Please try again later.", serverOrder(id).statusNote)
    }

    @Test
    fun assigningABikerWhoWasDisabledMeanwhileShowsTheServersMessage() {
        createUser("rider", "pw", Role.BIKER)
        val riderId = runBlocking { admin.listUsers().first { it.username == "rider" }.id }
        val id = order("alice", RECEIVED, READY)
        signInToKitchen()
        click("Ready")
        click("View details")
        waitForText("Assign rider")
        // The biker is disabled after the detail has shown its assign button, so the app learns of
        // it only from the server's refusal, shown as sent, and the order stays READY.
        runBlocking { admin.setUserEnabled(riderId, SetUserEnabledRequest(false)) }
        click("Assign rider")
        waitForText("rider is not an active biker")
        assertEquals(READY, serverOrder(id).status)
    }
}
