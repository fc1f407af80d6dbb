// Stands in for the bakery's API server, which is not part of this code: the server's state, kept in
// memory and changed only through the API (PddStubDispatcher); every answer is computed from it.
package com.dorredor.stubs.server

import com.dorredor.data.model.OrderStatus
import com.dorredor.data.model.OrderStatus.ASSIGNED
import com.dorredor.data.model.OrderStatus.CANCELLED
import com.dorredor.data.model.OrderStatus.COMPLETED
import com.dorredor.data.model.OrderStatus.DELIVERED
import com.dorredor.data.model.OrderStatus.DELIVERY_FAILED
import com.dorredor.data.model.OrderStatus.EN_ROUTE
import com.dorredor.data.model.OrderStatus.PENDING
import com.dorredor.data.model.OrderStatus.PICKED_UP
import com.dorredor.data.model.OrderStatus.PREPARING
import com.dorredor.data.model.OrderStatus.READY
import com.dorredor.data.model.OrderStatus.RECEIVED
import com.dorredor.data.model.OrderStatus.TRY_LATER
import com.dorredor.data.model.OrderStatus.UNAVAILABLE
import com.dorredor.data.model.Role
import com.dorredor.data.remote.*
import com.dorredor.live.LiveUpdateEvent
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** An error answer: the status code and the text ApiErrors.kt reads from {"error": …}. */
class ApiError(val code: Int, override val message: String) : RuntimeException(message)

private fun bad(message: String): Nothing = throw ApiError(400, message)
private fun notFound(message: String): Nothing = throw ApiError(404, message)
private fun conflict(message: String): Nothing = throw ApiError(409, message)
private fun denied(): Nothing = throw ApiError(403, "Access denied")

private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
private fun now(): LocalDateTime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)
private fun LocalDateTime.text(): String = format(TIME)
private fun money(v: BigDecimal): BigDecimal = v.setScale(2, RoundingMode.HALF_UP)

/** The statuses a declined or cancelled order ends in. */
private val DECLINED = setOf(UNAVAILABLE, TRY_LATER, CANCELLED)

/** Kilometres along the earth's surface between two points (haversine). */
fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}

class StubState(
    adminUsername: String,
    adminPassword: String,
    bakeryLat: Double,
    bakeryLng: Double,
    private val bakeryLabel: String,
    expenseTypeNames: List<String>,
) {
    class User(
        val id: Long, val username: String, var password: String, var phone: String?,
        var enabled: Boolean, var roles: List<Role>, val createdAt: String,
    ) {
        /** Every account is a client too (the app adds CLIENT to every role list). */
        fun holds(role: Role) = role == Role.CLIENT || role in roles
    }

    class Session(val token: String, val userId: Long, var activeRole: Role)

    private class Product(
        val id: Long, var categoryId: Long, var sizeId: Long, var flavourId: Long,
        var description: String, var imageUrl: String?, var price: BigDecimal?, var available: Boolean,
    )

    private class Order(
        val id: Long, val clientId: Long, val notes: String?, val lat: Double, val lng: Double,
        val landmark: String?, val distanceKm: BigDecimal, val bracketId: Long?, val fare: BigDecimal,
        var lines: List<OrderLineDto>, val createdAt: LocalDateTime,
    ) {
        var status = PENDING
        var statusNote: String? = null
        var bikerId: Long? = null
        var updatedAt: LocalDateTime = createdAt
        var declinedByStaff = false
        var deliveredVehicle: String? = null
        var reviewId: Long? = null
        var rating: Int? = null
        var comment: String? = null
        var reviewedAt: String? = null
        /** When the order first reached each status. */
        val reached = mutableMapOf(PENDING to createdAt)
        val itemsTotal get() = lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.lineTotal }
    }

    private class Location(val lat: Double, val lng: Double, val at: String)
    private class Vehicle(val id: Long, val registration: String, val name: String?, var bikerId: Long? = null)
    private class DutyLog(
        val id: Long, val staffId: Long, val role: Role, val shiftDate: LocalDate,
        val loggedInAt: String, val loggedInBy: String,
    ) {
        var loggedOutAt: String? = null
        var loggedOutBy: String? = null
        var outcome: String? = null
        var notes: String? = null
    }
    private class Batch(val id: Long, val bikerId: Long, val date: LocalDate, val orderIds: MutableSet<Long> = linkedSetOf()) {
        var cleared = false
        var note: String? = null
    }

    /** Held by the dispatcher around every request: mockwebserver serves each connection on its own thread. */
    val lock = ReentrantLock()
    /** Receives each live event as the state changes (the dispatcher sends it on the live channel). */
    var onEvent: (LiveUpdateEvent) -> Unit = {}

    private var nextId = 1L
    private fun id() = nextId++

    private val users = linkedMapOf<Long, User>()
    private val sessions = hashMapOf<String, Session>()
    private var bakery = BakeryLocationDto(bakeryLat, bakeryLng, bakeryLabel)
    private var shop = ShopStatusDto(open = false, changedAt = null, changedByUserId = null)
    private val categories = linkedMapOf<Long, CategoryDto>()
    private val sizes = linkedMapOf<Long, SizeDto>()
    private val flavours = linkedMapOf<Long, FlavourDto>()
    private val declineReasons = linkedMapOf<Long, DeclineReasonDto>()
    private val noteSuggestions = linkedMapOf<Long, NoteSuggestionDto>()
    private val brackets = linkedMapOf<Long, DistanceBracketDto>()
    private val products = linkedMapOf<Long, Product>()
    private val orders = linkedMapOf<Long, Order>()
    private val locations = hashMapOf<Long, Location>()
    private val vehicles = linkedMapOf<Long, Vehicle>()
    private val dutyLogs = mutableListOf<DutyLog>()
    private val batches = mutableListOf<Batch>()
    private val expenseTypes = linkedMapOf<Long, ExpenseTypeDto>()
    private val expenses = linkedMapOf<Long, AccountingExpenseDto>()
    private val adjustments = linkedMapOf<Long, AccountAdjustmentDto>()
    private val sales = mutableListOf<AccountingSaleDto>()
    val uploads = hashMapOf<String, Pair<String, ByteArray>>()

    init {
        addUser(adminUsername, adminPassword, null, listOf(Role.ADMIN))
        expenseTypeNames.forEach { val id = id(); expenseTypes[id] = ExpenseTypeDto(id, it) }
    }

    fun <T> locked(block: StubState.() -> T): T = lock.withLock { block() }

    // ---------------------------------------------------------------- auth and users

    private fun addUser(username: String, password: String, phone: String?, roles: List<Role>): User {
        if (username.isBlank() || password.isBlank()) bad("Username and password are required")
        if (users.values.any { it.username.equals(username.trim(), ignoreCase = true) }) conflict("Username already taken")
        val user = User(id(), username.trim(), password, phone?.trim()?.ifBlank { null }, true, roles.distinct(), now().text())
        users[user.id] = user
        return user
    }

    fun session(token: String?): Session {
        if (token.isNullOrBlank()) throw ApiError(401, "Missing bearer token")
        val session = sessions[token] ?: throw ApiError(401, "Invalid session")
        if (users[session.userId]?.enabled != true) throw ApiError(401, "Invalid session")
        return session
    }

    fun user(session: Session): User = users.getValue(session.userId)
    fun userId(token: String): Long? = sessions[token]?.userId

    private fun onDutyRoles(userId: Long) =
        dutyLogs.filter { it.staffId == userId && it.shiftDate == LocalDate.now() && it.loggedOutAt == null }.map { it.role }.distinct()

    private fun auth(session: Session): AuthResponse {
        val user = user(session)
        return AuthResponse(
            token = session.token, sessionToken = session.token, userId = user.id, username = user.username,
            phone = user.phone, activeRole = session.activeRole, roles = user.roles.ifEmpty { listOf(Role.CLIENT) },
            addresses = emptyList(), onDutyRoles = onDutyRoles(user.id),
        )
    }

    private fun newSession(user: User): AuthResponse {
        val session = Session(UUID.randomUUID().toString(), user.id, user.roles.firstOrNull() ?: Role.CLIENT)
        sessions[session.token] = session
        return auth(session)
    }

    fun register(body: RegisterRequest): AuthResponse {
        if (body.phone.isBlank()) bad("Phone is required")
        return newSession(addUser(body.username, body.password, body.phone, listOf(Role.CLIENT)))
    }

    fun login(body: LoginRequest): AuthResponse {
        val user = users.values.firstOrNull { it.username.equals(body.username.trim(), ignoreCase = true) }
        if (user == null || user.password != body.password) throw ApiError(401, "Invalid credentials")
        if (!user.enabled) throw ApiError(403, "This account is disabled")
        return newSession(user)
    }

    fun me(session: Session) = auth(session)

    fun switchRole(session: Session, role: Role): AuthResponse {
        if (!user(session).holds(role)) denied()
        session.activeRole = role
        return auth(session)
    }

    fun logout(session: Session) {
        sessions.remove(session.token)
    }

    private fun User.toDto() = UserAdminDto(id, username, phone, enabled, roles, createdAt)
    private fun userOr404(id: Long) = users[id] ?: notFound("User not found")

    fun listUsers() = users.values.map { it.toDto() }

    fun createUser(body: CreateUserRequest) = addUser(body.username, body.password, body.phone, body.roles).toDto()

    fun setUserEnabled(session: Session, id: Long, enabled: Boolean): UserAdminDto {
        val user = userOr404(id)
        if (user.id == session.userId && !enabled) conflict("You can't disable your own account")
        user.enabled = enabled
        return user.toDto()
    }

    fun updateUserRoles(id: Long, roles: List<Role>): UserAdminDto {
        val user = userOr404(id)
        user.roles = roles.distinct()
        // A session whose active role was taken away falls back to the client role.
        sessions.values.filter { it.userId == id && !user.holds(it.activeRole) }.forEach { it.activeRole = Role.CLIENT }
        return user.toDto()
    }

    fun updateUserPhone(id: Long, phone: String?) = userOr404(id).apply { this.phone = phone?.trim()?.ifBlank { null } }.toDto()

    fun resetUserPassword(id: Long, password: String): UserAdminDto {
        if (password.isBlank()) bad("Password is required")
        return userOr404(id).apply { this.password = password }.toDto()
    }

    // ---------------------------------------------------------------- shop

    fun bakeryLocation() = bakery
    fun shopStatus() = shop

    fun setShopOpen(session: Session, open: Boolean): ShopStatusDto {
        shop = ShopStatusDto(open, now().text(), session.userId)
        return shop
    }

    fun updateShopLocation(body: UpdateShopLocationRequest): BakeryLocationDto {
        if (body.lat !in -90.0..90.0 || body.lng !in -180.0..180.0) bad("Location is out of range")
        bakery = BakeryLocationDto(body.lat, body.lng, bakeryLabel)
        return bakery
    }

    // ---------------------------------------------------------------- catalog and lookups

    private fun requireName(name: String, existing: Collection<String>, what: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) bad("$what name is required")
        if (existing.any { it.equals(trimmed, ignoreCase = true) }) conflict("$what '$trimmed' already exists")
        return trimmed
    }

    fun categories() = categories.values.sortedBy { it.name.lowercase() }
    fun sizes() = sizes.values.sortedBy { it.name.lowercase() }
    fun flavours() = flavours.values.sortedBy { it.name.lowercase() }

    fun saveCategory(id: Long?, body: CategoryRequest): CategoryDto {
        if (id != null && id !in categories) notFound("Category not found")
        val name = requireName(body.name, categories.values.filter { it.id != id }.map { it.name }, "Category")
        val dto = CategoryDto(id ?: id(), name, body.imageUrl)
        categories[dto.id] = dto
        return dto
    }

    fun saveSize(id: Long?, body: LookupRequest): SizeDto {
        if (id != null && id !in sizes) notFound("Size not found")
        val dto = SizeDto(id ?: id(), requireName(body.name, sizes.values.filter { it.id != id }.map { it.name }, "Size"))
        sizes[dto.id] = dto
        return dto
    }

    fun saveFlavour(id: Long?, body: LookupRequest): FlavourDto {
        if (id != null && id !in flavours) notFound("Flavour not found")
        val dto = FlavourDto(id ?: id(), requireName(body.name, flavours.values.filter { it.id != id }.map { it.name }, "Flavour"))
        flavours[dto.id] = dto
        return dto
    }

    fun deleteCategory(id: Long) = deleteLookup(categories, id, "Category") { it.categoryId == id }
    fun deleteSize(id: Long) = deleteLookup(sizes, id, "Size") { it.sizeId == id }
    fun deleteFlavour(id: Long) = deleteLookup(flavours, id, "Flavour") { it.flavourId == id }

    private fun deleteLookup(map: MutableMap<Long, *>, id: Long, what: String, usedBy: (Product) -> Boolean) {
        if (id !in map) notFound("$what not found")
        if (products.values.any(usedBy)) conflict("$what is used by a product")
        map.remove(id)
    }

    fun declineReasons() = declineReasons.values.toList()

    fun saveDeclineReason(id: Long?, body: DeclineReasonRequest): DeclineReasonDto {
        if (id != null && id !in declineReasons) notFound("Decline reason not found")
        if (body.label.isBlank()) bad("Label is required")
        if (body.status !in DECLINED) bad("A decline reason must move the order to UNAVAILABLE, TRY_LATER or CANCELLED")
        val dto = DeclineReasonDto(id ?: id(), body.label.trim(), body.subtitle.trim(), body.status, body.note.trim())
        declineReasons[dto.id] = dto
        return dto
    }

    fun deleteDeclineReason(id: Long) {
        declineReasons.remove(id) ?: notFound("Decline reason not found")
    }

    fun noteSuggestions() = noteSuggestions.values.filter { it.active }.sortedWith(compareBy({ it.sortOrder }, { it.id }))

    fun saveNoteSuggestion(id: Long?, body: NoteSuggestionRequest): NoteSuggestionDto {
        if (id != null && id !in noteSuggestions) notFound("Note suggestion not found")
        if (body.text.isBlank()) bad("Suggestion text is required")
        val dto = NoteSuggestionDto(id ?: id(), body.text.trim(), body.active, body.sortOrder)
        noteSuggestions[dto.id] = dto
        return dto
    }

    private fun Product.toDto() = ProductDto(
        id = id, category = categories[categoryId]?.name.orEmpty(), description = description,
        size = sizes[sizeId]?.name.orEmpty(), flavour = flavours[flavourId]?.name.orEmpty(),
        imageUrl = imageUrl, price = price, available = available,
    )

    private fun productOr404(id: Long) = products[id] ?: notFound("Product not found")

    fun products(categoryId: Long?, search: String?): List<ProductDto> =
        products.values.filter { categoryId == null || it.categoryId == categoryId }.map { it.toDto() }
            .filter { p ->
                search.isNullOrBlank() ||
                    listOf(p.description, p.category, p.size, p.flavour).any { it.contains(search.trim(), ignoreCase = true) }
            }

    fun product(id: Long) = productOr404(id).toDto()

    fun saveProduct(id: Long?, body: ProductRequest): ProductDto {
        if (body.categoryId !in categories) notFound("Category not found")
        if (body.sizeId !in sizes) notFound("Size not found")
        if (body.flavourId !in flavours) notFound("Flavour not found")
        // A product saved without a description is described by its flavour and type.
        val description = body.description.trim()
            .ifEmpty { "${flavours.getValue(body.flavourId).name} ${categories.getValue(body.categoryId).name}" }
        val product = if (id == null) {
            Product(id(), body.categoryId, body.sizeId, body.flavourId, description, body.imageUrl, null, true).also { products[it.id] = it }
        } else {
            productOr404(id).apply {
                categoryId = body.categoryId; sizeId = body.sizeId; flavourId = body.flavourId
                this.description = description; imageUrl = body.imageUrl
            }
        }
        return product.toDto()
    }

    fun deleteProduct(id: Long) {
        products.remove(id) ?: notFound("Product not found")
    }

    fun setAvailability(id: Long, available: Boolean) {
        productOr404(id).available = available
    }

    fun setPrice(id: Long, price: BigDecimal) {
        if (price.signum() < 0) bad("Price can't be negative")
        productOr404(id).price = money(price)
    }

    // ---------------------------------------------------------------- fares and quotes

    fun brackets() = brackets.values.sortedBy { it.startingDistance }

    fun saveBracket(id: Long?, body: DistanceBracketRequest): DistanceBracketDto {
        if (id != null && id !in brackets) notFound("Bracket not found")
        if (body.startingDistance.signum() < 0 || body.endingDistance <= body.startingDistance) {
            bad("The ending distance must be greater than the starting distance")
        }
        if (body.fare.signum() < 0) bad("Fare can't be negative")
        val overlaps = brackets.values.any {
            it.id != id && body.startingDistance < it.endingDistance && it.startingDistance < body.endingDistance
        }
        if (overlaps) conflict("This distance range overlaps another bracket")
        val dto = DistanceBracketDto(id ?: id(), body.startingDistance, body.endingDistance, money(body.fare))
        brackets[dto.id] = dto
        return dto
    }

    fun deleteBracket(id: Long) {
        brackets.remove(id) ?: notFound("Bracket not found")
    }

    fun deliveryQuote(lat: Double, lng: Double): DeliveryQuoteDto {
        val km = BigDecimal(distanceKm(bakery.latitude, bakery.longitude, lat, lng)).setScale(2, RoundingMode.HALF_UP)
        val bracket = brackets().firstOrNull { km >= it.startingDistance && km <= it.endingDistance }
        return DeliveryQuoteDto(km, bracket?.id, bracket?.fare ?: money(BigDecimal.ZERO), bracket != null)
    }

    // ---------------------------------------------------------------- orders

    private fun Order.toDto(): OrderDto {
        val client = users.getValue(clientId)
        return OrderDto(
            id = id, clientId = clientId, clientUsername = client.username, clientPhone = client.phone,
            status = status, notes = notes, statusNote = statusNote, deliveryLat = lat, deliveryLng = lng,
            landmark = landmark, distanceKm = distanceKm, distanceBracketId = bracketId, deliveryFare = fare,
            itemsTotal = itemsTotal, orderTotal = itemsTotal + fare, bikerId = bikerId,
            bikerUsername = bikerId?.let { users[it]?.username }, createdAt = createdAt.text(),
            updatedAt = updatedAt.text(), reviewRating = rating, reviewComment = comment, lines = lines,
        )
    }

    private fun line(lineId: Long, productId: Long, quantity: Int): OrderLineDto {
        if (quantity < 1) bad("Quantity must be at least 1")
        val p = products[productId] ?: notFound("Product not found")
        val price = p.price
        if (!p.available || price == null) conflict("${p.description} is not available right now")
        val dto = p.toDto()
        return OrderLineDto(lineId, p.id, quantity, price, dto.category, dto.description, dto.size, dto.flavour, money(price * quantity.toBigDecimal()))
    }

    private fun orderOr404(id: Long) = orders[id] ?: notFound("Order not found")
    private fun clientOrderOr404(session: Session, id: Long) =
        orders[id]?.takeIf { it.clientId == session.userId } ?: notFound("Order not found")

    private fun event(type: String, order: Order) =
        onEvent(LiveUpdateEvent(type, orderId = order.id, status = order.status.name, clientId = order.clientId, bikerId = order.bikerId))

    /** Moves an order and tells the live channel; the first DELIVERED records the sale. */
    private fun move(order: Order, to: OrderStatus, note: String? = order.statusNote) {
        val at = now()
        order.status = to
        order.statusNote = note
        order.updatedAt = at
        order.reached.putIfAbsent(to, at)
        if (to == DELIVERED && sales.none { it.orderId == order.id }) {
            sales += AccountingSaleDto(order.id, "Order #${order.id}", order.itemsTotal + order.fare, true, at.text())
            order.deliveredVehicle = vehicles.values.firstOrNull { it.bikerId == order.bikerId }?.let { it.name ?: it.registration }
        }
        event("ORDER_STATUS", order)
    }

    fun createOrder(session: Session, body: CreateOrderRequest): OrderDto {
        if (!shop.open) conflict("Shop is closed")
        if (body.lines.isEmpty()) bad("Order must contain at least one item")
        val landmark = body.deliveryLandmark?.trim()?.ifEmpty { null } ?: bad("A delivery landmark is required")
        val quote = deliveryQuote(body.deliveryLatitude, body.deliveryLongitude)
        if (!quote.deliverable) bad("This location is outside our delivery range. Please call us directly to arrange delivery.")
        val lines = body.lines.map { line(id(), it.productId, it.quantity) }
        val order = Order(
            id(), session.userId, body.notes?.trim()?.ifBlank { null }, body.deliveryLatitude, body.deliveryLongitude,
            landmark, quote.distanceKm, quote.bracketId, quote.fare, lines, now(),
        )
        orders[order.id] = order
        event("ORDER_CREATED", order)
        return order.toDto()
    }

    fun clientOrders(session: Session) = orders.values.filter { it.clientId == session.userId }.sortedByDescending { it.id }.map { it.toDto() }
    fun clientOrder(session: Session, id: Long) = clientOrderOr404(session, id).toDto()

    fun cancelOrder(session: Session, id: Long): OrderDto {
        val order = clientOrderOr404(session, id)
        if (order.status != PENDING && order.status != RECEIVED) conflict("This order can no longer be cancelled")
        move(order, CANCELLED, "Cancelled by client")
        return order.toDto()
    }

    fun substituteLine(session: Session, id: Long, lineId: Long, body: SubstituteLineRequest): OrderDto {
        val order = clientOrderOr404(session, id)
        if (order.status != PENDING && order.status != RECEIVED) conflict("This order can no longer be changed")
        if (order.lines.none { it.id == lineId }) notFound("Order line not found")
        val replacement = line(lineId, body.newProductId, body.quantity)
        order.lines = order.lines.map { if (it.id == lineId) replacement else it }
        order.updatedAt = now()
        event("ORDER_STATUS", order)
        return order.toDto()
    }

    fun review(session: Session, id: Long, body: OrderReviewRequest): OrderDto {
        val order = clientOrderOr404(session, id)
        if (order.status != DELIVERED && order.status != COMPLETED) conflict("Only delivered orders can be rated")
        if (body.rating !in 1..5) bad("Rating must be between 1 and 5")
        if (order.rating != null) conflict("This order has already been rated")
        order.reviewId = id()
        order.rating = body.rating
        order.comment = body.comment?.trim()?.ifBlank { null }
        order.reviewedAt = now().text()
        return order.toDto()
    }

    private val closed = DECLINED + COMPLETED
    private fun Order.today() = updatedAt.toLocalDate() == LocalDate.now() || createdAt.toLocalDate() == LocalDate.now()

    /** Every order still moving, plus today's finished ones. */
    fun staffOrders() = orders.values.filter { it.status !in closed || it.today() }.sortedByDescending { it.id }.map { it.toDto() }

    /** Today's orders from ready onwards. */
    fun staffProgressionOrders() = orders.values
        .filter { it.today() && it.status in setOf(READY, ASSIGNED, PICKED_UP, EN_ROUTE, DELIVERED, COMPLETED, DELIVERY_FAILED) }
        .sortedByDescending { it.id }.map { it.toDto() }

    fun staffOrder(id: Long) = orderOr404(id).toDto()

    /** The moves the kitchen screens and OrderActions.staffStatusActions offer. */
    private val staffMoves = mapOf(
        PENDING to DECLINED + RECEIVED,
        RECEIVED to DECLINED + PREPARING + READY,
        PREPARING to DECLINED + READY,
        DELIVERED to setOf(COMPLETED),
    )

    fun staffUpdateStatus(id: Long, body: UpdateOrderStatusRequest): OrderDto {
        val order = orderOr404(id)
        if (body.status !in staffMoves[order.status].orEmpty()) conflict("Can't move order #$id from ${order.status} to ${body.status}")
        if (body.status in DECLINED) order.declinedByStaff = true
        move(order, body.status, body.note?.trim()?.ifBlank { null } ?: order.statusNote)
        return order.toDto()
    }

    private fun bikerOr404(id: Long): User {
        val user = users[id] ?: notFound("Biker not found")
        if (!user.enabled || Role.BIKER !in user.roles) conflict("${user.username} is not an active biker")
        return user
    }

    fun assignBiker(body: AssignBikerRequest): List<OrderDto> {
        if (body.orderIds.isEmpty()) bad("Choose at least one order")
        bikerOr404(body.bikerId)
        val picked = body.orderIds.distinct().map { orderOr404(it) }
        picked.firstOrNull { it.status != READY && it.status != ASSIGNED }?.let { conflict("Order #${it.id} is not ready for a biker") }
        picked.forEach {
            it.bikerId = body.bikerId
            move(it, ASSIGNED)
        }
        return picked.map { it.toDto() }
    }

    private fun Order.mine(session: Session) = bikerId == session.userId

    /** Ready orders nobody has loaded, and this biker's own run (with what it finished today). */
    fun bikerOrders(session: Session) = orders.values.filter {
        (it.status == READY && (it.bikerId == null || it.mine(session))) ||
            (it.mine(session) && (it.status in setOf(ASSIGNED, PICKED_UP, EN_ROUTE, DELIVERY_FAILED) ||
                (it.status in setOf(DELIVERED, COMPLETED) && it.today())))
    }.sortedBy { it.id }.map { it.toDto() }

    private fun bikerOrderOr404(session: Session, id: Long) =
        orders[id]?.takeIf { it.mine(session) || (it.status == READY && it.bikerId == null) } ?: notFound("Order not found")

    /** The moves OrderActions.bikerStatusActions and BikerViewModel offer. */
    private val bikerMoves = mapOf(
        ASSIGNED to setOf(PICKED_UP),
        PICKED_UP to setOf(EN_ROUTE),
        EN_ROUTE to setOf(DELIVERED, DELIVERY_FAILED),
        DELIVERY_FAILED to setOf(DELIVERED),
    )

    fun bikerUpdateStatus(session: Session, id: Long, body: UpdateOrderStatusRequest): OrderDto {
        val order = bikerOrderOr404(session, id)
        if (!order.mine(session) || body.status !in bikerMoves[order.status].orEmpty()) {
            conflict("Can't move order #$id from ${order.status} to ${body.status}")
        }
        if (body.status == PICKED_UP) load(session, order)
        move(order, body.status, body.note?.trim()?.ifBlank { null } ?: order.statusNote)
        return order.toDto()
    }

    /** Loading an order puts it in the biker's batch of the day, which management later clears. */
    private fun load(session: Session, order: Order) {
        order.bikerId = session.userId
        val batch = batches.firstOrNull { it.bikerId == session.userId && it.date == LocalDate.now() && !it.cleared }
            ?: Batch(id(), session.userId, LocalDate.now()).also { batches += it }
        batch.orderIds += order.id
    }

    fun bikerPickup(session: Session, id: Long): OrderDto {
        val order = bikerOrderOr404(session, id)
        if (order.status != READY && order.status != ASSIGNED) conflict("Order #$id is not waiting at the bakery")
        load(session, order)
        move(order, PICKED_UP)
        return order.toDto()
    }

    fun bikerUnload(session: Session, id: Long): OrderDto {
        val order = bikerOrderOr404(session, id)
        if (!order.mine(session) || (order.status != ASSIGNED && order.status != PICKED_UP)) conflict("Order #$id can't be unloaded now")
        batches.filter { !it.cleared }.forEach { it.orderIds -= order.id }
        batches.removeAll { !it.cleared && it.orderIds.isEmpty() }
        order.bikerId = null
        move(order, READY)
        return order.toDto()
    }

    // ---------------------------------------------------------------- bikers, routes, vehicles

    fun locationPing(session: Session, body: LocationPingRequest) {
        if (body.lat !in -90.0..90.0 || body.lng !in -180.0..180.0) bad("Location is out of range")
        locations[session.userId] = Location(body.lat, body.lng, now().text())
        onEvent(LiveUpdateEvent("BIKER_LOCATION", bikerId = session.userId, latitude = body.lat, longitude = body.lng))
    }

    fun bikerLocations() = users.values.filter { Role.BIKER in it.roles }.mapNotNull { u ->
        locations[u.id]?.let { BikerLocationDto(u.id, u.username, it.lat, it.lng, it.at) }
    }

    /** The route is the one leg between the two points asked, driven at an average 30 km/h. */
    fun route(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): DrivingRouteDto {
        val km = distanceKm(fromLat, fromLng, toLat, toLng)
        return DrivingRouteDto(
            points = listOf(RoutePointDto(fromLat, fromLng), RoutePointDto(toLat, toLng)),
            distanceKm = BigDecimal(km).setScale(2, RoundingMode.HALF_UP),
            durationMinutes = maxOf(1, Math.ceil(km / 30.0 * 60).toInt()),
        )
    }

    fun deliveryStaff() = users.values.filter { it.enabled && Role.BIKER in it.roles }.map { DeliveryStaffDto(it.id, it.username, it.username) }

    private fun Vehicle.toDto(): ManagementVehicleDto {
        val loc = bikerId?.let { locations[it] }
        val duty = dutyLogs.lastOrNull { it.staffId == bikerId && it.role == Role.BIKER && it.shiftDate == LocalDate.now() && it.loggedOutAt == null }
        return ManagementVehicleDto(
            id, registration, name, duty?.id, bikerId, bikerId?.let { users[it]?.username }, loc?.lat, loc?.lng, loc?.at,
        )
    }

    private fun vehicleOr404(id: Long) = vehicles[id] ?: notFound("Vehicle not found")

    fun vehicles() = vehicles.values.map { it.toDto() }

    fun vehicleLocations() = vehicles.values.mapNotNull { v ->
        val loc = v.bikerId?.let { locations[it] } ?: return@mapNotNull null
        VehicleLocationDto(v.id, v.registration, v.name, v.bikerId, users[v.bikerId!!]?.username, loc.lat, loc.lng, loc.at)
    }

    fun createVehicle(body: CreateVehicleRequest): ManagementVehicleDto {
        val registration = body.registrationNumber.trim().uppercase()
        if (registration.isEmpty()) bad("Registration number is required")
        if (vehicles.values.any { it.registration == registration }) conflict("A vehicle with registration $registration already exists")
        val vehicle = Vehicle(id(), registration, body.name?.trim()?.ifBlank { null })
        vehicles[vehicle.id] = vehicle
        return vehicle.toDto()
    }

    fun deleteVehicle(id: Long) {
        vehicles.remove(id) ?: notFound("Vehicle not found")
    }

    /** A biker drives one vehicle at a time, so assigning moves them off any other. */
    fun assignVehicle(id: Long, bikerId: Long): ManagementVehicleDto {
        val vehicle = vehicleOr404(id)
        bikerOr404(bikerId)
        vehicles.values.filter { it.bikerId == bikerId }.forEach { it.bikerId = null }
        vehicle.bikerId = bikerId
        return vehicle.toDto()
    }

    fun clearVehicle(id: Long) = vehicleOr404(id).apply { bikerId = null }.toDto()

    // ---------------------------------------------------------------- clock book

    private val outcomes = setOf("IN_SERVICE", "SUSPENDED", "STOPPED")

    /** One row a kitchen or delivery role of every enabled user, for today's shift. */
    fun clockBook() = users.values.filter { it.enabled }.flatMap { u ->
        u.roles.filter { it == Role.KITCHEN || it == Role.BIKER }.map { clockRow(u, it) }
    }

    private fun clockRow(user: User, role: Role): ClockBookRowDto {
        val today = LocalDate.now()
        val mine = dutyLogs.filter { it.staffId == user.id && it.role == role }
        val log = mine.lastOrNull { it.shiftDate == today }
        val status = when {
            log == null -> "OFF_DUTY"
            log.loggedOutAt == null -> "ON_DUTY"
            else -> "LOGGED_OUT"
        }
        return ClockBookRowDto(
            staffId = user.id, username = user.username, role = role, shiftDate = today.toString(), dutyStatus = status,
            canLogIn = status != "ON_DUTY", logoutOutcome = log?.outcome, notes = log?.notes,
            loggedInAt = log?.loggedInAt, loggedOutAt = log?.loggedOutAt, loggedInByUsername = log?.loggedInBy,
            loggedOutByUsername = log?.loggedOutBy, lastLogoutOutcome = mine.lastOrNull { it.outcome != null }?.outcome,
        )
    }

    private fun staffOr404(id: Long, role: Role): User {
        val user = users[id]?.takeIf { it.enabled } ?: notFound("Staff member not found")
        if ((role != Role.KITCHEN && role != Role.BIKER) || role !in user.roles) bad("${user.username} has no ${role.name} role")
        return user
    }

    fun logInStaff(session: Session, staffId: Long, role: Role): ClockBookRowDto {
        val user = staffOr404(staffId, role)
        if (!clockRow(user, role).canLogIn) conflict("${user.username} is already on duty")
        dutyLogs += DutyLog(id(), staffId, role, LocalDate.now(), now().text(), user(session).username)
        onEvent(LiveUpdateEvent("STAFF_LOGGED_IN", staffId = staffId, role = role.name))
        return clockRow(user, role)
    }

    fun logOutStaff(session: Session, staffId: Long, body: StaffLogOutRequest): ClockBookRowDto {
        val user = staffOr404(staffId, body.role)
        if (body.outcome !in outcomes) bad("Outcome must be one of ${outcomes.joinToString()}")
        val log = dutyLogs.lastOrNull { it.staffId == staffId && it.role == body.role && it.loggedOutAt == null }
            ?: conflict("${user.username} is not on duty")
        log.loggedOutAt = now().text()
        log.loggedOutBy = user(session).username
        log.outcome = body.outcome
        log.notes = body.notes?.trim()?.ifBlank { null }
        onEvent(LiveUpdateEvent("STAFF_LOGGED_OUT", staffId = staffId, role = body.role.name, outcome = body.outcome))
        return clockRow(user, body.role)
    }

    // ---------------------------------------------------------------- biker batches

    /** A batch's orders still out with the biker. */
    private val outForDelivery = setOf(ASSIGNED, PICKED_UP, EN_ROUTE)

    fun unclearedBikers() = batches.filter { !it.cleared }.map { b ->
        val list = b.orderIds.mapNotNull { orders[it] }
        ManagementUnclearedBikerDto(
            batchId = b.id, bikerId = b.bikerId, bikerUsername = users[b.bikerId]?.username.orEmpty(), batchDate = b.date.toString(),
            totalLoaded = list.size, deliveredCount = list.count { it.status == DELIVERED || it.status == COMPLETED },
            failedCount = list.count { it.status == DELIVERY_FAILED },
            inProgressCount = list.count { it.status in outForDelivery },
            orders = list.map { it.toDto() },
        )
    }

    fun clearBikerBatch(bikerId: Long, batchDate: String, note: String?) {
        val batch = batches.firstOrNull { it.bikerId == bikerId && it.date.toString() == batchDate && !it.cleared }
            ?: notFound("No uncleared batch for this biker on $batchDate")
        val inProgress = batch.orderIds.count { orders[it]?.status in outForDelivery }
        if (inProgress > 0) conflict("$inProgress order(s) of this batch are still out for delivery")
        batch.cleared = true
        batch.note = note?.trim()?.ifBlank { null }
    }

    // ---------------------------------------------------------------- accounting

    private fun date(text: String?, what: String): LocalDate? =
        text?.let { runCatching { LocalDate.parse(it) }.getOrElse { bad("$what must be a date like 2025-01-31") } }

    private fun positive(amount: BigDecimal) {
        if (amount.signum() <= 0) bad("Amount must be greater than zero")
    }

    private fun inRange(day: LocalDate, from: LocalDate?, to: LocalDate?) = (from == null || day >= from) && (to == null || day <= to)

    fun todaySales() = sales.filter { LocalDateTime.parse(it.saleDate).toLocalDate() == LocalDate.now() }.sortedByDescending { it.saleDate }

    fun addManualSale(body: CreateManualSaleRequest): AccountingSaleDto {
        positive(body.amount)
        val sale = AccountingSaleDto(null, body.reference?.trim()?.ifBlank { null } ?: "Manual sale", money(body.amount), false, now().text())
        sales += sale
        return sale
    }

    fun expenseTypes() = expenseTypes.values.toList()

    fun expenses(from: String?, to: String?): List<AccountingExpenseDto> {
        val start = date(from, "from")
        val end = date(to, "to")
        return expenses.values.filter { inRange(LocalDate.parse(it.datePaid), start, end) }.sortedByDescending { it.datePaid }
    }

    fun createExpense(body: CreateExpenseRequest): AccountingExpenseDto {
        val type = expenseTypes[body.expenseTypeId] ?: notFound("Expense type not found")
        positive(body.amount)
        date(body.expenseDate, "Expense date")
        date(body.datePaid, "Date paid")
        val dto = AccountingExpenseDto(
            id(), type.id, type.name, money(body.amount), body.expenseDate, body.datePaid, body.notes?.trim()?.ifBlank { null }, now().text(),
        )
        expenses[dto.id] = dto
        return dto
    }

    fun adjustments(from: String?, to: String?): List<AccountAdjustmentDto> {
        val start = date(from, "from")
        val end = date(to, "to")
        return adjustments.values.filter { inRange(LocalDate.parse(it.adjustmentDate), start, end) }.sortedByDescending { it.id }
    }

    fun createAdjustment(body: CreateAccountAdjustmentRequest): AccountAdjustmentDto {
        val effect = body.effect.trim().uppercase()
        if (effect != "POSITIVE" && effect != "NEGATIVE") bad("Effect must be POSITIVE or NEGATIVE")
        positive(body.amount)
        val at = now()
        val dto = AccountAdjustmentDto(id(), effect, money(body.amount), body.notes?.trim()?.ifBlank { null }, at.toLocalDate().toString(), at.text())
        adjustments[dto.id] = dto
        return dto
    }

    /** period MONTH (year, month), QUARTER (year, quarter) or YEAR (year); missing values mean the current one. */
    fun report(period: String?, year: Int?, month: Int?, quarter: Int?): AccountingReportDto {
        val today = LocalDate.now()
        val y = year ?: today.year
        val kind = (period ?: "MONTH").uppercase()
        val (from, to) = when (kind) {
            "MONTH" -> {
                val m = month ?: today.monthValue
                if (m !in 1..12) bad("Month must be between 1 and 12")
                LocalDate.of(y, m, 1).let { it to it.plusMonths(1).minusDays(1) }
            }
            "QUARTER" -> {
                val q = quarter ?: ((today.monthValue - 1) / 3 + 1)
                if (q !in 1..4) bad("Quarter must be between 1 and 4")
                LocalDate.of(y, (q - 1) * 3 + 1, 1).let { it to it.plusMonths(3).minusDays(1) }
            }
            "YEAR" -> LocalDate.of(y, 1, 1) to LocalDate.of(y, 12, 31)
            else -> bad("Period must be MONTH, QUARTER or YEAR")
        }
        fun sum(values: List<BigDecimal>) = money(values.fold(BigDecimal.ZERO, BigDecimal::add))
        val periodOrders = orders.values.filter { inRange(it.createdAt.toLocalDate(), from, to) }
        fun byType(list: List<Order>) = list.flatMap { it.lines }.groupBy { it.categoryName }
            .map { (label, lines) -> AccountingCategoryStatDto(label, lines.sumOf { it.quantity }, sum(lines.map { it.lineTotal })) }
            .sortedByDescending { it.amount }

        val produced = byType(periodOrders.filter { READY in it.reached && it.status !in DECLINED })
        val totalSales = sum(sales.filter { inRange(LocalDateTime.parse(it.saleDate).toLocalDate(), from, to) }.map { it.amount })
        val totalExpenses = sum(expenses.values.filter { inRange(LocalDate.parse(it.datePaid), from, to) }.map { it.amount })
        val periodAdjustments = adjustments.values.filter { inRange(LocalDate.parse(it.adjustmentDate), from, to) }
        val plus = sum(periodAdjustments.filter { it.effect == "POSITIVE" }.map { it.amount })
        val minus = sum(periodAdjustments.filter { it.effect == "NEGATIVE" }.map { it.amount })
        val delivered = periodOrders.count { it.status == DELIVERED || it.status == COMPLETED }
        val failed = periodOrders.count { it.status == DELIVERY_FAILED }
        return AccountingReportDto(
            period = kind, fromDate = from.toString(), toDate = to.toString(),
            finance = AccountingFinanceSummaryDto(
                totalSales = totalSales, totalExpenses = totalExpenses, positiveAdjustments = plus, negativeAdjustments = minus,
                totalRevenue = totalSales - totalExpenses + plus - minus,
                topProductType = produced.firstOrNull()?.label, topProductTypeRevenue = produced.firstOrNull()?.amount ?: sum(emptyList()),
            ),
            ordersProducedByType = produced,
            declinedOrdersByType = byType(periodOrders.filter { it.declinedByStaff }),
            cancellationsByReason = periodOrders.filter { it.status in DECLINED }
                .groupingBy { it.statusNote ?: it.status.name }.eachCount()
                .map { (reason, count) -> AccountingReasonStatDto(reason, count) }.sortedByDescending { it.count },
            deliveryStats = AccountingDeliveryStatsDto(
                delivered, failed,
                if (delivered + failed == 0) 0.0 else BigDecimal(failed * 100.0 / (delivered + failed)).setScale(1, RoundingMode.HALF_UP).toDouble(),
            ),
            vehicleStats = periodOrders.mapNotNull { it.deliveredVehicle }.groupingBy { it }.eachCount()
                .map { (label, count) -> AccountingVehicleStatDto(label, count) }.sortedByDescending { it.deliveryCount },
        )
    }

    // ---------------------------------------------------------------- management overviews

    fun reviews(limit: Int) = orders.values.filter { it.rating != null }.sortedByDescending { it.reviewedAt }.take(limit.coerceAtLeast(0)).map {
        OrderReviewSummaryDto(it.reviewId!!, it.id, users.getValue(it.clientId).username, it.rating!!, it.comment, it.reviewedAt!!, it.createdAt.text())
    }

    private fun Order.reachedToday(status: OrderStatus) = reached[status]?.toLocalDate() == LocalDate.now()
    private fun deliveredToday() = orders.values.count { (it.status == DELIVERED || it.status == COMPLETED) && it.reachedToday(DELIVERED) }
    private fun failedToday() = orders.values.count { it.status == DELIVERY_FAILED && it.reachedToday(DELIVERY_FAILED) }

    /** Orders waiting longer than this count as long pending. */
    private val longPending = Duration.ofHours(1)

    fun kitchenActivities(): KitchenActivitiesDto {
        val all = orders.values
        val at = now()
        return KitchenActivitiesDto(
            pendingCount = all.count { it.status == PENDING },
            processingCount = all.count { it.status == RECEIVED || it.status == PREPARING },
            processedTodayCount = all.count { it.reachedToday(READY) },
            deliveredTodayCount = deliveredToday(),
            longPendingCount = all.count { it.status == PENDING && Duration.between(it.createdAt, at) > longPending },
            cancelledTodayCount = all.count { it.status in DECLINED && it.reachedToday(it.status) },
            deliveryFailedTodayCount = failedToday(),
        )
    }

    fun dashboard(): ManagementDashboardDto {
        val at = now()
        fun waiting(statuses: Set<OrderStatus>, since: OrderStatus): Pair<Int, Long> {
            val list = orders.values.filter { it.status in statuses }
            return list.size to (list.maxOfOrNull { Duration.between(it.reached[since] ?: it.updatedAt, at).seconds } ?: 0L)
        }
        val (pending, pendingSec) = waiting(setOf(PENDING), PENDING)
        val (accepted, acceptedSec) = waiting(setOf(RECEIVED, PREPARING), RECEIVED)
        val (ready, readySec) = waiting(setOf(READY, ASSIGNED), READY)
        return ManagementDashboardDto(
            pending, pendingSec, accepted, acceptedSec, ready, readySec,
            deliveredTodayCount = deliveredToday(),
            failedTodayCount = failedToday(),
        )
    }

    /** Who hears a live event: the staff, the order's client and the staff member it is about. */
    fun hears(userId: Long, event: LiveUpdateEvent): Boolean {
        val user = users[userId] ?: return false
        return user.roles.any { it != Role.CLIENT } || event.clientId == userId || event.staffId == userId
    }
}
