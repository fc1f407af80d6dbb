/*
 * Shows a management list of vehicles taken from ManagementVehiclesViewModel state, with
 * per-vehicle assign, clear, delete and map actions and dialogs for adding a vehicle, picking
 * delivery staff and confirming deletion. The screen holds only three local UI values: the vehicle
 * being assigned, whether the add dialog is open and the vehicle awaiting delete confirmation.
 * Every data change goes to the view model, whose state then drives the list, the saving flags and
 * the error and feedback texts. A new non-null feedback message closes open dialogs. Each dialog
 * ignores dismissal while its own saving flag is set.
 */
package com.dorredor.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.data.remote.DeliveryStaffDto
import com.dorredor.data.remote.ManagementVehicleDto
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddOnPrimary
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddSurfaceElevated
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary

/**
 * Entry composable for the vehicles screen. Navigation is left to the three callbacks, and the
 * view model defaults to the one scoped to the current owner. The view model must expose state
 * with vehicles, deliveryStaff, the saving flags and the messages read below.
 */
@Composable
fun ManagementVehiclesScreen(
    onBack: () -> Unit,
    onShowAllOnMap: () -> Unit,
    onShowVehicleOnMap: (Long) -> Unit,
    viewModel: ManagementVehiclesViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so updates are not collected while the screen is below the
    // started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Non-null while the assign dialog is open. It is set by a row's assign action and holds the
    // vehicle object captured at tap time.
    var assignTarget by remember { mutableStateOf<ManagementVehicleDto?>(null) }
    var showAddVehicleDialog by remember { mutableStateOf(false) }
    // Vehicle whose delete confirmation is showing. This is separate from state.deletingVehicleId,
    // which marks a delete request already in flight.
    var deletingVehicle by remember { mutableStateOf<ManagementVehicleDto?>(null) }

    // Keyed on the message, so this reruns only when the text changes. The same message arriving
    // twice in a row does not close dialogs a second time. A null message leaves dialogs as they
    // are.
    LaunchedEffect(state.feedbackMessage) {
        if (state.feedbackMessage != null) {
            assignTarget = null
            deletingVehicle = null
            // The add dialog closes only on this exact text. Any other feedback, or an error,
            // leaves it open with the typed values kept.
            if (state.feedbackMessage == "Vehicle added") {
                showAddVehicleDialog = false
            }
        }
    }

    // Dismissal is ignored while a create request is running, so the dialog cannot vanish
    // mid-save.
    if (showAddVehicleDialog) {
        AddVehicleDialog(
            isSaving = state.isCreating,
            onDismiss = {
                if (!state.isCreating) showAddVehicleDialog = false
            },
            onCreate = { registrationNumber, name ->
                viewModel.createVehicle(registrationNumber, name)
            },
        )
    }

    // The dialog shows the captured vehicle, but its staff list and saving flag come from live
    // state.
    assignTarget?.let { vehicle ->
        AssignVehicleDialog(
            vehicle = vehicle,
            deliveryStaff = state.deliveryStaff,
            isSaving = state.isAssigning,
            onDismiss = {
                if (!state.isAssigning) {
                    // Closing also clears the view model's feedback, so an old message is not
                    // shown alongside the next action.
                    assignTarget = null
                    viewModel.clearFeedback()
                }
            },
            onAssign = { bikerId -> viewModel.assignVehicle(vehicle.id, bikerId) },
        )
    }

    // Both buttons and outside dismissal are blocked while any vehicle is being deleted, not only
    // this one.
    deletingVehicle?.let { vehicle ->
        AlertDialog(
            onDismissRequest = { if (state.deletingVehicleId == null) deletingVehicle = null },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.deleteVehicle(vehicle.id) },
                    enabled = state.deletingVehicleId == null,
                ) {
                    // The label changes only when the in-flight id matches this dialog's vehicle.
                    // On success, the feedback effect above closes the dialog.
                    Text(if (state.deletingVehicleId == vehicle.id) "Deleting…" else "Delete")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { deletingVehicle = null },
                    enabled = state.deletingVehicleId == null,
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete vehicle?") },
            text = {
                Text(
                    "Remove ${vehicle.registrationNumber}? If this vehicle has assignment history, deletion will be rejected.",
                    color = PddTextSecondary,
                )
            },
        )
    }

    // The top bar holds back and refresh, and the floating button opens the add dialog. The body
    // shows messages, then the list or its empty and loading states.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Vehicles", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = viewModel::refresh) {
                        // Refresh is passed as a function reference, so each tap calls the view
                        // model directly with no local state change.
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = PddSurface),
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showAddVehicleDialog = true },
                containerColor = PddAuthPrimary,
                contentColor = PddOnPrimary,
            ) {
                Icon(Icons.Default.Add, contentDescription = "Add vehicle")
            }
        },
        containerColor = PddBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            // Full-width button that hands control to onShowAllOnMap. It takes no state and is
            // never disabled.
            Button(
                onClick = onShowAllOnMap,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = PddAuthPrimary),
            ) {
                Icon(imageVector = Icons.Default.Map, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Map coming later")
            }

            Spacer(Modifier.height(16.dp))

            // The error and the feedback can both be visible at once, with the error always placed
            // first.
            state.errorMessage?.let {
                Text(it, color = PddError, modifier = Modifier.padding(bottom = 8.dp))
            }
            state.feedbackMessage?.let {
                Text(it, color = PddSuccess, modifier = Modifier.padding(bottom = 8.dp))
            }

            when {
                // Branch order matters. The spinner replaces content only when loading with
                // nothing to show. A refresh with rows already loaded keeps the list on screen. An
                // empty list that is not loading shows the empty text.
                state.isLoading && state.vehicles.isEmpty() -> CenteredProgress()
                state.vehicles.isEmpty() -> {
                    Text("No vehicles registered yet.", color = PddTextSecondary)
                }
                else -> {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Rows are keyed by vehicle id so each row keeps its identity across
                        // refreshes. LazyColumn requires unique keys, so two vehicles sharing an
                        // id would fail at runtime.
                        items(state.vehicles, key = { it.id }) { vehicle ->
                            VehicleRow(
                                vehicle = vehicle,
                                isSaving = state.isAssigning,
                                isDeleting = state.deletingVehicleId == vehicle.id,
                                onAssign = { assignTarget = vehicle },
                                onClear = { viewModel.clearVehicle(vehicle.id) },
                                onShowMap = { onShowVehicleOnMap(vehicle.id) },
                                onDelete = { deletingVehicle = vehicle },
                            )
                        }
                        // Extra end space lets the last row scroll clear of the floating add
                        // button.
                        item { Spacer(Modifier.height(80.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * One vehicle card: registration, optional name, assignment status and action buttons. Every
 * action is a callback, so the row holds no state of its own.
 */
@Composable
private fun VehicleRow(
    vehicle: ManagementVehicleDto,
    isSaving: Boolean,
    isDeleting: Boolean,
    onAssign: () -> Unit,
    onClear: () -> Unit,
    onShowMap: () -> Unit,
    onDelete: () -> Unit,
) {
    // Assignment is judged only by the biker id, and the username is then shown as given.
    val assigned = vehicle.assignedBikerId != null
    // isSaving is the screen-wide assign flag, so an assignment on any vehicle disables the
    // actions on every row.
    val busy = isSaving || isDeleting
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(PddSurfaceElevated)
            .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.DirectionsCar,
                contentDescription = null,
                tint = PddTextSecondary,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    vehicle.registrationNumber,
                    color = PddText,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                )
                // Optional name line, skipped when the name is null, empty or only whitespace.
                vehicle.name?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = PddTextSecondary)
                }
                Text(
                    if (assigned) "Assigned to ${vehicle.assignedBikerUsername}" else "Unassigned",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (assigned) PddSuccess else PddTextSecondary,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // The vehicle being deleted shows a small spinner in place of its delete icon, so it
            // cannot be tapped again.
            if (isDeleting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = PddAuthPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                IconButton(onClick = onDelete, enabled = !busy) {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Delete vehicle",
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A single button toggles role. Assigned vehicles get clear, which goes straight to
            // the view model with no dialog. Unassigned vehicles get assign, which opens the staff
            // picker.
            Button(
                onClick = if (assigned) onClear else onAssign,
                modifier = Modifier.weight(1f),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (assigned) PddBorder else PddAuthPrimary,
                ),
            ) {
                Text(
                    if (assigned) "Clear assign" else "Assign staff",
                    color = PddText,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The map button ignores busy, so it stays active during saves and deletes.
            Button(
                onClick = onShowMap,
                modifier = Modifier,
                colors = ButtonDefaults.buttonColors(containerColor = PddBorder),
            ) {
                Text("Map")
            }
        }
    }
}

/**
 * Form dialog for a new vehicle. Field values live inside this composable, so they start empty
 * each time the dialog is opened again.
 */
@Composable
private fun AddVehicleDialog(
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onCreate: (registrationNumber: String, name: String?) -> Unit,
) {
    var registrationNumber by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Trimming means whitespace-only input counts as empty. For example, "   " gives "" and keeps
    // Add disabled. Saving also disables it, which blocks double submits.
    val canCreate = registrationNumber.trim().isNotEmpty() && !isSaving
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    onCreate(
                        registrationNumber.trim(),
                        name.trim().takeIf(String::isNotBlank),
                    )
                },
                enabled = canCreate,
            ) {
                // Clicking Add sends the trimmed registration. The name is trimmed and sent as
                // null when blank: " Van 2 " becomes "Van 2", and "  " becomes null.
                Text(if (isSaving) "Saving..." else "Add")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) {
                Text("Cancel")
            }
        },
        title = { Text("Add vehicle") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Character capitalisation is only a keyboard hint. Text pasted or typed in lower
                // case is kept as entered.
                OutlinedTextField(
                    value = registrationNumber,
                    onValueChange = { registrationNumber = it },
                    label = { Text("Registration number") },
                    singleLine = true,
                    enabled = !isSaving,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = PddAuthPrimary,
                        unfocusedBorderColor = PddBorder,
                        focusedTextColor = PddText,
                        unfocusedTextColor = PddText,
                        focusedContainerColor = PddSurface,
                        unfocusedContainerColor = PddSurface,
                    ),
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name (optional)") },
                    singleLine = true,
                    enabled = !isSaving,
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = PddAuthPrimary,
                        unfocusedBorderColor = PddBorder,
                        focusedTextColor = PddText,
                        unfocusedTextColor = PddText,
                        focusedContainerColor = PddSurface,
                        unfocusedContainerColor = PddSurface,
                    ),
                )
            }
        },
    )
}

/**
 * Staff picker for one vehicle. There is no confirm button: tapping a staff row calls onAssign
 * with that staff id at once.
 */
@Composable
private fun AssignVehicleDialog(
    vehicle: ManagementVehicleDto,
    deliveryStaff: List<DeliveryStaffDto>,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onAssign: (Long) -> Unit,
) {
    // Outside taps and Close both respect isSaving. Closing stays under the caller's control,
    // through the feedback effect or its onDismiss.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) { Text("Close") }
        },
        title = { Text("Assign ${vehicle.registrationNumber}", color = PddText) },
        text = {
            Column {
                if (deliveryStaff.isEmpty()) {
                    Text("No delivery staff found.", color = PddTextSecondary)
                } else {
                    // Staff rows are built eagerly in a plain Column, one row per entry. Every tap
                    // is disabled while an assignment is saving, which prevents a second request.
                    deliveryStaff.forEach { staff ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(enabled = !isSaving) { onAssign(staff.id) }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(staff.username, color = PddText, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            // The username takes the remaining width through its weight, so the
                            // full name stays right-aligned at its natural size.
                            Text(staff.fullName, color = PddTextSecondary, fontSize = 13.sp)
                        }
                    }
                }
                // The spinner is added below the list, and the list stays visible while the
                // assignment is saved.
                if (isSaving) {
                    CircularProgressIndicator(
                        color = PddAuthPrimary,
                        strokeWidth = 2.dp,
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .size(24.dp)
                            .align(Alignment.CenterHorizontally),
                    )
                }
            }
        },
    )
}

/**
 * Spinner centred horizontally with padding, used for the first load when no vehicles are shown
 * yet.
 */
@Composable
private fun CenteredProgress() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(color = PddAuthPrimary)
    }
}
