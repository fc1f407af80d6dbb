/*
 * Declares the app's HTTP calls as a Retrofit interface, grouped by path prefix into auth,
 * catalog, shop, client, staff, biker, management and admin endpoints. Retrofit builds the
 * implementation at runtime. Each suspend method makes one request and returns the body decoded
 * into the declared DTO type. It throws when the request fails or the status is not successful.
 * Paths have no leading slash, so they resolve relative to the configured base URL. Several calls
 * share one request type, such as UpdateOrderStatusRequest for staff and biker status changes.
 */
package com.dorredor.data.remote

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface PddApi {
    /**
     * register, login, me and switchRole all decode into AuthResponse, so callers can handle each
     * result the same way when updating the signed-in state.
     */
    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResponse

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): AuthResponse

    @GET("auth/me")
    suspend fun me(): AuthResponse

    @POST("auth/switch-role")
    suspend fun switchRole(@Body body: SwitchRoleRequest): AuthResponse

    /**
     * Returns Unit, so the response body is ignored; callers learn the outcome only from whether
     * the call throws.
     */
    @POST("auth/logout")
    suspend fun logout()

    /**
     * Doubles go into the query string in their Kotlin string form; for example, lat 1.5 and lng
     * 2.25 give catalog/delivery-quote?lat=1.5&lng=2.25.
     */
    @GET("catalog/delivery-quote")
    suspend fun deliveryQuote(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
    ): DeliveryQuoteDto

    @GET("catalog/bakery")
    suspend fun bakeryLocation(): BakeryLocationDto

    @GET("shop/status")
    suspend fun shopStatus(): ShopStatusDto

    /**
     * Opening and closing both answer with a ShopStatusDto, so callers can show the new status
     * without a separate shopStatus call.
     */
    @POST("shop/open")
    suspend fun openShop(): ShopStatusDto

    @POST("shop/close")
    suspend fun closeShop(): ShopStatusDto

    /**
     * Answers with BakeryLocationDto, the same type bakeryLocation reads, although this call sits
     * under shop/ rather than catalog/.
     */
    @POST("shop/location")
    suspend fun updateShopLocation(@Body body: UpdateShopLocationRequest): BakeryLocationDto

    @GET("catalog/categories")
    suspend fun categories(): List<CategoryDto>

    /**
     * Retrofit drops any query parameter whose value is null, so products() sends a bare
     * catalog/products, while categoryId 3 with search "rye" sends ?categoryId=3&search=rye.
     */
    @GET("catalog/products")
    suspend fun products(
        @Query("categoryId") categoryId: Long? = null,
        @Query("search") search: String? = null,
    ): List<ProductDto>

    /**
     * The id argument replaces {id} in the path, URL-encoded by Retrofit.
     */
    @GET("catalog/products/{id}")
    suspend fun product(@Path("id") id: Long): ProductDto

    @GET("catalog/flavours")
    suspend fun flavours(): List<FlavourDto>

    @GET("catalog/sizes")
    suspend fun sizes(): List<SizeDto>

    @GET("catalog/decline-reasons")
    suspend fun declineReasons(): List<DeclineReasonDto>

    @GET("catalog/note-suggestions")
    suspend fun noteSuggestions(): List<NoteSuggestionDto>

    @POST("client/orders")
    suspend fun createOrder(@Body body: CreateOrderRequest): OrderDto

    @GET("client/orders")
    suspend fun clientOrders(): List<OrderDto>

    @GET("client/orders/{id}")
    suspend fun clientOrder(@Path("id") id: Long): OrderDto

    /**
     * Cancelling answers with the updated OrderDto, like the other client order actions below, so
     * callers need not fetch the order again.
     */
    @POST("client/orders/{id}/cancel")
    suspend fun cancelOrder(@Path("id") id: Long): OrderDto

    /**
     * Two placeholders are filled from separate arguments: orderId fills {id} and lineId fills
     * {lineId}. Swapping them would address a different order or line.
     */
    @PUT("client/orders/{id}/lines/{lineId}/substitute")
    suspend fun substituteLine(
        @Path("id") orderId: Long,
        @Path("lineId") lineId: Long,
        @Body body: SubstituteLineRequest,
    ): OrderDto

    /**
     * The review travels in the body and the order id in the path; the result is the whole order
     * rather than a review record.
     */
    @POST("client/orders/{id}/review")
    suspend fun submitOrderReview(
        @Path("id") id: Long,
        @Body body: OrderReviewRequest,
    ): OrderDto

    /**
     * staffOrders and staffProgressionOrders are separate endpoints that decode into the same
     * OrderDto list type.
     */
    @GET("staff/orders")
    suspend fun staffOrders(): List<OrderDto>

    @GET("staff/progression-orders")
    suspend fun staffProgressionOrders(): List<OrderDto>

    @GET("staff/orders/{id}")
    suspend fun staffOrder(@Path("id") id: Long): OrderDto

    /**
     * Uses the same body type as bikerUpdateStatus; only the staff/ or biker/ path prefix chooses
     * which endpoint receives it.
     */
    @PATCH("staff/orders/{id}/status")
    suspend fun staffUpdateStatus(
        @Path("id") id: Long,
        @Body body: UpdateOrderStatusRequest,
    ): OrderDto

    /**
     * No id appears in the path, so everything the call needs travels in AssignBikerRequest. It
     * answers with a list of orders rather than a single order.
     */
    @POST("staff/orders/assign-biker")
    suspend fun assignBiker(@Body body: AssignBikerRequest): List<OrderDto>

    @GET("biker/orders")
    suspend fun bikerOrders(): List<OrderDto>

    @PATCH("biker/orders/{id}/status")
    suspend fun bikerUpdateStatus(
        @Path("id") id: Long,
        @Body body: UpdateOrderStatusRequest,
    ): OrderDto

    /**
     * Pickup and unload send no body; the order id in the path is their only input, and both
     * return the updated order.
     */
    @POST("biker/orders/{id}/pickup")
    suspend fun bikerPickupFromBakery(@Path("id") id: Long): OrderDto

    @POST("biker/orders/{id}/unload")
    suspend fun bikerUnloadFromBakery(@Path("id") id: Long): OrderDto

    /**
     * Start and end points go as four separate query parameters, so argument order matters: from
     * before to, and latitude before longitude.
     */
    @GET("biker/route")
    suspend fun bikerRoute(
        @Query("fromLat") fromLat: Double,
        @Query("fromLng") fromLng: Double,
        @Query("toLat") toLat: Double,
        @Query("toLng") toLng: Double,
    ): DrivingRouteDto

    /**
     * staffBikerLocations and managementBikerLocations decode into the same BikerLocationDto list
     * under different path prefixes.
     */
    @GET("staff/bikers/locations")
    suspend fun staffBikerLocations(): List<BikerLocationDto>

    @GET("management/delivery-staff")
    suspend fun listDeliveryStaff(): List<DeliveryStaffDto>

    @GET("management/vehicles")
    suspend fun listVehicles(): List<ManagementVehicleDto>

    @GET("management/vehicles/locations")
    suspend fun vehicleLocations(): List<VehicleLocationDto>

    @POST("management/vehicles")
    suspend fun createVehicle(@Body body: CreateVehicleRequest): ManagementVehicleDto

    /**
     * Returns Unit; unlike assignVehicle and clearVehicle, callers get no updated vehicle back.
     */
    @DELETE("management/vehicles/{vehicleId}")
    suspend fun deleteVehicle(@Path("vehicleId") vehicleId: Long)

    @POST("management/vehicles/{vehicleId}/assign")
    suspend fun assignVehicle(
        @Path("vehicleId") vehicleId: Long,
        @Body body: AssignVehicleRequest,
    ): ManagementVehicleDto

    @POST("management/vehicles/{vehicleId}/clear")
    suspend fun clearVehicle(@Path("vehicleId") vehicleId: Long): ManagementVehicleDto

    /**
     * Returns nothing, so each ping only succeeds or throws; repeated pings are separate
     * independent POSTs.
     */
    @POST("biker/location/ping")
    suspend fun locationPing(@Body body: LocationPingRequest)

    /**
     * adminProducts and the public products call decode into the same ProductDto type but use
     * different paths.
     */
    @GET("admin/catalog/products")
    suspend fun adminProducts(): List<ProductDto>

    @POST("admin/catalog/products")
    suspend fun createProduct(@Body body: ProductRequest): ProductDto

    @PUT("admin/catalog/products/{id}")
    suspend fun updateProduct(@Path("id") id: Long, @Body body: ProductRequest): ProductDto

    @DELETE("admin/catalog/products/{id}")
    suspend fun deleteProduct(@Path("id") id: Long)

    /**
     * setAvailability and setPrice return Unit. To see the changed ProductDto, callers have to
     * fetch it again through product or adminProducts.
     */
    @POST("admin/catalog/products/{id}/availability")
    suspend fun setAvailability(@Path("id") id: Long, @Body body: SetAvailabilityRequest)

    @POST("admin/catalog/products/{id}/price")
    suspend fun setPrice(@Path("id") id: Long, @Body body: SetPriceRequest)

    @Multipart
    @POST("admin/catalog/upload-image")
    suspend fun uploadCatalogImage(@Part file: MultipartBody.Part): ImageUploadDto

    @POST("admin/catalog/categories")
    suspend fun createCategory(@Body body: CategoryRequest): CategoryDto

    @PUT("admin/catalog/categories/{id}")
    suspend fun updateCategory(@Path("id") id: Long, @Body body: CategoryRequest): CategoryDto

    @DELETE("admin/catalog/categories/{id}")
    suspend fun deleteCategory(@Path("id") id: Long)

    /**
     * Flavours and sizes share LookupRequest for create and update but decode into FlavourDto and
     * SizeDto respectively.
     */
    @POST("admin/catalog/flavours")
    suspend fun createFlavour(@Body body: LookupRequest): FlavourDto

    @PUT("admin/catalog/flavours/{id}")
    suspend fun updateFlavour(@Path("id") id: Long, @Body body: LookupRequest): FlavourDto

    @DELETE("admin/catalog/flavours/{id}")
    suspend fun deleteFlavour(@Path("id") id: Long)

    @POST("admin/catalog/sizes")
    suspend fun createSize(@Body body: LookupRequest): SizeDto

    @PUT("admin/catalog/sizes/{id}")
    suspend fun updateSize(@Path("id") id: Long, @Body body: LookupRequest): SizeDto

    @DELETE("admin/catalog/sizes/{id}")
    suspend fun deleteSize(@Path("id") id: Long)

    /**
     * This admin listing and the catalog declineReasons call both return DeclineReasonDto lists
     * from different paths.
     */
    @GET("admin/catalog/decline-reasons")
    suspend fun listDeclineReasons(): List<DeclineReasonDto>

    @POST("admin/catalog/decline-reasons")
    suspend fun createDeclineReason(@Body body: DeclineReasonRequest): DeclineReasonDto

    @PUT("admin/catalog/decline-reasons/{id}")
    suspend fun updateDeclineReason(
        @Path("id") id: Long,
        @Body body: DeclineReasonRequest,
    ): DeclineReasonDto

    @DELETE("admin/catalog/decline-reasons/{id}")
    suspend fun deleteDeclineReason(@Path("id") id: Long)

    @POST("admin/catalog/note-suggestions")
    suspend fun createNoteSuggestion(@Body body: NoteSuggestionRequest): NoteSuggestionDto

    @PUT("admin/catalog/note-suggestions/{id}")
    suspend fun updateNoteSuggestion(
        @Path("id") id: Long,
        @Body body: NoteSuggestionRequest,
    ): NoteSuggestionDto

    /**
     * Distance brackets have full list, create, update and delete calls, keyed by the bracket id
     * in the path.
     */
    @GET("admin/delivery/brackets")
    suspend fun listBrackets(): List<DistanceBracketDto>

    @POST("admin/delivery/brackets")
    suspend fun createBracket(@Body body: DistanceBracketRequest): DistanceBracketDto

    @PUT("admin/delivery/brackets/{id}")
    suspend fun updateBracket(
        @Path("id") id: Long,
        @Body body: DistanceBracketRequest,
    ): DistanceBracketDto

    @DELETE("admin/delivery/brackets/{id}")
    suspend fun deleteBracket(@Path("id") id: Long)

    @GET("admin/users")
    suspend fun listUsers(): List<UserAdminDto>

    @POST("admin/users")
    suspend fun createUser(@Body body: CreateUserRequest): UserAdminDto

    /**
     * The user changes use PATCH or PUT with a small body each, and all of them answer with the
     * updated UserAdminDto.
     */
    @PATCH("admin/users/{id}/enabled")
    suspend fun setUserEnabled(@Path("id") id: Long, @Body body: SetUserEnabledRequest): UserAdminDto

    @PUT("admin/users/{id}/roles")
    suspend fun updateUserRoles(@Path("id") id: Long, @Body body: UpdateUserRolesRequest): UserAdminDto

    @PATCH("admin/users/{id}/phone")
    suspend fun updateUserPhone(@Path("id") id: Long, @Body body: UpdateUserPhoneRequest): UserAdminDto

    @PATCH("admin/users/{id}/password")
    suspend fun resetUserPassword(
        @Path("id") id: Long,
        @Body body: ResetPasswordRequest,
    ): UserAdminDto

    /**
     * The "MONTH" default applies only when a Kotlin caller omits period; passing null explicitly
     * drops the parameter. Null year, month and quarter are dropped too, so accountingReport(month
     * = 3) sends ?period=MONTH&month=3.
     */
    @GET("management/accounting/reports")
    suspend fun accountingReport(
        @Query("period") period: String? = "MONTH",
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null,
        @Query("quarter") quarter: Int? = null,
    ): AccountingReportDto

    @GET("management/accounting/sales/today")
    suspend fun accountingTodaySales(): List<AccountingSaleDto>

    @POST("management/accounting/sales/manual")
    suspend fun addManualSale(@Body body: CreateManualSaleRequest): AccountingSaleDto

    /**
     * from and to are sent exactly as passed, with no date formatting on this side; null values
     * leave the parameter out.
     */
    @GET("management/accounting/expenses")
    suspend fun accountingExpenses(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): List<AccountingExpenseDto>

    @GET("management/accounting/adjustments")
    suspend fun accountingAdjustments(
        @Query("from") from: String? = null,
        @Query("to") to: String? = null,
    ): List<AccountAdjustmentDto>

    @GET("management/accounting/expense-types")
    suspend fun expenseTypes(): List<ExpenseTypeDto>

    @POST("management/accounting/expenses")
    suspend fun createExpense(@Body body: CreateExpenseRequest): AccountingExpenseDto

    /**
     * Creating an expense or an adjustment answers with the stored record, typed like the items in
     * the matching list calls above.
     */
    @POST("management/accounting/adjustments")
    suspend fun createAdjustment(@Body body: CreateAccountAdjustmentRequest): AccountAdjustmentDto

    @GET("management/kitchen-activities")
    suspend fun kitchenActivities(): KitchenActivitiesDto

    @GET("management/dashboard")
    suspend fun managementDashboard(): ManagementDashboardDto

    /**
     * limit is a non-null Int defaulting to 20, so it is always sent; managementReviews() requests
     * management/reviews?limit=20.
     */
    @GET("management/reviews")
    suspend fun managementReviews(@Query("limit") limit: Int = 20): List<OrderReviewSummaryDto>

    @GET("management/bikers/locations")
    suspend fun managementBikerLocations(): List<BikerLocationDto>

    @GET("management/bikers/uncleared")
    suspend fun managementUnclearedBikers(): List<ManagementUnclearedBikerDto>

    /**
     * batchDate is a String placed into the path and URL-encoded by Retrofit. The body defaults to
     * ClearBikerBatchRequest(), so callers may omit it and a default-built body is still
     * serialised.
     */
    @POST("management/bikers/{bikerId}/batches/{batchDate}/clear")
    suspend fun clearBikerBatch(
        @Path("bikerId") bikerId: Long,
        @Path("batchDate") batchDate: String,
        @Body body: ClearBikerBatchRequest = ClearBikerBatchRequest(),
    )

    @GET("management/staff/clock-book")
    suspend fun listClockBook(): List<ClockBookRowDto>

    /**
     * Logging a staff member in or out each answers with that member's updated ClockBookRowDto,
     * the same row type that listClockBook returns.
     */
    @POST("management/staff/clock-book/{staffId}/log-in")
    suspend fun logInStaff(
        @Path("staffId") staffId: Long,
        @Body body: StaffLogInRequest,
    ): ClockBookRowDto

    @POST("management/staff/clock-book/{staffId}/log-out")
    suspend fun logOutStaff(
        @Path("staffId") staffId: Long,
        @Body body: StaffLogOutRequest,
    ): ClockBookRowDto
}
