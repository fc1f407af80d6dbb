/*
 * Wraps order-related PddApi calls in suspend functions that return a Kotlin Result instead of
 * throwing. Each method builds a request body from its arguments where the endpoint needs one,
 * runs the call inside runCatching so a thrown exception becomes a failure, and passes the outcome
 * through mapError. The only state is the api instance given to the constructor, and no method
 * relies on another having been called first.
 */
package com.dorredor.data.repository

import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.AssignBikerRequest
import com.dorredor.data.remote.BikerLocationDto
import com.dorredor.data.remote.CreateOrderRequest
import com.dorredor.data.remote.DrivingRouteDto
import com.dorredor.data.remote.LocationPingRequest
import com.dorredor.data.remote.OrderDto
import com.dorredor.data.remote.OrderLineRequest
import com.dorredor.data.remote.OrderReviewRequest
import com.dorredor.data.remote.PddApi
import com.dorredor.data.remote.SubstituteLineRequest
import com.dorredor.data.remote.UpdateOrderStatusRequest

class OrderRepository(private val api: PddApi) {

    suspend fun createOrder(
        lines: List<OrderLineRequest>,
        notes: String?,
        lat: Double,
        lng: Double,
        landmark: String?,
    ): Result<OrderDto> = runCatching {
        // Blank input is sent as null rather than as an empty string: "  " trims to "" and takeIf
        // turns that into null, while " ring twice " is sent as "ring twice". The landmark on the
        // next line follows the same rule.
        val trimmedNotes = notes?.trim()?.takeIf { it.isNotEmpty() }
        val trimmedLandmark = landmark?.trim()?.takeIf { it.isNotEmpty() }
        // Latitude and longitude are forwarded unchanged, with no range check here.
        api.createOrder(
            CreateOrderRequest(
                lines = lines,
                notes = trimmedNotes,
                deliveryLatitude = lat,
                deliveryLongitude = lng,
                deliveryLandmark = trimmedLandmark,
            ),
        )
    }.mapError()

    suspend fun clientOrders(): Result<List<OrderDto>> =
        runCatching { api.clientOrders() }.mapError()

    suspend fun clientOrder(id: Long): Result<OrderDto> =
        runCatching { api.clientOrder(id) }.mapError()

    suspend fun cancelOrder(id: Long): Result<OrderDto> =
        runCatching { api.cancelOrder(id) }.mapError()

    suspend fun substituteLine(orderId: Long, lineId: Long, productId: Long, quantity: Int): Result<OrderDto> =
        runCatching { api.substituteLine(orderId, lineId, SubstituteLineRequest(productId, quantity)) }.mapError()

    suspend fun submitOrderReview(
        orderId: Long,
        rating: Int,
        comment: String?,
    ): Result<OrderDto> = runCatching {
        // Unlike notes in createOrder, the review comment is sent as given, without trimming or
        // turning blank text into null, and rating is not range-checked here.
        api.submitOrderReview(orderId, OrderReviewRequest(rating = rating, comment = comment))
    }.mapError()

    suspend fun staffOrders(): Result<List<OrderDto>> =
        runCatching { api.staffOrders() }.mapError()

    suspend fun staffProgressionOrders(): Result<List<OrderDto>> =
        runCatching { api.staffProgressionOrders() }.mapError()

    suspend fun staffOrder(id: Long): Result<OrderDto> =
        runCatching { api.staffOrder(id) }.mapError()

    /**
     * This and bikerUpdateStatus build the same UpdateOrderStatusRequest and differ only in which
     * api method receives it; note defaults to null.
     */
    suspend fun staffUpdateStatus(
        id: Long,
        status: OrderStatus,
        note: String? = null,
    ): Result<OrderDto> =
        runCatching { api.staffUpdateStatus(id, UpdateOrderStatusRequest(status, note)) }.mapError()

    /**
     * All order ids go in one request, so success carries a list of orders rather than a single
     * one.
     */
    suspend fun assignBiker(bikerId: Long, orderIds: List<Long>): Result<List<OrderDto>> =
        runCatching { api.assignBiker(AssignBikerRequest(bikerId, orderIds)) }.mapError()

    suspend fun bikerOrders(): Result<List<OrderDto>> =
        runCatching { api.bikerOrders() }.mapError()

    suspend fun bikerUpdateStatus(
        id: Long,
        status: OrderStatus,
        note: String? = null,
    ): Result<OrderDto> =
        runCatching { api.bikerUpdateStatus(id, UpdateOrderStatusRequest(status, note)) }.mapError()

    suspend fun bikerPickupFromBakery(orderId: Long): Result<OrderDto> =
        runCatching { api.bikerPickupFromBakery(orderId) }.mapError()

    suspend fun bikerUnloadFromBakery(orderId: Long): Result<OrderDto> =
        runCatching { api.bikerUnloadFromBakery(orderId) }.mapError()

    /**
     * Success carries Unit, so callers learn only whether the ping call completed without an
     * exception.
     */
    suspend fun locationPing(lat: Double, lng: Double): Result<Unit> = runCatching {
        api.locationPing(LocationPingRequest(lat, lng))
    }.mapError()

    suspend fun bikerRoute(
        fromLat: Double,
        fromLng: Double,
        toLat: Double,
        toLng: Double,
    ): Result<DrivingRouteDto> = runCatching {
        // Arguments are passed origin first, then destination, in the same order as this method's
        // parameters.
        api.bikerRoute(fromLat, fromLng, toLat, toLng)
    }.mapError()

    suspend fun staffBikerLocations(): Result<List<BikerLocationDto>> =
        runCatching { api.staffBikerLocations() }.mapError()
}
