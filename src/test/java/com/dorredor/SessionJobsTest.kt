package com.dorredor

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.dorredor.data.model.Role
import com.dorredor.data.remote.ApiClient
import com.dorredor.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 4: sign-in, session, roles and My Account (JOBS.md §1.1, §1.7), through MainActivity against the stand-in server. */
class SessionJobsTest : SessionAppTest() {
    @Test
    fun signInLandsOnTheActiveRolesHomeAndAWrongPasswordShowsTheMessage() {
        signIn("admin", "wrong")
        waitForText("Incorrect username or password")
        assertTrue(gone("Please log in."))
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("admin123")
        click("Sign In")
        // Every signed-in user also holds CLIENT, which the app opens first.
        awaitHome("admin", "Client")
        assertEquals(Role.CLIENT, runBlocking { ApiClient.api.me() }.activeRole)
    }

    @Test
    fun registerRefusesAPasswordMismatchAndATakenNameAndSignsTheNewClientIn() {
        click("Create account")
        compose.onNodeWithText("Enter username").performTextInput("Admin")
        compose.onNodeWithText("Enter password").performTextInput("secret")
        compose.onNodeWithText("Re-enter password").performTextInput("secreT")
        compose.onNodeWithText("Phone number").performTextInput("0691112222")
        waitForText("Passwords do not match")
        compose.onNodeWithText("Sign Up").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[2].performTextReplacement("secret")
        click("Sign Up")
        waitForText("Username already taken")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("nina")
        click("Sign Up")
        awaitHome("nina", "Client")
        assertEquals("0691112222", runBlocking { api("nina", "secret").me() }.phone)
    }

    @Test
    fun aStoredSessionIsRestoredAtStartWithoutTheLoginScreen() {
        waitForText("Sign In")
        // What an earlier run left in the store, then the start's own restore (SessionViewModel's init).
        val auth = runBlocking { api("admin", "admin123").me() }
        AppContainer.sessionStore.saveAuth(auth.token, auth.userId, auth.username, null, auth.activeRole, auth.roles.toSet())
        compose.runOnUiThread { (compose.activity.application as BakeryApp).sessionViewModel.restoreSession() }
        awaitHome("admin", "Client")
        assertTrue(gone("Sign In"))
    }

    @Test
    fun aStoredSessionTheServerNoLongerKnowsLeadsToTheLoginScreen() {
        waitForText("Sign In")
        AppContainer.sessionStore.saveAuth("stale", 1, "admin", null, Role.ADMIN, setOf(Role.ADMIN))
        compose.runOnUiThread { (compose.activity.application as BakeryApp).sessionViewModel.restoreSession() }
        waitFor { AppContainer.sessionStore.getSessionToken() == null }
        waitForText("Sign In")
    }

    @Test
    fun switchingTheRoleFromTheDrawerAndFromMyAccountMovesTheHome() {
        createUser("cook", "pw", Role.KITCHEN)
        signIn("cook", "pw")
        awaitHome("cook", "Client")
        openDrawer()
        clickShown("Kitchen")
        waitForText("cook · Kitchen")
        compose.waitUntil(15_000) { gone("Магазин") }
        assertEquals(Role.KITCHEN, runBlocking { ApiClient.api.me() }.activeRole)
        openDrawer()
        clickShown("My Account")
        clickShown("Client")
        awaitHome("cook", "Client")
    }

    @Test
    fun loggingOutFromTheDrawerAndFromMyAccountReturnsToTheLoginScreen() {
        signIn("admin", "admin123")
        awaitHome("admin", "Client")
        Thread.sleep(1_000) // the sign-in's own topic sync has re-read the user (a later answer would store it again)
        openDrawer()
        clickShown("Logout")
        waitForText("Sign In")
        assertNull(AppContainer.sessionStore.getSessionToken())
        signIn("admin", "admin123")
        awaitHome("admin", "Client")
        openDrawer()
        clickShown("My Account")
        clickShown("Logout")
        waitForText("Sign In")
    }

    @Test
    fun aSessionEndedOnTheServerReturnsToTheLoginScreenOnTheNextCall() {
        signIn("admin", "admin123")
        awaitHome("admin", "Client")
        runBlocking { ApiClient.api.logout() }
        // Coming back to the app refreshes the shop and the user: the first of those calls gets the 401.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Please log in.")
        waitForText("Sign In")
    }

    @Test
    fun myAccountShowsTheUsersOrdersAndGoesBackUp() {
        createUser("alice", "pw")
        val orderId = placeOrder("alice", productOnSale())
        signIn("alice", "pw")
        awaitHome("alice", "Client")
        openDrawer()
        clickShown("My Account")
        waitForText("Order #$orderId")
        waitForText("Waiting for kitchen")
        assertNotNull(shown("My Account")) // the title, the drawer being closed
        compose.onNodeWithContentDescription("Back").performClick()
        awaitHome("alice", "Client")
    }
}

/** AppTest with the steps the session, push and live tests share. */
abstract class SessionAppTest : AppTest() {
    /** The node with [text] that is on screen (the closed drawer keeps its rows composed off screen). */
    fun shown(text: String): SemanticsNodeInteraction? {
        val nodes = compose.onAllNodesWithText(text)
        return nodes.fetchSemanticsNodes().indices.map { nodes[it] }.firstOrNull { it.isDisplayed() }
    }

    fun clickShown(text: String) {
        compose.waitUntil(15_000) { shown(text) != null }
        shown(text)!!.performClick()
        compose.waitForIdle()
    }

    /** The client's home: the shop tab of ClientMainScreen under the scaffold's "user · role" line. */
    fun awaitHome(username: String, role: String) {
        waitForText("$username · $role")
        waitForText("Магазин")
    }
}
