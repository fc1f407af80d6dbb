/*
 * Renders the client catalog home screen. It collects the view model's UI state and the cart
 * store's items as lifecycle-aware state and refreshes the catalog on every resume. It builds one
 * content lambda that shows either a loading spinner or a lazy list of the logo band, search box,
 * category scroller, optional error and product cards. Each card shows that product's cart
 * quantity and sends increments and decrements back through the view model. The same content sits
 * either inside a Scaffold with a cart footer or inside a plain background box.
 */
package com.dorredor.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.ui.client.components.CartFooter
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddBackground
import java.util.Locale

@Composable
fun ClientHomeScreen(
    onOpenCart: () -> Unit,
    showCartFooter: Boolean = true,
    viewModel: ClientHomeViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val cartItems by viewModel.cartStore.items.collectAsStateWithLifecycle()

    // The Unit key keeps one effect for the screen's lifetime, so refresh runs on each resume,
    // including a return from the cart. The empty onPauseOrDispose block is required by this API.
    LifecycleResumeEffect(Unit) {
        viewModel.refresh()
        onPauseOrDispose {}
    }

    // Cards look up their count here, and a product not in the cart gets 0. If the same productId
    // appears twice, associate keeps the last entry's quantity.
    val cartQty = cartItems.associate { it.productId to it.quantity }
    val cartCount = cartItems.sumOf { it.quantity }
    // Converted to Double for the footer's %.2f format under Locale.US. For example, 12.5 shows as
    // "12.50" with a dot on any device locale.
    val subtotal = viewModel.cartStore.subtotal.toDouble()
    val canOrder = state.shopOpen

    // Content takes a Modifier so the Scaffold path can pass its inner padding and the box path
    // can pass plain fillMaxSize.
    val content: @Composable (Modifier) -> Unit = { inner ->
        if (state.isLoading && state.products.isEmpty()) {
            // The spinner appears only while loading with no products yet. A reload after products
            // exist keeps the list on screen.
            Box(inner.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PddAuthPrimary)
            }
        } else {
            LazyColumn(
                modifier = inner.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                item { ClientLogoBand(shopOpen = state.shopOpen) }
                item { ClientCatalogSearchBox(query = state.search, onQueryChange = viewModel::setSearch) }
                item { ClientCategoryScroller(state.categories, state.allProducts, state.selectedCategoryId, viewModel::selectCategory) }
                // The error row is added only when errorMessage is non-null, and it sits between
                // the category scroller and the spacer.
                state.errorMessage?.let { item { ErrorText(it, Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) } }
                item { HomeSpacer() }

                if (state.products.isEmpty()) {
                    item { EmptyProducts(state) }
                } else {
                    // Keying by product id lets each card's item state follow its product when
                    // search or category filtering changes the list.
                    items(
                        items = state.products,
                        key = { it.id },
                    ) { product ->
                        ClientProductCard(
                            product = product,
                            quantity = cartQty[product.id] ?: 0,
                            shopOpen = canOrder,
                            onIncrement = { viewModel.incrementProduct(product) },
                            onDecrement = { viewModel.decrementProduct(product.id) },
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                        )
                    }
                }
            }
        }
    }

    // Without the footer there is no Scaffold padding, so the content fills the box directly.
    if (showCartFooter) {
        Scaffold(
            bottomBar = {
                CartFooter(
                    totalItems = cartCount,
                    totalPrice = String.format(Locale.US, "%.2f", subtotal),
                    shopOpen = state.shopOpen,
                    onCheckoutClick = onOpenCart,
                )
            },
            containerColor = PddBackground,
        ) { paddingValues ->
            content(Modifier.padding(paddingValues))
        }
    } else {
        Box(Modifier.fillMaxSize().background(PddBackground), contentAlignment = Alignment.TopStart) {
            content(Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun HomeSpacer() {
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun EmptyProducts(state: ClientHomeUiState) {
    // A search or a chosen category can empty the list even when the shop has products.
    val filtered = state.search.isNotBlank() || state.selectedCategoryId != null
    Text(
        if (filtered) "No products match your search." else "No products available right now.",
        color = PddAuthTextMuted,
        modifier = Modifier.padding(20.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
}
