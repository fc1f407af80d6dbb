/*
 * Shows the detail view of one order for staff and biker roles, and sends client mode to its own
 * screen. A view model keyed by mode and order id supplies the state. From the order's status the
 * composable works out the footer actions, whether the staff card appears and whether
 * biker-assignment buttons are offered. Every button leads back to a view-model update call. A
 * local flag opens the decline-reason dialog from the footer's "Cannot fulfill" action.
 */
package com.dorredor.ui.orders

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.data.model.OrderStatus
import com.dorredor.ui.client.ClientOrderDetailScreen
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.components.OrderAction
import com.dorredor.ui.components.OrderActionEmphasis
import com.dorredor.ui.components.OrderActionFooter
import com.dorredor.ui.components.bikerStatusActions
import com.dorredor.ui.staff.StaffDeclineReasonDialog
import com.dorredor.ui.staff.canStaffDecline
import com.dorredor.ui.staff.staffOrderCardMode
import com.dorredor.ui.staff.StaffOrderCard
import com.dorredor.ui.theme.PddAccent
import com.dorredor.ui.theme.PddPrimaryLight

@Composable
fun OrderDetailScreen(orderId: Long, mode: OrderDetailMode, onBack: () -> Unit) {
    // Client mode returns before any OrderDetailViewModel is created, so that screen handles its
    // own loading.
    if (mode == OrderDetailMode.CLIENT) {
        ClientOrderDetailScreen(orderId = orderId, onBack = onBack)
        return
    }

    // The key gives each mode and order pair its own instance, for example "STAFF-42" and
    // "BIKER-42". Without it, the store would hand back the first view model of this type even
    // after the order changes.
    val viewModel: OrderDetailViewModel = viewModel(
        key = "$mode-$orderId",
        factory = OrderDetailViewModelFactory(orderId, mode),
    )
    val state by viewModel.state.collectAsStateWithLifecycle()
    var showDeclineDialog by remember { mutableStateOf(false) }

    // Confirming closes the dialog, then sends the chosen reason's status and note as one update.
    if (showDeclineDialog) {
        StaffDeclineReasonDialog(
            onDismiss = { showDeclineDialog = false },
            onConfirm = { reason ->
                showDeclineDialog = false
                viewModel.staffUpdateStatus(reason.status, reason.note)
            },
            reasons = state.declineReasons,
        )
    }

    // The branches are checked in order. An empty order yields no actions, which makes the later
    // !! safe to reach. For staff, DELIVERED offers only "Mark completed"; any other status offers
    // "Cannot fulfill" only when canStaffDecline allows it. For bikers, bikerStatusActions gets a
    // callback that forwards the picked status.
    val footerActions: List<OrderAction> = when {
        state.order == null -> emptyList()
        mode == OrderDetailMode.STAFF -> when (state.order!!.status) {
            OrderStatus.DELIVERED -> listOf(
                OrderAction("Mark completed") { viewModel.staffUpdateStatus(OrderStatus.COMPLETED) },
            )
            else -> if (!canStaffDecline(state.order!!.status)) emptyList() else listOf(
                OrderAction("Cannot fulfill", OrderActionEmphasis.Destructive) { showDeclineDialog = true },
            )
        }
        mode == OrderDetailMode.BIKER -> bikerStatusActions(
            state.order!!.status,
        ) { viewModel.bikerUpdateStatus(it) }
        else -> emptyList()
    }

    // With no order, the status is null and null is not in the set, so this is true. It is only
    // read inside the branch where an order exists.
    val showStaffCard = mode == OrderDetailMode.STAFF &&
        state.order?.status !in setOf(
            OrderStatus.CANCELLED,
            OrderStatus.UNAVAILABLE,
            OrderStatus.TRY_LATER,
        )

    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // Loading takes precedence; after loading, a missing order shows the stored error or a
            // fallback text.
            when {
                state.isLoading -> CircularProgressIndicator(color = PddPrimaryLight)
                state.order == null -> ErrorText(state.error ?: "Order not found")
                else -> {
                    OrderDetailBlock(state.order!!)
                    if (showStaffCard) {
                        Spacer(Modifier.height(16.dp))
                        // Unlike the footer path, the card's decline goes straight to the update
                        // with no dialog.
                        StaffOrderCard(
                            order = state.order!!,
                            mode = staffOrderCardMode(state.order!!.status),
                            onAdvance = { status -> viewModel.staffUpdateStatus(status) },
                            onDecline = { reason ->
                                viewModel.staffUpdateStatus(reason.status, reason.note)
                            },
                        )
                    }
                    // A ready order is handed to one of the active bikers (or to another while only assigned).
                    if (mode == OrderDetailMode.STAFF && state.order!!.status in setOf(OrderStatus.READY, OrderStatus.ASSIGNED)) {
                        Text("Assign a biker", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.labelMedium)
                        state.bikers.forEach { biker ->
                            OutlinedButton(onClick = { viewModel.assignBiker(biker.id) }) { Text("Assign ${biker.username}") }
                        }
                    }
                    // Shown below the loaded details too, so an error from a later update call
                    // appears under the order rather than replacing it.
                    ErrorText(state.error)
                    state.message?.let {
                        Text(it, color = PddAccent, modifier = Modifier.padding(top = 8.dp))
                    }
                }
            }
        }
        // Back is always present as the secondary action, even when the derived action list is
        // empty.
        OrderActionFooter(
            actions = footerActions,
            secondaryAction = OrderAction("Back") { onBack() },
        )
    }
}
