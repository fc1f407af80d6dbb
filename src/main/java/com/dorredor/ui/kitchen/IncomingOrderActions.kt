package com.dorredor.ui.kitchen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorredor.data.remote.OrderDto
import com.dorredor.ui.staff.StaffOrdersViewModel
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddPrimary

/**
 * Accept moves the order to the Received tab. Decline only sets declineTarget; the reason dialog
 * is drawn by IncomingOrdersTab.
 */
@Composable
fun IncomingOrderActions(order: OrderDto, viewModel: StaffOrdersViewModel, declineTarget: MutableState<OrderDto?>) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = { viewModel.accept(order.id) },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(containerColor = PddPrimary),
        ) { Text("Accept") }
        OutlinedButton(
            onClick = { declineTarget.value = order },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = PddError),
        ) { Text("Decline") }
    }
}
