package com.dorredor

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.model.Role
import com.dorredor.data.remote.ApiClient
import com.dorredor.data.remote.CategoryRequest
import com.dorredor.data.remote.CreateOrderRequest
import com.dorredor.data.remote.CreateUserRequest
import com.dorredor.data.remote.DistanceBracketRequest
import com.dorredor.data.remote.LoginRequest
import com.dorredor.data.remote.LookupRequest
import com.dorredor.data.remote.OrderDto
import com.dorredor.data.remote.OrderLineRequest
import com.dorredor.data.remote.PddApi
import com.dorredor.data.remote.ProductRequest
import com.dorredor.data.remote.SetPriceRequest
import com.dorredor.stubs.server.PddStubServer
import com.dorredor.ui.biker.BikerViewModel
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/** The stand-in server, started before the activity launches and stopped after the test. */
class StubServerRule : ExternalResource() {
    lateinit var server: PddStubServer
    override fun before() { server = PddStubServer().start() }
    override fun after() { server.shutdown() }
}

/** MainActivity (with BakeryApp) against the stand-in server, driven through the Compose test rule. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val stub = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onAllNodesWithText(text, substring).onFirst()

    /** Taps the control with [text], scrolled into view first where it sits in a scrolling column. */
    fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        tapIn(text(text, substring))
    }

    fun tapIn(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Waits for a condition on the app's or the server's state, letting the main thread (where the ViewModels run) go on meanwhile. */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    fun gone(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()

    fun openDrawer() {
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
    }

    /** Waits until the app's loads have landed: the server got nothing new over [quietMs] while the UI handled every answer. */
    fun settle(quietMs: Long = 400) {
        var last = -1
        while (true) {
            Thread.sleep(quietMs)
            val now = stub.server.requestCount
            compose.waitForIdle()
            if (now == last) return
            last = now
        }
    }

    /** Logs out from the drawer once no request is still out: one answered after the logout would end the next user's session, or re-subscribe their topics. */
    fun logout() {
        settle()
        openDrawer()
        click("Logout")
        waitForText("Sign In")
    }

    /** Signs in through the login screen, as a user does. */
    fun signIn(username: String, password: String) {
        waitForText("Sign In")
        compose.onNodeWithText("Username").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput(password)
        click("Sign In")
    }

    /** Signs in (the app opens the client's home) and switches to the role labelled [roleLabel] in the drawer. */
    fun signInAs(username: String, password: String, roleLabel: String) {
        signIn(username, password)
        openDrawer()
        click(roleLabel)
    }

    /** The admin's PddApi: a test's own setup and its look at what the server holds. */
    val admin: PddApi by lazy { api() }

    /** Order [id] as the server holds it. */
    fun serverOrder(id: Long): OrderDto = runBlocking { admin.staffOrder(id) }

    /** Waits until the server holds order [id] in [status]. */
    fun awaitStatus(id: Long, status: OrderStatus) = waitFor { serverOrder(id).status == status }

    /** The app's own PddApi against the stand-in server, signed in as [username]: for a test's own setup. */
    fun api(username: String = "admin", password: String = "admin123"): PddApi {
        var token: String? = null
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = token?.let { chain.request().newBuilder().header("Authorization", "Bearer $it").build() }
            chain.proceed(request ?: chain.request())
        }.build()
        val api = Retrofit.Builder().baseUrl(stub.server.baseUrl).client(client)
            .addConverterFactory(MoshiConverterFactory.create(ApiClient.moshi)).build().create(PddApi::class.java)
        token = runBlocking { api.login(LoginRequest(username, password)).token }
        return api
    }

    /** A staff user made by the admin through the API, as the admin screens do. */
    fun createUser(username: String, password: String, vararg roles: Role) {
        runBlocking { admin.createUser(CreateUserRequest(username, password, "0690000000", roles.toList())) }
    }

    /** What a client can order, set up by the admin: one priced product, a fare bracket and the shop open. */
    fun productOnSale(description: String = "Lemon cake", price: String = "12.50", fare: String = "2"): Long = runBlocking {
        val category = admin.createCategory(CategoryRequest("Cakes"))
        val size = admin.createSize(LookupRequest("Large"))
        val flavour = admin.createFlavour(LookupRequest("Lemon"))
        val product = admin.createProduct(ProductRequest(category.id, size.id, flavour.id, description))
        admin.setPrice(product.id, SetPriceRequest(BigDecimal(price)))
        admin.createBracket(DistanceBracketRequest(BigDecimal.ZERO, BigDecimal("50"), BigDecimal(fare)))
        admin.openShop()
        product.id
    }

    /** An order placed by [client] as the checkout does, delivered [dLat] degrees north of the bakery. */
    fun placeOrder(
        client: String, productId: Long, quantity: Int = 1, landmark: String = "Blue gate", dLat: Double = 0.01, password: String = "pw",
    ): Long = runBlocking {
        api(client, password).createOrder(
            CreateOrderRequest(listOf(OrderLineRequest(productId, quantity)), null, BikerViewModel.MOCK_LAT + dLat, BikerViewModel.MOCK_LNG, landmark),
        ).id
    }
}
