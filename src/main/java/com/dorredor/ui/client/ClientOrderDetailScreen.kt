/*
 * Shows a client's view of one order and lets the client cancel it or swap the product on any of
 * its lines. The order comes from an OrderDetailViewModel, and its state decides whether a
 * spinner, an error, or the order card with actions is shown. Tapping "Substitute" on a line
 * stores that line's id in remembered local state, which opens a product picker dialog. Picking a
 * product calls substituteLine and clears the id, which closes the dialog. A back button stays
 * below the scrolling content.
 */
package com.dorredor.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.ProductDto
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.orders.OrderDetailMode
import com.dorredor.ui.orders.OrderDetailViewModel
import com.dorredor.ui.orders.OrderDetailViewModelFactory
import com.dorredor.ui.theme.OrderCardTheme
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess

@Composable
fun ClientOrderDetailScreen(orderId: Long, onBack: () -> Unit) {
    // The key joins mode and order id, so CLIENT-42 and CLIENT-43 get separate view model
    // instances rather than one reused across orders. The factory runs only when no instance
    // exists yet for that key.
    val vm: OrderDetailViewModel = viewModel(
        key = "${OrderDetailMode.CLIENT}-$orderId",
        factory = OrderDetailViewModelFactory(orderId, OrderDetailMode.CLIENT),
    )
    val state by vm.state.collectAsStateWithLifecycle()
    var substituteForLineId by remember { mutableStateOf<Long?>(null) }
    // The delegated state is copied into a local val so Kotlin can smart-cast it to a non-null
    // Long inside the if. The onSelect lambda then captures that fixed id.
    val substituteLineId = substituteForLineId
    if (substituteLineId != null) {
        ClientSubstituteProductDialog(
            products = state.products,
            onDismiss = { substituteForLineId = null },
            onSelect = { productId ->
                vm.substituteLine(substituteLineId, productId, 1)
                substituteForLineId = null
            },
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(PddAuthBackground),
    ) {
        // weight(1f) gives this scrolling column only the height left over after the divider and
        // back button. That keeps the back button visible even when the content is long.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            // Branch order matters. Loading wins even when an order is already present, and with
            // no order the error text or a fallback message is shown.
            when {
                state.isLoading -> CircularProgressIndicator(
                    color = PddAuthPrimary,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
                state.order == null -> ErrorText(state.error ?: "Order not found")
                else -> {
                    // The previous branch handled a null order, so the assertion holds for this
                    // read of the same state.
                    val order = state.order!!
                    Text(
                        "Order confirmed",
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        color = PddAuthText,
                    )
                    Text(
                        "We'll start preparing your order soon.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = PddAuthTextMuted,
                        modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                    )
                    OrderCardTheme {
                        ClientOrderCard(order = order)
                    }
                    ErrorText(state.error, Modifier.padding(top = 12.dp))
                    // A success message shows only when the view model has set one.
                    state.message?.let {
                        Text(
                            it,
                            color = PddSuccess,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                    // Cancel and substitute actions are offered only while the status is PENDING
                    // or RECEIVED. For any other status the client sees just the card and the back
                    // button.
                    if (order.status == OrderStatus.PENDING || order.status == OrderStatus.RECEIVED) {
                        Spacer(Modifier.height(16.dp))
                        ClientOutlineActionButton(
                            text = "Cancel order",
                            onClick = vm::cancelOrder,
                            destructive = true,
                        )
                        // There is one substitute button per order line. Each button records its
                        // own line id, so the dialog knows which line to replace.
                        order.lines.forEach { line ->
                            Spacer(Modifier.height(8.dp))
                            ClientOutlineActionButton(
                                text = "Substitute: ${line.description}",
                                onClick = { substituteForLineId = line.id },
                            )
                        }
                    }
                }
            }
        }
        HorizontalDivider(color = PddClientBorder)
        TextButton(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            Text("Back to orders", color = PddAuthText)
        }
    }
}

/**
 * Draws a full-width tappable text styled as an outlined button. destructive switches the text to
 * the error color and the border to the error color at 45% alpha.
 */
@Composable
private fun ClientOutlineActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
) {
    val borderColor = if (destructive) PddError.copy(alpha = 0.45f) else PddClientBorder
    val textColor = if (destructive) PddError else PddAuthText
    // The clip comes before background and clickable so the ripple stays inside the rounded
    // corners. Padding comes after clickable so the whole padded area responds to taps.
    Text(
        text = text,
        color = textColor,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Medium,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .background(PddAuthBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    )
}

/**
 * Lists the given products as tappable rows in a scrollable dialog and reports the chosen
 * product's id through onSelect. An empty list shows a notice instead of rows.
 */
@Composable
private fun ClientSubstituteProductDialog(
    products: List<ProductDto>,
    onDismiss: () -> Unit,
    onSelect: (Long) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Select substitute product") },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            ) {
                if (products.isEmpty()) {
                    Text(
                        "No products available to substitute.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = PddAuthTextMuted,
                    )
                } else {
                    // Dividers go only before rows after the first, so n products get n - 1
                    // dividers.
                    products.forEachIndexed { index, product ->
                        if (index > 0) {
                            HorizontalDivider(
                                color = PddClientBorder,
                                modifier = Modifier.padding(vertical = 4.dp),
                            )
                        }
                        Text(
                            text = "${product.category} ${product.description} — $${product.price}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = PddAuthText,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { onSelect(product.id) }
                                .padding(horizontal = 4.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = PddAuthBackground,
    )
}
