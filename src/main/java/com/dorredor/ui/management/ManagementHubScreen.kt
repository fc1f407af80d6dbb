/*
 * Builds the management home from two view models and one direct repository call.
 * ManagementShopViewModel owns the shop-open switch and the bakery location, ManagementViewModel
 * owns the bikers' batches to clear, and the dashboard figures are fetched when the screen enters
 * composition. A card tap only hands its destination to onOpen, so the caller decides the route.
 * Location capture first checks the fine-location permission and asks for it when missing.
 * Clearing a batch goes through a confirmation dialog with an optional note.
 */
package com.dorredor.ui.management

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.data.remote.ManagementDashboardDto
import com.dorredor.data.remote.ManagementUnclearedBikerDto
import com.dorredor.di.AppContainer
import com.dorredor.ui.admin.AdminShopBanner
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary

/**
 * The list order is the order on screen. The live bikers map is added after these cards, because
 * it uses its own callback instead of a destination.
 */
private val hubCards = listOf(
    ManagementHubCard("Staff", Icons.Default.People, ManagementDestination.Staff),
    ManagementHubCard("Products", Icons.Default.Inventory2, ManagementDestination.Products),
    ManagementHubCard("Settings", Icons.Default.Settings, ManagementDestination.Settings),
    ManagementHubCard("Delivery fares", Icons.Default.LocalShipping, ManagementDestination.Fares),
    ManagementHubCard("Vehicles", Icons.Default.DirectionsCar, ManagementDestination.Vehicles),
    ManagementHubCard("Fleet map", Icons.Default.Map, ManagementDestination.AllVehicleMap),
    ManagementHubCard("Kitchen activities", Icons.Default.Restaurant, ManagementDestination.Kitchen),
    ManagementHubCard("Reviews", Icons.Default.Star, ManagementDestination.Reviews),
    ManagementHubCard("Accounting", Icons.Default.AccountBalance, ManagementDestination.Accounting),
)

/**
 * The management home: the shop switch and the bakery's location, today's order figures, a card
 * per destination, and the bikers' batches waiting to be cleared.
 */
@Composable
internal fun ManagementHubScreen(
    onOpen: (ManagementDestination) -> Unit,
    onOpenLiveMap: () -> Unit,
    shopViewModel: ManagementShopViewModel = viewModel(),
    viewModel: ManagementViewModel = viewModel(),
) {
    val shop by shopViewModel.state.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Fetched once per entry into composition and not refreshed. A failed call leaves null, which
    // hides the orders card.
    val dashboard by produceState<ManagementDashboardDto?>(null) {
        value = AppContainer.managementRepository.dashboard().getOrNull()
    }
    val context = LocalContext.current
    // Registered during composition, as the activity-result API requires. A grant captures the
    // location; a refusal lets the view model report it.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) shopViewModel.captureAndUpdateLocation(context) else shopViewModel.onLocationPermissionDenied()
    }
    // The batch whose confirmation dialog is open; null means no dialog.
    var clearing by remember { mutableStateOf<ManagementUnclearedBikerDto?>(null) }

    clearing?.let { batch ->
        var note by remember(batch) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { clearing = null },
            title = { Text("Clear ${batch.bikerUsername} · ${batch.batchDate}") },
            text = { OutlinedTextField(note, { note = it }, label = { Text("Note") }) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.clearBikerBatch(batch.bikerId, batch.batchDate, note.ifBlank { null })
                    clearing = null
                }) { Text("Clear") }
            },
            dismissButton = { TextButton(onClick = { clearing = null }) { Text("Cancel") } },
        )
    }

    OfficeScreenColumn(title = "Management", subtitle = "Shop, staff, products and accounts") {
        AdminShopBanner(
            shopOpen = shop.shopOpen,
            onOpen = { shopViewModel.setShopOpen(true) },
            onClose = { shopViewModel.setShopOpen(false) },
        )
        OfficeBorderedCard {
            Text("Bakery location", color = PddText, fontWeight = FontWeight.SemiBold)
            Text(
                shop.latitude?.let { "${shop.locationLabel} · $it, ${shop.longitude}" } ?: "Not set",
                color = PddTextSecondary,
            )
            Button(
                onClick = {
                    val permission = Manifest.permission.ACCESS_FINE_LOCATION
                    if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                        shopViewModel.captureAndUpdateLocation(context)
                    } else {
                        askLocation.launch(permission)
                    }
                },
                enabled = !shop.isUpdatingLocation,
            ) { Text("Use this device's location") }
            ErrorText(shop.error)
            shop.message?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = PddSuccess, modifier = Modifier.weight(1f))
                    // OK clears the message through the view model, which removes this row.
                    TextButton(onClick = shopViewModel::clearLocationMessage) { Text("OK") }
                }
            }
        }
        dashboard?.let { d ->
            OfficeBorderedCard {
                Text("Orders now", color = PddText, fontWeight = FontWeight.SemiBold)
                Text("Pending: ${d.pendingCount} · longest ${formatWaitDuration(d.maxPendingSeconds)}", color = PddTextSecondary)
                Text("In the kitchen: ${d.acceptedCount} · longest ${formatWaitDuration(d.maxAcceptedSeconds)}", color = PddTextSecondary)
                Text("Ready: ${d.readyCount} · longest ${formatWaitDuration(d.maxReadySeconds)}", color = PddTextSecondary)
                Text("Delivered today: ${d.deliveredTodayCount} · failed: ${d.failedTodayCount}", color = PddTextSecondary)
            }
        }
        // Each card passes only its destination; the route is chosen by the caller's onOpen.
        hubCards.forEach { card -> HubRow(card.title, null, card.icon) { onOpen(card.destination) } }
        HubRow("Live bikers map", null, Icons.Default.MyLocation, onOpenLiveMap)

        Text("Bikers' batches to clear", color = PddText, fontWeight = FontWeight.Bold)
        // The error and the last action message show above the list whatever its loading state.
        ErrorText(state.error)
        state.actionMessage?.let { Text(it, color = PddSuccess) }
        when {
            state.isLoading -> CircularProgressIndicator(color = PddAuthPrimary)
            state.unclearedBikers.isEmpty() -> Text("No batches waiting to be cleared.", color = PddTextSecondary)
            else -> state.unclearedBikers.forEach { batch ->
                OfficeBorderedCard {
                    Text("${batch.bikerUsername} · ${batch.batchDate}", color = PddText, fontWeight = FontWeight.SemiBold)
                    // For example, 10 loaded with 7 delivered, 1 failed and 2 in progress reads
                    // "7/10 delivered · 1 failed · 2 out".
                    Text(
                        "${batch.deliveredCount}/${batch.totalLoaded} delivered · ${batch.failedCount} failed · ${batch.inProgressCount} out",
                        color = PddTextSecondary,
                    )
                    TextButton(
                        onClick = {
                            viewModel.clearActionMessage()
                            clearing = batch
                        },
                        enabled = state.clearingKey == null,
                    ) { Text("Clear batch") }
                }
            }
        }
    }
}

/** One card of a hub: icon, title and an optional subtitle; a tap opens its destination. */
@Composable
internal fun HubRow(title: String, subtitle: String?, icon: ImageVector, onClick: () -> Unit) {
    // The whole card is clickable. The icon has no content description because the title text
    // carries the meaning.
    OfficeBorderedCard(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = PddAuthPrimary)
            Column(Modifier.padding(start = 12.dp)) {
                Text(title, color = PddText, fontWeight = FontWeight.SemiBold)
                // The subtitle row is left out when null; the management hub passes null for every
                // card.
                subtitle?.let { Text(it, color = PddTextSecondary, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
