/*
 * Wraps catalog and delivery calls on the injected api in a Result. Each method makes one api call
 * inside runCatching, so a thrown exception becomes a failed Result instead of reaching the
 * caller, then passes that Result through mapError. The methods share no state and need no call
 * order.
 */
package com.dorredor.data.repository

import com.dorredor.data.remote.BakeryLocationDto
import com.dorredor.data.remote.CategoryDto
import com.dorredor.data.remote.DeclineReasonDto
import com.dorredor.data.remote.DeliveryQuoteDto
import com.dorredor.data.remote.FlavourDto
import com.dorredor.data.remote.NoteSuggestionDto
import com.dorredor.data.remote.PddApi
import com.dorredor.data.remote.ProductDto
import com.dorredor.data.remote.SizeDto

class CatalogRepository(private val api: PddApi) {

    suspend fun categories(): Result<List<CategoryDto>> = runCatching { api.categories() }.mapError()

    suspend fun sizes(): Result<List<SizeDto>> = runCatching { api.sizes() }.mapError()

    suspend fun flavours(): Result<List<FlavourDto>> = runCatching { api.flavours() }.mapError()

    // A blank search is sent as no search at all.
    suspend fun products(categoryId: Long? = null, search: String? = null): Result<List<ProductDto>> =
        runCatching { api.products(categoryId, search?.ifBlank { null }) }.mapError()

    suspend fun noteSuggestions(): Result<List<NoteSuggestionDto>> =
        runCatching { api.noteSuggestions() }.mapError()

    suspend fun declineReasons(): Result<List<DeclineReasonDto>> =
        runCatching { api.declineReasons() }.mapError()

    /**
     * Coordinates go to the api exactly as given; no range check is made here.
     */
    suspend fun deliveryQuote(lat: Double, lng: Double): Result<DeliveryQuoteDto> =
        runCatching { api.deliveryQuote(lat, lng) }.mapError()

    suspend fun bakeryLocation(): Result<BakeryLocationDto> =
        runCatching { api.bakeryLocation() }.mapError()
}
