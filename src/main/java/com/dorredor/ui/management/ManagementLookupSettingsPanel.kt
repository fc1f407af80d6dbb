/*
 * Builds the lookup settings editor: chips pick a kind, and below them one of three editors
 * renders that kind, all reading ManagementLookupsViewModel's single state. Each editor keeps its
 * own add/edit and delete dialog state, sends saves and deletes to the view model, and closes its
 * dialogs when state.message turns non-null. LookupListBody, LookupRow, LookupEditDialog and
 * LookupDeleteDialog are the shared building blocks, also used by the fares panel. The add button
 * and both dialogs lock while state.busyId is set, and the row whose id matches it shows a
 * spinner.
 */
package com.dorredor.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorredor.data.model.OrderStatus
import com.dorredor.data.remote.DeclineReasonDto
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddOnPrimary
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddSurfaceElevated
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary

/** Statuses a declined order can move to. */
private val declineStatuses = listOf(OrderStatus.UNAVAILABLE, OrderStatus.TRY_LATER, OrderStatus.CANCELLED)

/**
 * Chips pick a lookup kind (those in hiddenKinds are left out); below them that kind's list with
 * add, edit and delete. Delivery fares show the fares panel.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ManagementLookupSettingsPanel(
    viewModel: ManagementLookupsViewModel,
    hiddenKinds: Set<ManagementLookupKind>
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The visible kinds keep their declaration order, minus the hidden ones.
    val kinds = ManagementLookupKind.entries.filter { it !in hiddenKinds }
    // Falls back to the first visible kind when none is chosen or the chosen one is hidden. For
    // example, with CATEGORIES hidden and CATEGORIES still active, the first remaining kind is
    // shown and its chip is selected.
    val kind = state.activeKind?.takeIf { it in kinds } ?: kinds.first()

    Column(Modifier.fillMaxSize()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            kinds.forEach {
                ManagementFilterChip(
                    selected = it == kind,
                    onClick = { viewModel.openKind(it) },
                    label = { Text(it.title) }
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // DELIVERY_FARES and CANCEL_REASONS have their own editors; every other kind is a plain
        // name list.
        when (kind) {
            ManagementLookupKind.DELIVERY_FARES -> ManagementDeliveryFaresPanel(viewModel)
            ManagementLookupKind.CANCEL_REASONS -> DeclineReasonList(viewModel, state)
            else -> NameList(viewModel, state, kind)
        }
    }
}

/**
 * Editor for kinds that carry only a name, reading the list that matches kind.
 */
@Composable
private fun NameList(viewModel: ManagementLookupsViewModel, state: ManagementLookupsUiState, kind: ManagementLookupKind) {
    // Each kind's items are reduced to (id, name) pairs. Any kind other than CATEGORIES and SIZES
    // reads the flavours list.
    val items = when (kind) {
        ManagementLookupKind.CATEGORIES -> state.categories.map { it.id to it.name }
        ManagementLookupKind.SIZES -> state.sizes.map { it.id to it.name }
        else -> state.flavours.map { it.id to it.name }
    }
    // The item being edited: a null id means a new one. Each new message closes the dialogs.
    var editing by remember(kind) { mutableStateOf<Pair<Long?, String>?>(null) }
    var deleting by remember(kind) { mutableStateOf<Pair<Long, String>?>(null) }
    // A new non-null message closes both dialogs. An error alone leaves them open, so the input
    // stays for another try.
    LaunchedEffect(state.message) {
        if (state.message != null) {
            editing = null
            deleting = null
        }
    }

    editing?.let { (id, name) ->
        var text by remember(id) { mutableStateOf(name) }
        LookupEditDialog(
            title = if (id == null) "Add to ${kind.title}" else "Edit",
            busy = state.busyId != null,
            onDismiss = { editing = null },
            onSave = { viewModel.saveName(kind, id, text) }
        ) {
            OutlinedTextField(text, { text = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
    }
    deleting?.let { (id, name) ->
        LookupDeleteDialog(name, state.busyId != null, { deleting = null }) { viewModel.delete(kind, id) }
    }

    LookupListBody(
        state = state,
        addLabel = "Add",
        onAdd = { editing = null to "" },
        rows = items,
        key = { it.first }
    ) { (id, name) ->
        LookupRow(name, null, state.busyId == id, { editing = id to name }, { deleting = id to name })
    }
}

/**
 * The status picker's FlowRow needs ExperimentalLayoutApi.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DeclineReasonList(viewModel: ManagementLookupsViewModel, state: ManagementLookupsUiState) {
    // A null id in the pair means a new reason.
    var editing by remember { mutableStateOf<Pair<Long?, DeclineReasonDto?>?>(null) }
    var deleting by remember { mutableStateOf<DeclineReasonDto?>(null) }
    LaunchedEffect(state.message) {
        if (state.message != null) {
            editing = null
            deleting = null
        }
    }

    editing?.let { (id, reason) ->
        var label by remember(id) { mutableStateOf(reason?.label ?: "") }
        var subtitle by remember(id) { mutableStateOf(reason?.subtitle ?: "") }
        var note by remember(id) { mutableStateOf(reason?.note ?: "") }
        // A new reason starts with UNAVAILABLE, the first of the declined statuses.
        var status by remember(id) { mutableStateOf(reason?.status ?: declineStatuses.first()) }
        LookupEditDialog(
            title = if (id == null) "Add cancel reason" else "Edit cancel reason",
            busy = state.busyId != null,
            onDismiss = { editing = null },
            onSave = { viewModel.saveDeclineReason(id, label, subtitle, status, note) }
        ) {
            OutlinedTextField(label, { label = it }, label = { Text("Label") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(subtitle, { subtitle = it }, label = { Text("Subtitle") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // The note may span several lines, unlike the other fields.
            OutlinedTextField(note, { note = it }, label = { Text("Note to the client") }, modifier = Modifier.fillMaxWidth())
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                declineStatuses.forEach {
                    // The chips work as a single-choice picker: exactly one matches status, and a
                    // tap replaces it.
                    ManagementFilterChip(selected = status == it, onClick = { status = it }, label = { Text(it.name) })
                }
            }
        }
    }
    deleting?.let { reason ->
        LookupDeleteDialog(reason.label, state.busyId != null, { deleting = null }) {
            viewModel.delete(ManagementLookupKind.CANCEL_REASONS, reason.id)
        }
    }

    LookupListBody(
        state = state,
        addLabel = "Add reason",
        onAdd = { editing = null to null },
        rows = state.declineReasons,
        key = { it.id }
    ) { reason ->
        LookupRow(
            reason.label,
            "${reason.status.name} · ${reason.subtitle}",
            state.busyId == reason.id,
            { editing = reason.id to reason },
            { deleting = reason }
        )
    }
}

/** Error and message lines, an add button, then the rows (or a spinner / empty note). */
@Composable
internal fun <T> LookupListBody(
    state: ManagementLookupsUiState,
    addLabel: String,
    onAdd: () -> Unit,
    rows: List<T>,
    key: (T) -> Any,
    row: @Composable (T) -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        state.error?.let { Text(it, color = PddError, modifier = Modifier.padding(bottom = 8.dp)) }
        state.message?.let { Text(it, color = PddSuccess, modifier = Modifier.padding(bottom = 8.dp)) }
        // Add is locked while any item is busy, not only while one row is.
        Button(
            onClick = onAdd,
            enabled = state.busyId == null,
            colors = ButtonDefaults.buttonColors(containerColor = PddAuthPrimary, contentColor = PddOnPrimary)
        ) {
            Icon(Icons.Default.Add, contentDescription = null)
            Text(addLabel)
        }
        Spacer(Modifier.height(8.dp))
        when {
            // The spinner shows only while loading with nothing to show, so a reload keeps
            // existing rows visible; isLoading with 3 rows still shows the 3 rows.
            state.isLoading && rows.isEmpty() -> CircularProgressIndicator(color = PddAuthPrimary)
            rows.isEmpty() -> Text("Nothing here yet.", color = PddTextSecondary)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys come from the caller and must be unique within rows, as LazyColumn
                // requires.
                items(rows, key = key) { row(it) }
            }
        }
    }
}

@Composable
internal fun LookupRow(title: String, subtitle: String?, busy: Boolean, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(PddSurfaceElevated)
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = PddText, fontWeight = FontWeight.SemiBold)
            subtitle?.let { Text(it, color = PddTextSecondary, style = MaterialTheme.typography.bodySmall) }
        }
        // A busy row swaps its edit and delete buttons for a small spinner, so the same item
        // cannot be acted on twice.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = PddAuthPrimary, strokeWidth = 2.dp)
        } else {
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Edit") }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete") }
        }
    }
}

/**
 * Shared add/edit dialog; the caller supplies the fields as content, stacked 8 dp apart.
 */
@Composable
internal fun LookupEditDialog(
    title: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    fields: @Composable () -> Unit
) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { fields() } },
        confirmButton = {
            TextButton(onClick = onSave, enabled = !busy) { Text(if (busy) "Saving…" else "Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") }
        }
    )
}

@Composable
internal fun LookupDeleteDialog(name: String, busy: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Same busy rules as LookupEditDialog. There is no body text; the name goes into the title, as
    // in "Delete Large?".
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Delete $name?") },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) { Text(if (busy) "Deleting…" else "Delete") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") }
        }
    )
}
