/*
 * Renders the client's main screen: a content area that switches between the shop and the order
 * list, a cart footer shown only with the shop, and a bottom navigation bar. The selected tab
 * lives in saveable state, so it survives configuration changes. The home ViewModel provides the
 * shop state and a cart store, whose items and subtotal feed the footer. Checkout in the footer
 * and the cart action in the shop both call onOpenCart, while the orders tab passes a chosen order
 * id to onOpenOrder.
 */
package com.dorredor.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Store
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dorredor.ui.client.components.CartFooter
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder

import java.util.Locale

/**
 * Keying the ViewModel by userId gives each user id its own ClientHomeViewModel instance, with its
 * own cart and shop state, within the same ViewModel store.
 */
@Composable
fun ClientMainScreen(
    userId: Long,
    onOpenCart: () -> Unit,
    onOpenOrder: (Long) -> Unit,
    homeViewModel: ClientHomeViewModel = viewModel(key = "client_home_$userId"),
) {
    val tab = rememberSaveable { mutableStateOf(ClientTab.Shopping) }
    val homeState by homeViewModel.state.collectAsStateWithLifecycle()
    val cartItems by homeViewModel.cartStore.items.collectAsStateWithLifecycle()
    // Counts units, not lines: cart lines with quantities 2 and 3 give 5.
    val totalItems = cartItems.sumOf { it.quantity }
    val totalPrice = homeViewModel.cartStore.subtotal.toDouble()
    // Locale.US fixes the decimal separator as a dot, so a subtotal of 12.5 renders as "12.50" on
    // any device locale.
    val totalFormatted = String.format(Locale.US, "%.2f", totalPrice)

    Column(modifier = Modifier.fillMaxSize()) {
        // Weight 1f gives the tab content all space left over after the footer, divider and bar,
        // which keeps those pinned to the bottom.
        Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when (tab.value) {
                ClientTab.Shopping -> {
                    // showCartFooter is false because this screen draws the footer itself below
                    // the content, which would otherwise appear twice.
                    ClientHomeScreen(
                        onOpenCart = onOpenCart,
                        showCartFooter = false,
                        viewModel = homeViewModel,
                    )
                }
                ClientTab.MyOrders -> {
                    ClientOrdersScreen(userId = userId, onOpenOrder = onOpenOrder)
                }
            }
        }
        // The footer follows the tab, so switching to orders hides it.
        if (tab.value == ClientTab.Shopping) {
            CartFooter(
                totalItems = totalItems,
                totalPrice = totalFormatted,
                shopOpen = homeState.shopOpen,
                onCheckoutClick = onOpenCart,
            )
        }
        HorizontalDivider(color = PddClientBorder)
        // Zero tonal elevation keeps the bar exactly PddAuthBackground, without the Material 3
        // elevation tint.
        NavigationBar(containerColor = PddAuthBackground, tonalElevation = 0.dp) {
            NavigationBarItem(
                selected = tab.value == ClientTab.Shopping,
                onClick = { tab.value = ClientTab.Shopping },
                icon = { Icon(Icons.Outlined.Store, contentDescription = null) },
                label = { Text("Магазин") },
                colors = clientNavColors(),
            )
            NavigationBarItem(
                selected = tab.value == ClientTab.MyOrders,
                onClick = { tab.value = ClientTab.MyOrders },
                icon = { Icon(Icons.Outlined.Receipt, contentDescription = null) },
                label = { Text("Заказы") },
                colors = clientNavColors(),
            )
        }
    }
}

/**
 * Selected items use the primary colour with a 12% alpha indicator behind them, and unselected
 * items use the muted text colour.
 */
@Composable
private fun clientNavColors(): NavigationBarItemColors =
    NavigationBarItemDefaults.colors(
        selectedIconColor = PddAuthPrimary,
        selectedTextColor = PddAuthPrimary,
        indicatorColor = PddAuthPrimary.copy(alpha = 0.12f),
        unselectedIconColor = PddAuthTextMuted,
        unselectedTextColor = PddAuthTextMuted,
    )
