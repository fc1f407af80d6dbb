// Stands in for the bakery's API server, which is not part of this code: the route table of every
// PddApi endpoint (paths under /api/), the live channel at /api/live, and the images uploaded
// through the admin catalog (served at /uploads/<name>).
package com.dorredor.stubs.server

import com.dorredor.data.model.Role
import com.dorredor.data.remote.*
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class PddStubDispatcher(private val state: StubState) : Dispatcher() {
    /** The app's own Moshi, so both sides read and write the same JSON. */
    private val moshi = ApiClient.moshi
    private val json = moshi.adapter(Any::class.java).serializeNulls()

    /** Open live-channel sockets and the session token each was opened with. */
    private val sockets = ConcurrentHashMap<WebSocket, String>()

    private class Route(val method: String, val path: List<String>, val roles: Set<Role>?, val handler: Call.() -> Any?)

    /** One request as a handler sees it: the caller's session, the path values and the query. */
    private inner class Call(val session: StubState.Session?, val params: Map<String, String>, val url: HttpUrl, val request: RecordedRequest) {
        val me get() = session!!
        fun long(name: String) = params.getValue(name).toLongOrNull() ?: throw ApiError(404, "Not found")
        fun query(name: String) = url.queryParameter(name)
        fun double(name: String) = query(name)?.toDoubleOrNull() ?: throw ApiError(400, "$name is required")
        fun int(name: String) = query(name)?.let { it.toIntOrNull() ?: throw ApiError(400, "$name must be a whole number") }
        fun <T> body(type: Class<T>): T = moshi.adapter(type).fromJson(request.body.readUtf8()) ?: throw ApiError(400, "Invalid request body")
    }

    private val routes = mutableListOf<Route>()

    /** roles: null for no session, empty for any session, else the caller must hold one of them. */
    private fun route(method: String, path: String, roles: Set<Role>? = ANY, handler: Call.() -> Any?) {
        routes += Route(method, path.split('/'), roles, handler)
    }

    init {
        state.onEvent = { event ->
            val text = json.toJson(event)
            sockets.forEach { (socket, token) ->
                val userId = state.userId(token)
                if (userId != null && state.hears(userId, event)) socket.send(text)
            }
        }

        route("POST", "auth/register", PUBLIC) { state.register(body(RegisterRequest::class.java)) }
        route("POST", "auth/login", PUBLIC) { state.login(body(LoginRequest::class.java)) }
        route("GET", "auth/me") { state.me(me) }
        route("POST", "auth/switch-role") { state.switchRole(me, body(SwitchRoleRequest::class.java).role) }
        route("POST", "auth/logout") { state.logout(me); closeSockets(me.token) }

        route("GET", "catalog/delivery-quote") { state.deliveryQuote(double("lat"), double("lng")) }
        route("GET", "catalog/bakery") { state.bakeryLocation() }
        route("GET", "catalog/categories") { state.categories() }
        route("GET", "catalog/products") { state.products(query("categoryId")?.toLongOrNull(), query("search")) }
        route("GET", "catalog/products/{id}") { state.product(long("id")) }
        route("GET", "catalog/flavours") { state.flavours() }
        route("GET", "catalog/sizes") { state.sizes() }
        route("GET", "catalog/decline-reasons") { state.declineReasons() }
        route("GET", "catalog/note-suggestions") { state.noteSuggestions() }

        route("GET", "shop/status") { state.shopStatus() }
        route("POST", "shop/open", OFFICE) { state.setShopOpen(me, true) }
        route("POST", "shop/close", OFFICE) { state.setShopOpen(me, false) }
        route("POST", "shop/location", OFFICE) { state.updateShopLocation(body(UpdateShopLocationRequest::class.java)) }

        route("POST", "client/orders") { state.createOrder(me, body(CreateOrderRequest::class.java)) }
        route("GET", "client/orders") { state.clientOrders(me) }
        route("GET", "client/orders/{id}") { state.clientOrder(me, long("id")) }
        route("POST", "client/orders/{id}/cancel") { state.cancelOrder(me, long("id")) }
        route("PUT", "client/orders/{id}/lines/{lineId}/substitute") {
            state.substituteLine(me, long("id"), long("lineId"), body(SubstituteLineRequest::class.java))
        }
        route("POST", "client/orders/{id}/review") { state.review(me, long("id"), body(OrderReviewRequest::class.java)) }

        route("GET", "staff/orders", STAFF) { state.staffOrders() }
        route("GET", "staff/progression-orders", STAFF) { state.staffProgressionOrders() }
        route("GET", "staff/orders/{id}", STAFF) { state.staffOrder(long("id")) }
        route("PATCH", "staff/orders/{id}/status", STAFF) { state.staffUpdateStatus(long("id"), body(UpdateOrderStatusRequest::class.java)) }
        route("POST", "staff/orders/assign-biker", STAFF) { state.assignBiker(body(AssignBikerRequest::class.java)) }
        route("GET", "staff/bikers/locations", STAFF) { state.bikerLocations() }

        route("GET", "biker/orders", BIKER) { state.bikerOrders(me) }
        route("PATCH", "biker/orders/{id}/status", BIKER) { state.bikerUpdateStatus(me, long("id"), body(UpdateOrderStatusRequest::class.java)) }
        route("POST", "biker/orders/{id}/pickup", BIKER) { state.bikerPickup(me, long("id")) }
        route("POST", "biker/orders/{id}/unload", BIKER) { state.bikerUnload(me, long("id")) }
        route("GET", "biker/route", BIKER) { state.route(double("fromLat"), double("fromLng"), double("toLat"), double("toLng")) }
        route("POST", "biker/location/ping", BIKER) { state.locationPing(me, body(LocationPingRequest::class.java)) }

        route("GET", "admin/catalog/products", OFFICE) { state.products(null, null) }
        route("POST", "admin/catalog/products", OFFICE) { state.saveProduct(null, body(ProductRequest::class.java)) }
        route("PUT", "admin/catalog/products/{id}", OFFICE) { state.saveProduct(long("id"), body(ProductRequest::class.java)) }
        route("DELETE", "admin/catalog/products/{id}", OFFICE) { state.deleteProduct(long("id")) }
        route("POST", "admin/catalog/products/{id}/availability", OFFICE) {
            state.setAvailability(long("id"), body(SetAvailabilityRequest::class.java).available)
        }
        route("POST", "admin/catalog/products/{id}/price", OFFICE) { state.setPrice(long("id"), body(SetPriceRequest::class.java).price) }
        route("POST", "admin/catalog/upload-image", OFFICE) { upload(request) }
        route("POST", "admin/catalog/categories", OFFICE) { state.saveCategory(null, body(CategoryRequest::class.java)) }
        route("PUT", "admin/catalog/categories/{id}", OFFICE) { state.saveCategory(long("id"), body(CategoryRequest::class.java)) }
        route("DELETE", "admin/catalog/categories/{id}", OFFICE) { state.deleteCategory(long("id")) }
        route("POST", "admin/catalog/flavours", OFFICE) { state.saveFlavour(null, body(LookupRequest::class.java)) }
        route("PUT", "admin/catalog/flavours/{id}", OFFICE) { state.saveFlavour(long("id"), body(LookupRequest::class.java)) }
        route("DELETE", "admin/catalog/flavours/{id}", OFFICE) { state.deleteFlavour(long("id")) }
        route("POST", "admin/catalog/sizes", OFFICE) { state.saveSize(null, body(LookupRequest::class.java)) }
        route("PUT", "admin/catalog/sizes/{id}", OFFICE) { state.saveSize(long("id"), body(LookupRequest::class.java)) }
        route("DELETE", "admin/catalog/sizes/{id}", OFFICE) { state.deleteSize(long("id")) }
        route("GET", "admin/catalog/decline-reasons", OFFICE) { state.declineReasons() }
        route("POST", "admin/catalog/decline-reasons", OFFICE) { state.saveDeclineReason(null, body(DeclineReasonRequest::class.java)) }
        route("PUT", "admin/catalog/decline-reasons/{id}", OFFICE) { state.saveDeclineReason(long("id"), body(DeclineReasonRequest::class.java)) }
        route("DELETE", "admin/catalog/decline-reasons/{id}", OFFICE) { state.deleteDeclineReason(long("id")) }
        route("POST", "admin/catalog/note-suggestions", OFFICE) { state.saveNoteSuggestion(null, body(NoteSuggestionRequest::class.java)) }
        route("PUT", "admin/catalog/note-suggestions/{id}", OFFICE) { state.saveNoteSuggestion(long("id"), body(NoteSuggestionRequest::class.java)) }
        route("GET", "admin/delivery/brackets", OFFICE) { state.brackets() }
        route("POST", "admin/delivery/brackets", OFFICE) { state.saveBracket(null, body(DistanceBracketRequest::class.java)) }
        route("PUT", "admin/delivery/brackets/{id}", OFFICE) { state.saveBracket(long("id"), body(DistanceBracketRequest::class.java)) }
        route("DELETE", "admin/delivery/brackets/{id}", OFFICE) { state.deleteBracket(long("id")) }

        // Kitchen staff read the user list too: the order detail picks bikers from it.
        route("GET", "admin/users", STAFF) { state.listUsers() }
        route("POST", "admin/users", ADMIN) { state.createUser(body(CreateUserRequest::class.java)) }
        route("PATCH", "admin/users/{id}/enabled", ADMIN) { state.setUserEnabled(me, long("id"), body(SetUserEnabledRequest::class.java).enabled) }
        route("PUT", "admin/users/{id}/roles", ADMIN) { state.updateUserRoles(long("id"), body(UpdateUserRolesRequest::class.java).roles) }
        route("PATCH", "admin/users/{id}/phone", ADMIN) { state.updateUserPhone(long("id"), body(UpdateUserPhoneRequest::class.java).phone) }
        route("PATCH", "admin/users/{id}/password", ADMIN) { state.resetUserPassword(long("id"), body(ResetPasswordRequest::class.java).password) }

        route("GET", "management/accounting/reports", OFFICE) { state.report(query("period"), int("year"), int("month"), int("quarter")) }
        route("GET", "management/accounting/sales/today", OFFICE) { state.todaySales() }
        route("POST", "management/accounting/sales/manual", OFFICE) { state.addManualSale(body(CreateManualSaleRequest::class.java)) }
        route("GET", "management/accounting/expenses", OFFICE) { state.expenses(query("from"), query("to")) }
        route("POST", "management/accounting/expenses", OFFICE) { state.createExpense(body(CreateExpenseRequest::class.java)) }
        route("GET", "management/accounting/adjustments", OFFICE) { state.adjustments(query("from"), query("to")) }
        route("POST", "management/accounting/adjustments", OFFICE) { state.createAdjustment(body(CreateAccountAdjustmentRequest::class.java)) }
        route("GET", "management/accounting/expense-types", OFFICE) { state.expenseTypes() }
        route("GET", "management/kitchen-activities", OFFICE) { state.kitchenActivities() }
        route("GET", "management/dashboard", OFFICE) { state.dashboard() }
        route("GET", "management/reviews", OFFICE) { state.reviews(int("limit") ?: 20) }
        route("GET", "management/bikers/locations", OFFICE) { state.bikerLocations() }
        route("GET", "management/bikers/uncleared", OFFICE) { state.unclearedBikers() }
        route("POST", "management/bikers/{bikerId}/batches/{batchDate}/clear", OFFICE) {
            state.clearBikerBatch(long("bikerId"), params.getValue("batchDate"), body(ClearBikerBatchRequest::class.java).note)
        }
        route("GET", "management/staff/clock-book", OFFICE) { state.clockBook() }
        route("POST", "management/staff/clock-book/{staffId}/log-in", OFFICE) {
            state.logInStaff(me, long("staffId"), body(StaffLogInRequest::class.java).role)
        }
        route("POST", "management/staff/clock-book/{staffId}/log-out", OFFICE) {
            state.logOutStaff(me, long("staffId"), body(StaffLogOutRequest::class.java))
        }
        route("GET", "management/delivery-staff", OFFICE) { state.deliveryStaff() }
        route("GET", "management/vehicles", OFFICE) { state.vehicles() }
        route("GET", "management/vehicles/locations", OFFICE) { state.vehicleLocations() }
        route("POST", "management/vehicles", OFFICE) { state.createVehicle(body(CreateVehicleRequest::class.java)) }
        route("DELETE", "management/vehicles/{id}", OFFICE) { state.deleteVehicle(long("id")) }
        route("POST", "management/vehicles/{id}/assign", OFFICE) { state.assignVehicle(long("id"), body(AssignVehicleRequest::class.java).bikerId) }
        route("POST", "management/vehicles/{id}/clear", OFFICE) { state.clearVehicle(long("id")) }
    }

    /** How long to hold back the answer to a request, by its URL: a test's own setting, so that answers can land out of order. */
    @Volatile var answerDelayMs: (HttpUrl) -> Long = { 0L }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "Invalid request")
        Thread.sleep(answerDelayMs(url))
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        return try {
            when {
                segments.size == 2 && segments[0] == "uploads" && request.method == "GET" -> uploaded(segments[1])
                segments.firstOrNull() != "api" -> error(404, "Not found")
                segments.drop(1) == listOf("live") -> live(request, url)
                else -> api(request, url, segments.drop(1))
            }
        } catch (e: ApiError) {
            error(e.code, e.message)
        } catch (e: Exception) {
            when (e) {
                is JsonDataException, is JsonEncodingException, is IOException -> error(400, "Invalid request body")
                else -> {
                    e.printStackTrace()
                    error(500, "Internal server error")
                }
            }
        }
    }

    private fun api(request: RecordedRequest, url: HttpUrl, path: List<String>): MockResponse {
        val matches = routes.mapNotNull { route -> match(route.path, path)?.let { route to it } }
        if (matches.isEmpty()) return error(404, "Not found")
        // A literal segment beats a {value} one, e.g. staff/orders/assign-biker over staff/orders/{id}.
        val (route, params) = matches.filter { it.first.method == request.method }.minByOrNull { it.second.size }
            ?: return error(405, "Method not allowed")
        return state.locked {
            val session = route.roles?.let { roles ->
                session(bearer(request, url)).also { s -> if (roles.isNotEmpty() && roles.none { user(s).holds(it) }) throw ApiError(403, "Access denied") }
            }
            when (val result = route.handler.invoke(Call(session, params, url, request))) {
                is Unit -> MockResponse().setResponseCode(204)
                else -> MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toJson(result))
            }
        }
    }

    private fun match(pattern: List<String>, path: List<String>): Map<String, String>? {
        if (pattern.size != path.size) return null
        val params = mutableMapOf<String, String>()
        pattern.zip(path).forEach { (p, s) ->
            if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return null
        }
        return params
    }

    /** The live channel: a WebSocket for a valid session; every message is one LiveUpdateEvent. */
    private fun live(request: RecordedRequest, url: HttpUrl): MockResponse {
        val token = bearer(request, url)
        state.locked { session(token) }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets[webSocket] = token!!
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets.remove(webSocket)
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.remove(webSocket)
            }
        })
    }

    private fun closeSockets(token: String) {
        sockets.filterValues { it == token }.keys.forEach {
            sockets.remove(it)
            it.close(1000, "Logged out")
        }
    }

    override fun shutdown() {
        sockets.keys.forEach { it.close(1001, "Server stopped") }
        sockets.clear()
    }

    private fun bearer(request: RecordedRequest, url: HttpUrl): String? =
        request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null } ?: url.queryParameter("token")

    /** Stores the first part of a multipart upload and answers the path it is served at. */
    private fun upload(request: RecordedRequest): ImageUploadDto {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw ApiError(400, "Expected a multipart upload")
        val part = MultipartReader(request.body, boundary).use { it.nextPart()?.let { p -> p.headers to p.body.readByteArray() } }
            ?: throw ApiError(400, "No file in the upload")
        val fileName = part.first["Content-Disposition"]?.substringAfter("filename=", "")?.trim('"').orEmpty()
        val extension = fileName.substringAfterLast('.', "").ifEmpty { "bin" }
        val name = "${state.uploads.size + 1}.$extension"
        state.uploads[name] = (part.first["Content-Type"] ?: "application/octet-stream") to part.second
        return ImageUploadDto("/uploads/$name")
    }

    private fun uploaded(name: String): MockResponse {
        val (type, bytes) = state.locked { uploads[name] } ?: return error(404, "Not found")
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }

    private fun error(code: Int, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toJson(mapOf("error" to message)))

    private companion object {
        val PUBLIC: Set<Role>? = null
        val ANY = emptySet<Role>()
        val ADMIN = setOf(Role.ADMIN)
        val OFFICE = setOf(Role.ADMIN, Role.MANAGEMENT)
        val STAFF = setOf(Role.ADMIN, Role.MANAGEMENT, Role.KITCHEN)
        val BIKER = setOf(Role.BIKER)
    }
}
