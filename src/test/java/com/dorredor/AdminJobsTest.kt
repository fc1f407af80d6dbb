package com.dorredor

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dorredor.data.model.Role
import com.dorredor.data.remote.CategoryRequest
import com.dorredor.data.remote.DistanceBracketRequest
import com.dorredor.data.remote.LookupRequest
import com.dorredor.data.remote.ProductDto
import com.dorredor.data.remote.ProductRequest
import com.dorredor.data.remote.SetUserEnabledRequest
import com.dorredor.data.remote.UserAdminDto
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 8: the admin's jobs AD1–AD13, from the sign-in through the admin hub at admin/staff and its pages. */
class AdminJobsTest : AppTest() {

    // ------------------------------------------------------------------ jobs

    @Test
    fun ad1_theHubShowsWhatWasLoaded() {
        // seedProduct creates one category, one size and one flavour, so each lookup count below
        // reads 1, plus one product with no price.
        seedProduct()
        // A single 0–5 km bracket, so the hub should read "1 fare brackets".
        runBlocking { admin.createBracket(DistanceBracketRequest(BigDecimal("0"), BigDecimal("5"), BigDecimal("2.5"))) }
        createUser("kim", "pw", Role.KITCHEN)
        // With the signed-in admin, three accounts exist; the assertions expect kim and admin as
        // the two staff accounts and cara, created with no roles, as the one client.
        createUser("cara", "pw")
        openAdmin()
        // The product count is waited for first because the hub fills in only after its loads
        // answer; the other lines are then checked at once.
        waitForText("1 products")
        text("1 categories · 1 sizes · 1 flavours").assertExists()
        text("1 fare brackets").assertExists()
        text("2 staff accounts").assertExists()
        text("1 client accounts").assertExists()
        text("Shop is closed").assertExists()
    }

    @Test
    fun ad2_movesBetweenTheHubAndEachTab() {
        openAdmin()
        // Each pair is a hub row and a text that only its page shows, used to tell that the page
        // opened.
        val pages = listOf(
            "Products" to "Create product", "Lookups" to "New size", "Fare brackets" to "Add bracket", "Staff" to "Create user"
        )
        for ((row, mark) in pages) {
            click(row)
            waitForText(mark)
            // The top bar's Back returns to the hub, which is recognised by its Clients row.
            compose.onNodeWithContentDescription("Back").performClick()
            waitForText("Clients")
        }
        click("Products")
        waitForText("Create product")
        // The system back, sent through the activity's dispatcher, must also leave the page; the
        // check is that no Create product node remains.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Clients")
        assertTrue(compose.onAllNodesWithText("Create product").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun ad3_createsACategorySizeAndFlavour() {
        openAdmin()
        click("Lookups")
        // The Lookups page holds one New field and one Add button per lookup in the order
        // category, size, flavour, so index i picks the button that belongs to the field just
        // filled.
        listOf("category" to "Cake", "size" to "Large", "flavour" to "Vanilla").forEachIndexed { i, (type, name) ->
            field("New $type").performTextInput(name)
            tapIn(compose.onAllNodesWithText("Add")[i])
            // Waiting for the name lets the add finish before the next lookup is typed.
            waitForText(name)
        }
        runBlocking {
            // Each list holding exactly one name shows that every Add created one record and none
            // went to the wrong lookup.
            assertEquals(listOf("Cake"), admin.categories().map { it.name })
            assertEquals(listOf("Large"), admin.sizes().map { it.name })
            assertEquals(listOf("Vanilla"), admin.flavours().map { it.name })
        }
    }

    @Test
    fun ad4_createsAProductWithoutAPrice() {
        // Only the lookups are seeded, so the product form offers the Cake, Large and Vanilla
        // chips and no product exists yet.
        seedLookups()
        openAdmin()
        click("Products")
        click("Cake"); click("Large"); click("Vanilla")
        field("Description").performTextInput("Birthday")
        click("Create product")
        waitForText("Product created — set a price below")
        waitForText("Birthday Cake")
        text("Set price").assertExists()
        val product = runBlocking { admin.adminProducts() }.single()
        // The product keeps the typed description and a null price, which is why its row offers
        // Set price.
        assertEquals("Birthday" to null, product.description to product.price)
    }

    @Test
    fun ad5_setsAProductsPrice() {
        seedProduct()
        openAdmin()
        click("Products")
        click("Set price")
        // Set price opens an editor under the row; editorField takes the last Price field so the
        // input goes into that editor.
        editorField("Price").performTextInput("4.5")
        tapIn(inEditor("Save"))
        waitForText("Price updated")
        waitForText("$4.50")
        // The typed 4.5 is stored with two decimals; BigDecimal equality compares scale, so a
        // stored 4.5 would fail against 4.50.
        assertEquals(BigDecimal("4.50"), runBlocking { admin.adminProducts() }.single().price)
    }

    @Test
    fun ad6_switchesAProductsAvailability() {
        seedProduct()
        openAdmin()
        click("Products")
        waitForText("Birthday Cake")
        // With a single product on the page, its availability switch is the last toggleable node.
        compose.onAllNodes(isToggleable()).onLast().performClick()
        waitForText("Off")
        assertEquals(false, runBlocking { admin.adminProducts() }.single().available)
    }

    @Test
    fun ad7_addsAndDeletesAFareBracket() {
        openAdmin()
        click("Fare brackets")
        field("From km").performTextInput("0")
        field("To km").performTextInput("5")
        // These three values should come back as the row text "0–5 km: 2.50".
        field("Fare").performTextInput("2.5")
        click("Add bracket")
        waitForText("Fare row saved")
        waitForText("0–5 km: 2.50")
        assertEquals(1, runBlocking { admin.listBrackets() }.size)
        // The single bracket provides the only Delete icon.
        compose.onNodeWithContentDescription("Delete").performClick()
        // The row's removal is awaited on screen first, so the delete has been answered before the
        // server's list is read.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("0–5 km: 2.50").fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { admin.listBrackets() }.isEmpty())
    }

    @Test
    fun ad8_createsAStaffUserWithRoles() {
        openAdmin()
        click("Staff")
        field("Username").performTextInput("kim")
        field("Password").performTextInput("pw1")
        field("Phone").performTextInput("0691234567")
        click("Kitchen"); click("Biker")
        click("Create user")
        waitForText("User created")
        val kim = user("kim")
        // Roles are compared as a set, so the order in which the server lists them doesn't matter.
        assertEquals(setOf(Role.KITCHEN, Role.BIKER) to "0691234567", kim.roles.toSet() to kim.phone)
    }

    @Test
    fun ad9_disablesAUser() {
        createUser("kim", "pw", Role.KITCHEN)
        openAdmin()
        click("Staff")
        waitForText("kim")
        // Finds the toggle whose parent holds kim's name, not the banner's switch.
        userSwitch("kim").performClick()
        waitForText("Disabled")
        // Read only after the row shows Disabled, so the request has been answered.
        assertEquals(false, user("kim").enabled)
        userSwitch("kim").performClick()
        // Switching back is checked only on the server, which is polled until it reports the
        // account enabled.
        compose.waitUntil(15_000) { user("kim").enabled }
    }

    @Test
    fun ad10_editsAStaffUsersPhoneAndRoles() {
        createUser("kim", "pw", Role.KITCHEN)
        openAdmin()
        click("Staff")
        click("kim")
        // Cleared first because text input appends to the field, which holds the phone that
        // createUser seeded.
        editorField("Phone").performTextClearance()
        editorField("Phone").performTextInput("0691111111")
        // The last clickable Biker is the editor's chip, not the create form's; the editor opens
        // with KITCHEN already held, so this tap adds BIKER.
        tapIn(inEditor("Biker"))
        tapIn(inEditor("Save"))
        waitForText("Account updated")
        waitForText("0691111111")
        val kim = user("kim")
        assertEquals(setOf(Role.KITCHEN, Role.BIKER) to "0691111111", kim.roles.toSet() to kim.phone)
    }

    @Test
    fun ad11_editsAClientsRolesFromTheClientsPage() {
        createUser("cara", "pw", Role.CLIENT)
        openAdmin()
        click("Clients")
        click("cara")
        // cara holds only CLIENT, so this tap gives her a staff role.
        tapIn(inEditor("Kitchen"))
        tapIn(inEditor("Save"))
        // CLIENT is stripped: the account now holds only its staff role and leaves the clients page.
        compose.waitUntil(15_000) { user("cara").roles == listOf(Role.KITCHEN) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("cara").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun ad12_resetsAPasswordThatTheUserThenSignsInWith() {
        createUser("kim", "pw", Role.KITCHEN)
        openAdmin()
        click("Staff")
        click("kim")
        // New password exists only in the row's editor.
        editorField("New password").performTextInput("fresh42")
        tapIn(inEditor("Reset password"))
        waitForText("Password reset")
        // logout waits for outstanding requests first, so nothing answered later touches kim's
        // session.
        logout()
        signIn("kim", "fresh42")
        // The app opens the client's home after sign-in; reaching it as kim shows the new password
        // was accepted.
        waitForText("kim · Client")
    }

    @Test
    fun ad13_opensAndClosesTheShopFromTheBannerAndAClientSeesIt() {
        createUser("cara", "pw")
        openAdmin()
        waitForText("Shop is closed")
        // The banner's switch is the first toggleable node on the hub.
        bannerSwitch().performClick()
        waitForText("Shop is open")
        // Each flip is also checked on the server through shopStatus, after the banner text has
        // changed.
        assertTrue(runBlocking { admin.shopStatus() }.open)
        bannerSwitch().performClick()
        waitForText("Shop is closed")
        assertEquals(false, runBlocking { admin.shopStatus() }.open)
        // The third flip leaves the shop open for the client who signs in next.
        bannerSwitch().performClick()
        waitForText("Shop is open")
        logout()
        signIn("cara", "pw")
        // The client's home shows its shop state as Open now.
        waitForText("Open now")
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    fun catalogRejectionsShowTheServersMessage() {
        seedProduct()
        // The 0–5 km bracket is the one that the 3–8 km row below overlaps.
        runBlocking { admin.createBracket(DistanceBracketRequest(BigDecimal("0"), BigDecimal("5"), BigDecimal("2"))) }
        openAdmin()
        click("Lookups")
        field("New size").performTextInput("large")
        // Index 1 is the size row's Add; the expected message shows the server refusing "large"
        // against the seeded "Large".
        tapIn(compose.onAllNodesWithText("Add")[1])
        waitForText("Size 'large' already exists")
        compose.onNodeWithContentDescription("Back").performClick()
        click("Products")
        click("Set price")
        editorField("Price").performTextInput("-1")
        tapIn(inEditor("Save"))
        waitForText("Price can't be negative")
        // The refused -1 leaves the price null, as seeded.
        assertEquals(null, runBlocking { admin.adminProducts() }.single().price)
        compose.onNodeWithContentDescription("Back").performClick()
        click("Fare brackets")
        field("From km").performTextInput("3")
        field("To km").performTextInput("8")
        field("Fare").performTextInput("4")
        click("Add bracket")
        waitForText("This distance range overlaps another bracket")
        // The refused bracket adds nothing, so only the seeded one remains.
        assertEquals(1, runBlocking { admin.listBrackets() }.size)
    }

    @Test
    fun userRulesAreKeptAndTheirRefusalsShown() {
        createUser("kim", "pw", Role.KITCHEN)
        // kim is disabled through the API before the app opens, for the sign-in refusal at the
        // end.
        runBlocking { admin.setUserEnabled(user("kim").id, SetUserEnabledRequest(false)) }
        openAdmin()
        click("Staff")
        waitForText("kim")
        // A taken username is refused.
        field("Username").performTextInput("KIM")
        field("Password").performTextInput("pw")
        click("Create user")
        waitForText("Username already taken")
        // The admin can't disable their own account; the switch stays on.
        userSwitch("admin").performClick()
        waitForText("You can't disable your own account")
        // The refusal leaves the admin's account enabled on the server.
        assertTrue(user("admin").enabled)
        // A disabled account can't sign in.
        logout()
        signIn("kim", "pw")
        waitForText("This account is disabled")
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in as the admin and switches to the admin role from the drawer: the hub at admin/staff. */
    private fun openAdmin() {
        // The same credentials that api() uses by default for the admin PddApi.
        signInAs("admin", "admin123", "Admin")
        // Fare brackets is a hub row, so its text appearing means the hub has loaded.
        waitForText("Fare brackets")
    }

    /**
     * Matches a node that both takes text and carries the label, so a button with the same words
     * is not picked; the scroll is attempted and its failure ignored, for fields outside a
     * scrolling column.
     */
    private fun field(label: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).also { runCatching { it.performScrollTo() } }

    /** The last field so labelled: an editor opened under a row comes after the page's own form. */
    private fun editorField(label: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast().also { runCatching { it.performScrollTo() } }

    /**
     * The last clickable node with this text, which is the open row editor's control when the page
     * form has the same label.
     */
    private fun inEditor(label: String) = compose.onAllNodes(hasText(label) and hasClickAction()).onLast()

    /**
     * The toggle whose parent carries the username, which keeps each user row's switch apart from
     * the banner's.
     */
    private fun userSwitch(username: String) = compose.onNode(isToggleable() and hasParent(hasText(username)))

    private fun bannerSwitch() = compose.onAllNodes(isToggleable()).onFirst()

    /**
     * single fails the test when no user has that username or more than one does.
     */
    private fun user(username: String): UserAdminDto =
        runBlocking { admin.listUsers() }.single { it.username == username }

    /**
     * These names match the chips that ad4 clicks.
     */
    private fun seedLookups() = runBlocking {
        admin.createCategory(CategoryRequest("Cake"))
        admin.createSize(LookupRequest("Large"))
        admin.createFlavour(LookupRequest("Vanilla"))
    }

    private fun seedProduct(): ProductDto = runBlocking {
        val category = admin.createCategory(CategoryRequest("Cake"))
        val size = admin.createSize(LookupRequest("Large"))
        val flavour = admin.createFlavour(LookupRequest("Vanilla"))
        // Created with a description and no price; callers then set a price or expect Set price.
        admin.createProduct(ProductRequest(category.id, size.id, flavour.id, "Birthday"))
    }
}
