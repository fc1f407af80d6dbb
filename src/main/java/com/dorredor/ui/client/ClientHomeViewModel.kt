/*
 * Holds the state of the client home screen: whether the shop is open, the categories, the full
 * and filtered product lists, the search text, the chosen category, loading and error. refresh
 * fetches all four results one after another and writes them in a single state update. Changing
 * the category or search goes through loadProducts, which cancels any earlier load so only the
 * newest filter writes the list. Cart actions go to the shared CartStore and read its current
 * items to work out quantities.
 */
package com.dorredor.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorredor.data.CartStore
import com.dorredor.data.remote.ProductDto
import com.dorredor.data.repository.CatalogRepository
import com.dorredor.data.repository.ShopRepository
import com.dorredor.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ClientHomeViewModel : ViewModel() {
    private val catalogRepository = AppContainer.catalogRepository
    private val shopRepository = AppContainer.shopRepository
    val cartStore: CartStore = AppContainer.cartStore

    private val _state = MutableStateFlow(ClientHomeUiState())
    val state: StateFlow<ClientHomeUiState> = _state.asStateFlow()
    /**
     * Only loadProducts sets or cancels this job; refresh runs separately and can still overwrite
     * the filtered list.
     */
    private var loadJob: Job? = null

    init {
        // Loading starts as soon as the view model is created.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null) }

            // Each call returns a Result, so one failure does not stop the later calls; they run
            // in order, not in parallel.
            val shopStatusResult = shopRepository.status()
            val categoriesResult = catalogRepository.categories()
            // The full list ignores the category but keeps the current search; the filtered list
            // uses both values as they are when each call runs.
            val allProductsResult = catalogRepository.products(categoryId = null, search = _state.value.search)
            val filteredProductsResult = catalogRepository.products(
                categoryId = _state.value.selectedCategoryId,
                search = _state.value.search,
            )

            // Only the first failure in this order is shown. For example, if categories and
            // filtered products both fail, the categories message wins. A failure with no message
            // leaves errorMessage null.
            val firstError = listOf(shopStatusResult, categoriesResult, allProductsResult, filteredProductsResult)
                .firstOrNull { it.isFailure }
                ?.exceptionOrNull()
                ?.message

            _state.update {
                it.copy(
                    isLoading = false,
                    shopOpen = shopStatusResult.getOrNull()?.open ?: false,
                    categories = categoriesResult.getOrDefault(emptyList()),
                    allProducts = allProductsResult.getOrDefault(emptyList()),
                    products = filteredProductsResult.getOrDefault(emptyList()),
                    errorMessage = firstError,
                )
            }
        }
    }

    fun refreshShopStatus() {
        viewModelScope.launch {
            // Only a success changes state, and it also clears isLoading. A failure leaves the old
            // status in place.
            shopRepository.status().onSuccess { status ->
                _state.update { currentState ->
                    currentState.copy(isLoading = false, shopOpen = status.open)
                }
            }
        }
    }

    fun selectCategory(categoryId: Long?) {
        _state.update { it.copy(selectedCategoryId = categoryId) }
        loadProducts()
    }

    fun setSearch(query: String) {
        _state.update { it.copy(search = query) }
        loadProducts()
    }

    private fun loadProducts() {
        // A newer category or search replaces the load still running, so an older answer never
        // lands over the newer list.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val filteredProductsResult = catalogRepository.products(
                categoryId = _state.value.selectedCategoryId,
                search = _state.value.search,
            )
            // The repository turns the cancellation into a failed Result; a replaced load stops here.
            ensureActive()

            // A success clears any earlier error, including one set by refresh.
            filteredProductsResult.onSuccess { products ->
                _state.update { it.copy(products = products, errorMessage = null) }
            }.onFailure { throwable ->
                _state.update { it.copy(errorMessage = throwable.message) }
            }

            // Reload the unfiltered list when it is still empty or a search is active
            if (_state.value.allProducts.isEmpty() || _state.value.search.isNotBlank()) {
                // A failure here is ignored and keeps the old full list.
                catalogRepository.products(
                    categoryId = null,
                    search = _state.value.search,
                ).onSuccess { allProducts ->
                    _state.update { it.copy(allProducts = allProducts) }
                }
            }
        }
    }

    fun addToCart(product: ProductDto) {
        // A product with no price is never added to the cart.
        val price = product.price ?: return
        val name = "${product.category} ${product.description} (${product.size}/${product.flavour})"
        cartStore.add(product.id, name, price)
    }

    fun incrementProduct(product: ProductDto) {
        // Takes the same path as addToCart, so a product with no price is ignored here too.
        addToCart(product)
    }

    fun decrementProduct(productId: Long) {
        val item = cartStore.items.value.find { it.productId == productId }
        // A product not in the cart counts as 0, so setQuantity receives -1.
        val currentQuantity = item?.quantity ?: 0
        cartStore.setQuantity(productId, currentQuantity - 1)
    }

    fun cartQuantity(productId: Long): Int {
        // Returns 0 when the product is not in the cart.
        return cartStore.items.value.find { it.productId == productId }?.quantity ?: 0
    }
}
