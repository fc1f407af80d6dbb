/*
 * Builds the account page as one lazy list: the username, the roles held with the active one
 * selected, the orders from ProfileViewModel, and a logout button. Role switching and logout are
 * passed up through onSwitchRole and onLogout; the screen only reads activeRole and never changes
 * it. The view model is keyed by user id, and a LaunchedEffect keyed on the same id calls refresh.
 * A different signed-in user therefore gets a separate view model and a fresh load.
 */
package com.dorredor.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.data.model.Role
import com.dorredor.ui.admin.staffLabel
import com.dorredor.ui.client.clientPlacedAtLabel
import com.dorredor.ui.client.profileStatusColor
import com.dorredor.ui.client.profileStatusLine
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.components.PddSurfaceCard
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddError

/**
 * "My Account": the user's name, their roles (tapping another one switches the active role), their
 * orders and a Logout button. The orders load when the screen opens.
 */
@Composable
fun ProfileScreen(
    authUserId: Long,
    loginUsername: String,
    authRoles: Set<Role>,
    activeRole: Role,
    onSwitchRole: (Role) -> Unit,
    onLogout: () -> Unit,
    viewModel: ProfileViewModel = viewModel(key = "profile_$authUserId"),
) {
    // Both the orders and the error come from this one state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The effect runs on first composition and again only if authUserId changes. Recomposing with
    // the same id does not call refresh again.
    LaunchedEffect(authUserId) { viewModel.refresh() }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(PddAuthBackground),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Text(
                loginUsername,
                color = PddAuthText,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        item { SectionTitle("Roles") }
        // Enum order, so the list does not move when the active role changes.
        items(Role.entries.filter { it in authRoles }) { role ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = role != activeRole) { onSwitchRole(role) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both the row and the radio call onSwitchRole, and both are disabled for the
                // active role. A null onClick leaves the radio without its own click handling.
                RadioButton(
                    selected = role == activeRole,
                    onClick = if (role != activeRole) { { onSwitchRole(role) } } else null,
                    colors = RadioButtonDefaults.colors(selectedColor = PddAuthPrimary),
                )
                Text(role.staffLabel(), color = PddAuthText)
            }
        }
        item { SectionTitle("My orders") }
        item { ErrorText(state.error) }
        // The spinner and the empty text exclude each other, but the order items below are always
        // emitted. Orders already loaded stay listed under the spinner during a reload.
        if (state.isLoading) {
            item { CircularProgressIndicator(color = PddAuthPrimary) }
        } else if (state.orders.isEmpty()) {
            item { Text("No orders yet.", color = PddAuthTextMuted) }
        }
        // The order id is the key; two orders with the same id would make the lazy list throw.
        items(state.orders, key = { it.id }) { order ->
            PddSurfaceCard {
                Column {
                    Text("Order #${order.id}", color = PddAuthText, fontWeight = FontWeight.SemiBold)
                    Text(order.clientPlacedAtLabel(), color = PddAuthTextMuted, style = MaterialTheme.typography.bodySmall)
                    Text(
                        order.profileStatusLine(),
                        color = order.profileStatusColor(),
                        modifier = Modifier.padding(top = 4.dp),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        // Logout is the last item, so a long order list pushes it down the scroll.
        item {
            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
            ) {
                Text("Logout", color = PddError, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The 12dp top padding adds to the list's 8dp spacing, setting each section apart from the one
 * above.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 12.dp),
        color = PddAuthTextMuted,
        style = MaterialTheme.typography.labelLarge,
    )
}
