package com.dorredor.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.ui.client.components.CartFooter
import com.dorredor.ui.theme.PddAuthPrimary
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

    // Refreshes on every resume as well as on first show, so returning from the cart or another
    // app reloads the products. There is nothing to undo on pause, so the pause callback is empty.
    LifecycleResumeEffect(Unit) {
        viewModel.refresh()
        onPauseOrDispose {}
    }

    // If two cart lines share a productId, the last one wins. Products not in the cart fall back
    // to 0 below.
    val cartQty = cartItems.associate { it.productId to it.quantity }
    val cartCount = cartItems.sumOf { it.quantity }
    val subtotal = viewModel.cartStore.subtotal.toDouble()
    val canOrder = state.shopOpen

    val content: @Composable (Modifier) -> Unit = { inner ->
        if (state.isLoading && state.products.isEmpty()) {
            Box(inner.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PddAuthPrimary)
            }
        } else {
            LazyColumn(
                modifier = inner.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                item { HomeHeader(state) }
                item { HomeBanner(viewModel, state) }
                item { HomeCategories(viewModel, state) }
                state.error?.let { item { ErrorBanner(state) } }
                item { HomeSpacer() }

                if (state.products.isEmpty()) {
                    item { EmptyProducts(state) }
                } else {
                    // Keying by id keeps each row's state when the list reorders. Ids must be
                    // unique, because LazyColumn rejects duplicate keys.
                    items(
                        items = state.products,
                        key = { it.id },
                    ) { product ->
                        ProductCard(
                            product = product,
                            quantity = cartQty[product.id] ?: 0,
                            shopOpen = canOrder,
                            viewModel = viewModel,
                        )
                    }
                }
            }
        }
    }

    if (showCartFooter) {
        Scaffold(
            bottomBar = {
                CartFooter(
                    cartCount = cartCount,
                    subtotal = String.format(Locale.US, "%.2f", subtotal),
                    shopOpen = state.shopOpen,
                    onOpenCart = onOpenCart,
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
