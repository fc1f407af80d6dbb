/*
 * Manages the product list for an admin screen by holding one immutable UI state in a StateFlow
 * that each action replaces through update and copy. Each action launches a coroutine in
 * viewModelScope, sets a busy flag or product id, clears old error and message, then awaits a
 * repository call that returns a Result. Afterwards it clears the flag and records either a
 * message or the failure's message. Successful writes call refresh, which reloads products from
 * the admin repository. Category, size and flavour lists come from the catalogue repository, only
 * when requested.
 */
package com.dorredor.ui.management

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.remote.AdminProductDto
import com.dorredor.data.remote.CategoryDto
import com.dorredor.data.remote.FlavourDto
import com.dorredor.data.remote.ProductRequest
import com.dorredor.data.remote.SizeDto
import com.dorredor.data.repository.AdminRepository
import com.dorredor.data.repository.CatalogRepository
import com.dorredor.di.AppContainer
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Catalogue manager: list / create / set-price / availability / delete. */
class ManagementProductsViewModel : ViewModel() {

    /**
     * Both repositories are read from the shared AppContainer once, when the view model is built.
     */
    private val adminRepository: AdminRepository = AppContainer.adminRepository
    private val catalogRepository: CatalogRepository = AppContainer.catalogRepository

    /**
     * Only this class can change the state; callers see the read-only view below.
     */
    private val _state = MutableStateFlow(ManagementProductsUiState())
    val state: StateFlow<ManagementProductsUiState> = _state.asStateFlow()

    init {
        // The first product load starts as soon as the view model is created.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // The spinner shows only when no products are loaded yet, so a reload keeps the
            // current list visible; for example, an empty list gives true and five products give
            // false.
            _state.update { it.copy(isLoading = it.products.isEmpty(), error = null) }
            // On failure the earlier products stay in state and only the error changes.
            adminRepository.products()
                .onSuccess { products ->
                    _state.update { it.copy(isLoading = false, products = products, error = null) }
                }
                .onFailure { e ->
                    _state.update { it.copy(isLoading = false, error = e.message) }
                }
        }
    }

    fun setSearch(query: String) = _state.update { it.copy(search = query) }

    fun clearMessage() = _state.update { it.copy(error = null, message = null) }

    /** Pull the lookup lists the Create dialog needs. */
    fun loadLookupsForCreate() {
        viewModelScope.launch {
            _state.update { it.copy(isLoadingLookups = true, error = null) }
            // The three calls run one after another in this coroutine, not in parallel.
            val categories = catalogRepository.categories()
            val sizes = catalogRepository.sizes()
            val flavours = catalogRepository.flavours()
            // Only the first failure's message is kept, checked in the order categories, sizes,
            // flavours; any failed list becomes empty below.
            val err = listOf(categories, sizes, flavours).firstOrNull { it.isFailure }
                ?.exceptionOrNull()?.message
            _state.update {
                it.copy(
                    isLoadingLookups = false,
                    categories = categories.getOrElse { emptyList() },
                    sizes = sizes.getOrElse { emptyList() },
                    flavours = flavours.getOrElse { emptyList() },
                    error = err ?: it.error,
                )
            }
        }
    }

    /** Create a draft product (price set later via "set price" / adjust). */
    fun createProduct(categoryId: Long, sizeId: Long, flavourId: Long, description: String) {
        viewModelScope.launch {
            _state.update { it.copy(isCreatingProduct = true, error = null, message = null) }
            adminRepository.createProduct(
                ProductRequest(
                    categoryId = categoryId,
                    sizeId = sizeId,
                    flavourId = flavourId,
                    description = description.trim(),
                ),
            )
                .onSuccess {
                    // Refresh starts its own coroutine, so the message below does not wait for the
                    // reload to finish.
                    refresh()
                    _state.update { s -> s.copy(isCreatingProduct = false, message = "Product created — tap it to set price and availability") }
                }
                .onFailure { e ->
                    _state.update { it.copy(isCreatingProduct = false, error = e.message ?: "Failed to create product") }
                }
        }
    }

    /**
     * Set the price, then the availability, in one save; stops if the price
     * update fails.
     */
    fun saveAdjustment(productId: Long, available: Boolean, price: BigDecimal) {
        viewModelScope.launch {
            // Only one saving id is held, so a second save started meanwhile replaces it and the
            // first to finish clears it.
            _state.update { it.copy(savingProductId = productId, error = null, message = null) }

            // The return leaves the whole coroutine, so availability is not sent after a failed
            // price update.
            adminRepository.setPrice(productId, price)
                .onFailure { e ->
                    _state.update { it.copy(savingProductId = null, error = e.message ?: "Failed to update price") }
                    return@launch
                }

            // If this step fails the new price stays saved, but no refresh runs, so the list keeps
            // showing the earlier price.
            adminRepository.setAvailability(productId, available)
                .onSuccess {
                    refresh()
                    _state.update { it.copy(savingProductId = null, message = "Product updated") }
                }
                .onFailure { e ->
                    _state.update { it.copy(savingProductId = null, error = e.message ?: "Failed to update availability") }
                }
        }
    }

    fun deleteProduct(productId: Long) {
        viewModelScope.launch {
            // deletingProductId is cleared whether the delete succeeds or fails.
            _state.update { it.copy(deletingProductId = productId, error = null, message = null) }
            // As with the other writes, the list is reloaded only after a successful delete.
            adminRepository.deleteProduct(productId)
                .onSuccess {
                    refresh()
                    _state.update { it.copy(deletingProductId = null, message = "Product removed") }
                }
                .onFailure { e ->
                    _state.update { it.copy(deletingProductId = null, error = e.message ?: "Failed to delete product") }
                }
        }
    }
}
