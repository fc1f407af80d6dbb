/*
 * Provides four full-screen management destinations, each a Scaffold whose top bar has a title and
 * a back button that calls onBack, and whose padded body hosts a single management panel or tab.
 * The staff screen holds no state of its own. The product, settings and delivery-fare screens each
 * take a view model, which defaults to the one scoped to the current owner, and pass it to their
 * panel so the panel and the screen work on the same state. Only the products screen keeps local
 * UI state: whether its add-product dialog is open.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.dorredor.ui.management

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddOnPrimary
import com.dorredor.ui.theme.PddSurface

/**
 * Hosts ManagementClearanceTab in the padded area, with no view model or state of its own.
 */
@Composable
fun ManagementStaffScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Staff") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PddSurface)
            )
        },
        containerColor = PddBackground
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) { ManagementClearanceTab() }
    }
}

@Composable
fun ManagementProductsScreen(
    onBack: () -> Unit,
    viewModel: ManagementProductsViewModel = viewModel()
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, so the
    // dialog arguments below read the latest snapshot only while visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Visibility lives only in this composition, not in the view model, so leaving this screen
    // drops an open dialog.
    var showAddProductDialog by remember { mutableStateOf(false) }
    // Close the dialog once the product has been created.
    LaunchedEffect(state.message) {
        // The match is a case-insensitive substring test. "Product Created" closes the dialog,
        // while "Creation failed" does not, because "creation" does not contain "created". A null
        // message makes the comparison false.
        if (state.message?.contains("created", ignoreCase = true) == true) {
            showAddProductDialog = false
        }
    }
    if (showAddProductDialog) {
        // Arguments are positional: categories, sizes, flavours, lookup-loading flag, creating
        // flag, dismiss callback, then the submit callback bound to createProduct.
        ManagementAddProductDialog(
            state.categories,
            state.sizes,
            state.flavours,
            state.isLoadingLookups,
            state.isCreatingProduct,
            {
                // Dismissal is ignored while a create request is in flight, so the dialog stays
                // until the outcome message arrives.
                if (!state.isCreatingProduct) {
                    showAddProductDialog = false
                }
            },
            viewModel::createProduct
        )
    }
    // The floating button opens the dialog and calls loadLookupsForCreate on every tap, so the
    // lookup lists are requested again each time.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Products") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PddSurface)
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = {
                    showAddProductDialog = true
                    viewModel.loadLookupsForCreate()
                },
                containerColor = PddAuthPrimary,
                contentColor = PddOnPrimary
            ) {
                Icon(Icons.Filled.Add, contentDescription = "Add product")
            }
        },
        containerColor = PddBackground
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Passes the same view model the dialog uses, so a product created through the dialog
            // shares state with this list.
            ManagementProductsTab(viewModel, Modifier, true, true)
        }
    }
}

@Composable
fun ManagementSettingsScreen(
    onBack: () -> Unit,
    viewModel: ManagementLookupsViewModel = viewModel()
) {
    // Keyed on Unit, so refresh runs once each time this screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PddSurface)
            )
        },
        containerColor = PddBackground
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Passes a one-element set holding DELIVERY_FARES to the panel.
            ManagementLookupSettingsPanel(viewModel, setOf(ManagementLookupKind.DELIVERY_FARES))
        }
    }
}

@Composable
fun ManagementDeliveryFaresScreen(
    onBack: () -> Unit,
    viewModel: ManagementLookupsViewModel = viewModel()
) {
    // Calls openKind when the screen enters composition, so the shared view model has delivery
    // fares as its active kind for the panel below.
    LaunchedEffect(Unit) { viewModel.openKind(ManagementLookupKind.DELIVERY_FARES) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Delivery fares") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PddSurface)
            )
        },
        containerColor = PddBackground
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            ManagementDeliveryFaresPanel(viewModel)
        }
    }
}
