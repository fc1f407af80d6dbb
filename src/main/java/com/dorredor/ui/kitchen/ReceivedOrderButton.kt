/*
 * Renders a full-width kitchen button where isProcessing sets the color, the label and the status
 * that a click sends to StaffOrdersViewModel.updateStatus.
 */
package com.dorredor.ui.kitchen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.staff.StaffOrdersViewModel
import com.dorredor.ui.theme.PddPrimary
import com.dorredor.ui.theme.PddSuccess

@Composable
internal fun ReceivedOrderButton(order: OrderDto, isProcessing: Boolean, viewModel: StaffOrdersViewModel) {
    // When isProcessing is true the button uses PddSuccess; otherwise it uses PddPrimary.
    val containerColor = if (isProcessing) PddSuccess else PddPrimary
    val colors = ButtonDefaults.buttonColors(
        containerColor = containerColor,
    )
    
    // Moves the order on: a received order starts preparing, a preparing one becomes ready.
    val onClick = remember(isProcessing, viewModel, order) {
        {
            // The lambda reads the isProcessing it captured, so isProcessing must stay a remember
            // key; false sends PREPARING and true sends READY.
            val nextStatus = if (isProcessing) OrderStatus.READY else OrderStatus.PREPARING
            viewModel.updateStatus(order.id, nextStatus)
        }
    }
    
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = colors,
        content = { ReceivedOrderButtonContent(isProcessing) },
    )
}

/**
 * The label names the step a click makes.
 */
@Composable
fun ReceivedOrderButtonContent(isProcessing: Boolean) {
    // This wording must stay in step with nextStatus in ReceivedOrderButton, since both branch on
    // the same flag.
    Text(if (isProcessing) "Mark ready" else "Start preparing")
}
