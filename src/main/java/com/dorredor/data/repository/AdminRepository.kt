/*
 * Gives admin screens suspend calls for products, flavours, sizes, categories, distance fare
 * brackets, decline reasons and user accounts, plus a helper that makes asset paths absolute. Each
 * method copies its plain arguments into a request object, makes one PddApi call and returns a
 * Result whose failure text has already gone through the shared user-facing error mapping. The
 * repository holds nothing but the api reference and caches no lists, so seeing the effect of a
 * create, update or delete means calling the matching list method again.
 */
package com.dorredor.data.repository

import com.dorredor.data.model.Role
import com.dorredor.data.remote.ApiClient
import com.dorredor.data.remote.CategoryDto
import com.dorredor.data.remote.CategoryRequest
import com.dorredor.data.remote.CreateUserRequest
import com.dorredor.data.remote.DeclineReasonDto
import com.dorredor.data.remote.DeclineReasonRequest
import com.dorredor.data.remote.DistanceBracketDto
import com.dorredor.data.remote.DistanceBracketRequest
import com.dorredor.data.remote.FlavourDto
import com.dorredor.data.remote.LookupRequest
import com.dorredor.data.remote.PddApi
import com.dorredor.data.remote.ProductDto
import com.dorredor.data.remote.ProductRequest
import com.dorredor.data.remote.ResetPasswordRequest
import com.dorredor.data.remote.SetAvailabilityRequest
import com.dorredor.data.remote.SetPriceRequest
import com.dorredor.data.remote.SetUserEnabledRequest
import com.dorredor.data.remote.SizeDto
import com.dorredor.data.remote.UpdateUserPhoneRequest
import com.dorredor.data.remote.UpdateUserRolesRequest
import com.dorredor.data.remote.UserAdminDto
import java.math.BigDecimal

/**
 * Absolute http or https URLs come back unchanged; anything else is joined to
 * ApiClient.assetBaseUrl(), adding a slash only when the path lacks one, so with base B both
 * "img/a.png" and "/img/a.png" become "B/img/a.png". The scheme check is case-sensitive, and an
 * empty path gives the base followed by a slash.
 */
internal fun resolveAssetUrl(path: String): String {
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    val base = ApiClient.assetBaseUrl()
    return if (path.startsWith("/")) "$base$path" else "$base/$path"
}

/**
 * Admin catalog, fare and user calls. Like the other repositories, each wraps one PddApi call in
 * runCatching and mapError.
 */
class AdminRepository(private val api: PddApi) {

    suspend fun products(): Result<List<ProductDto>> = runCatching { api.adminProducts() }.mapError()

    suspend fun listBrackets(): Result<List<DistanceBracketDto>> = runCatching { api.listBrackets() }.mapError()

    suspend fun listUsers(): Result<List<UserAdminDto>> = runCatching { api.listUsers() }.mapError()

    suspend fun createFlavour(name: String): Result<FlavourDto> =
        runCatching { api.createFlavour(LookupRequest(name)) }.mapError()

    suspend fun createSize(name: String): Result<SizeDto> =
        runCatching { api.createSize(LookupRequest(name)) }.mapError()

    suspend fun createCategory(name: String): Result<CategoryDto> =
        runCatching { api.createCategory(CategoryRequest(name)) }.mapError()

    suspend fun createProduct(request: ProductRequest): Result<ProductDto> =
        runCatching { api.createProduct(request) }.mapError()

    /**
     * The price is sent exactly as given, with no rounding or scale change here, and success
     * carries only Unit, so callers reload products to see the stored value.
     */
    suspend fun setPrice(productId: Long, price: BigDecimal): Result<Unit> =
        runCatching { api.setPrice(productId, SetPriceRequest(price)) }.mapError()

    suspend fun setAvailability(productId: Long, available: Boolean): Result<Unit> =
        runCatching { api.setAvailability(productId, SetAvailabilityRequest(available)) }.mapError()

    suspend fun deleteProduct(productId: Long): Result<Unit> =
        runCatching { api.deleteProduct(productId) }.mapError()

    /**
     * Start, end and fare are sent without any check here, so a range whose start is above its
     * end, or one that overlaps another bracket, fails only if the server rejects it, and then
     * arrives as a failed Result with mapped text.
     */
    suspend fun createBracket(start: BigDecimal, end: BigDecimal, fare: BigDecimal): Result<DistanceBracketDto> =
        runCatching { api.createBracket(DistanceBracketRequest(start, end, fare)) }.mapError()

    suspend fun deleteBracket(id: Long): Result<Unit> = runCatching { api.deleteBracket(id) }.mapError()

    /**
     * Roles arrive as a Set, so the list sent never holds duplicates, and its order follows the
     * set's iteration order; a null phone is passed through in the request rather than dropped.
     */
    suspend fun createUser(username: String, password: String, phone: String?, roles: Set<Role>): Result<UserAdminDto> =
        runCatching { api.createUser(CreateUserRequest(username, password, phone, roles.toList())) }.mapError()

    suspend fun setUserEnabled(userId: Long, enabled: Boolean): Result<UserAdminDto> =
        runCatching { api.setUserEnabled(userId, SetUserEnabledRequest(enabled)) }.mapError()

    suspend fun updateUserPhone(userId: Long, phone: String?): Result<UserAdminDto> =
        runCatching { api.updateUserPhone(userId, UpdateUserPhoneRequest(phone)) }.mapError()

    suspend fun updateUserRoles(userId: Long, roles: Set<Role>): Result<UserAdminDto> =
        runCatching { api.updateUserRoles(userId, UpdateUserRolesRequest(roles.toList())) }.mapError()

    suspend fun resetUserPassword(userId: Long, password: String): Result<UserAdminDto> =
        runCatching { api.resetUserPassword(userId, ResetPasswordRequest(password)) }.mapError()

    /**
     * imageUrl may be null and is forwarded as is, whereas createCategory builds its request from
     * the name alone.
     */
    suspend fun updateCategory(id: Long, name: String, imageUrl: String?): Result<CategoryDto> =
        runCatching { api.updateCategory(id, CategoryRequest(name, imageUrl)) }.mapError()

    suspend fun deleteCategory(id: Long): Result<Unit> = runCatching { api.deleteCategory(id) }.mapError()

    suspend fun updateSize(id: Long, name: String): Result<SizeDto> =
        runCatching { api.updateSize(id, LookupRequest(name)) }.mapError()

    suspend fun deleteSize(id: Long): Result<Unit> = runCatching { api.deleteSize(id) }.mapError()

    suspend fun updateFlavour(id: Long, name: String): Result<FlavourDto> =
        runCatching { api.updateFlavour(id, LookupRequest(name)) }.mapError()

    suspend fun deleteFlavour(id: Long): Result<Unit> = runCatching { api.deleteFlavour(id) }.mapError()

    suspend fun listDeclineReasons(): Result<List<DeclineReasonDto>> =
        runCatching { api.listDeclineReasons() }.mapError()

    suspend fun createDeclineReason(request: DeclineReasonRequest): Result<DeclineReasonDto> =
        runCatching { api.createDeclineReason(request) }.mapError()

    suspend fun updateDeclineReason(id: Long, request: DeclineReasonRequest): Result<DeclineReasonDto> =
        runCatching { api.updateDeclineReason(id, request) }.mapError()

    suspend fun deleteDeclineReason(id: Long): Result<Unit> = runCatching { api.deleteDeclineReason(id) }.mapError()

    /**
     * Takes all three values every time, in the same request type as createBracket, so a caller
     * changing only the fare must pass the current start and end back.
     */
    suspend fun updateBracket(id: Long, start: BigDecimal, end: BigDecimal, fare: BigDecimal): Result<DistanceBracketDto> =
        runCatching { api.updateBracket(id, DistanceBracketRequest(start, end, fare)) }.mapError()
}
