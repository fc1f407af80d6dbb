package com.dorredor.ui.admin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.management.BackNavigationIcon
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddSuccess

/**
 * The admin area: the hub (state.tab == null) with one row per [AdminTab] and one for the client
 * accounts, or the chosen tab's page, whose back arrow (and the system back) returns to the hub.
 * With [clients] it is the users page of the accounts that hold no staff role.
 */
@Composable
fun AdminScreen(onOpenClients: () -> Unit = {}, clients: Boolean = false, viewModel: AdminViewModel = viewModel()) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val tab = if (clients) AdminTab.USERS else state.tab
    BackHandler(enabled = !clients && tab != null) { viewModel.backToHub() }
    AdminPageLayout(viewModel) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            if (tab != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (!clients) BackNavigationIcon(viewModel::backToHub)
                    val title = if (clients) "Clients" else tab.title
                    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                }
            }
            ErrorText(state.error)
            state.notice?.let { Text(it, color = PddSuccess) }
            when (tab) {
                null -> {
                    AdminTab.entries.forEach { t ->
                        AdminNavListRow(t.icon, t.title, t.summary(state), PddAuthPrimary, { viewModel.selectTab(t) })
                    }
                    val clientCount = state.users.count { it.staffRoles().isEmpty() }
                    AdminNavListRow(
                        Icons.Filled.People, "Clients", "$clientCount client accounts", PddAuthPrimary, onOpenClients
                    )
                }
                AdminTab.PRODUCTS -> AdminProductsPage(state, viewModel)
                AdminTab.LOOKUPS -> AdminLookupsPage(state, viewModel)
                AdminTab.BRACKETS -> AdminBracketsPage(state, viewModel)
                AdminTab.USERS -> AdminUsersPage(state, viewModel, clients)
            }
        }
    }
}

private val AdminTab.title: String
    get() = when (this) {
        AdminTab.PRODUCTS -> "Products"
        AdminTab.LOOKUPS -> "Lookups"
        AdminTab.BRACKETS -> "Fare brackets"
        AdminTab.USERS -> "Staff"
    }

private val AdminTab.icon
    get() = when (this) {
        AdminTab.PRODUCTS -> Icons.Filled.Cake
        AdminTab.LOOKUPS -> Icons.Filled.Category
        AdminTab.BRACKETS -> Icons.Filled.LocalShipping
        AdminTab.USERS -> Icons.Filled.Badge
    }

private fun AdminTab.summary(state: AdminUiState): String = when (this) {
    AdminTab.PRODUCTS -> "${state.products.size} products"
    AdminTab.LOOKUPS ->
        "${state.categories.size} categories · ${state.sizes.size} sizes · ${state.flavours.size} flavours"
    AdminTab.BRACKETS -> "${state.brackets.size} fare brackets"
    AdminTab.USERS -> "${state.users.count { it.staffRoles().isNotEmpty() }} staff accounts"
}
