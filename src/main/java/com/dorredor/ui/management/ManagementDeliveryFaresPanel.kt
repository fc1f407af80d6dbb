/*
 * Renders the fare-bracket list from ManagementLookupsViewModel's state and keeps two pieces of
 * local dialog state, one for adding or editing and one for deleting. Saves and deletes go to the
 * view model, and a new non-null state.message clears both dialog states. While state.busyId is
 * set, the dialogs' buttons and the add button are disabled, and the busy row shows a spinner.
 */
package com.dorredor.ui.management

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorredor.data.remote.DistanceBracketDto

/**
 * Delivery fare brackets (distance range in km and its fare), nearest first, with add, edit and
 * delete.
 */
@Composable
fun ManagementDeliveryFaresPanel(viewModel: ManagementLookupsViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A null id in the pair means a new bracket. Each new message closes the dialogs.
    var editing by remember { mutableStateOf<Pair<Long?, DistanceBracketDto?>?>(null) }
    var deleting by remember { mutableStateOf<DistanceBracketDto?>(null) }
    LaunchedEffect(state.message) {
        if (state.message != null) {
            editing = null
            deleting = null
        }
    }

    editing?.let { (id, bracket) ->
        var start by remember(id) { mutableStateOf(bracket?.startingDistance?.toPlainString() ?: "") }
        var end by remember(id) { mutableStateOf(bracket?.endingDistance?.toPlainString() ?: "") }
        var fare by remember(id) { mutableStateOf(bracket?.fare?.toPlainString() ?: "") }
        val decimal = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        LookupEditDialog(
            title = if (id == null) "Add delivery fare" else "Edit delivery fare",
            busy = state.busyId != null,
            onDismiss = { editing = null },
            onSave = { viewModel.saveBracket(id, start, end, fare) }
        ) {
            OutlinedTextField(start, { start = it }, label = { Text("From (km)") }, singleLine = true,
                keyboardOptions = decimal, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(end, { end = it }, label = { Text("To (km)") }, singleLine = true,
                keyboardOptions = decimal, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(fare, { fare = it }, label = { Text("Fare") }, singleLine = true,
                keyboardOptions = decimal, modifier = Modifier.fillMaxWidth())
        }
    }
    deleting?.let { bracket ->
        LookupDeleteDialog(bracketLabel(bracket), state.busyId != null, { deleting = null }) {
            viewModel.delete(ManagementLookupKind.DELIVERY_FARES, bracket.id)
        }
    }

    Box(Modifier.fillMaxSize().padding(16.dp)) {
        LookupListBody(
            state = state,
            addLabel = "Add fare",
            onAdd = { editing = null to null },
            rows = state.brackets.sortedBy { it.startingDistance },
            key = { it.id }
        ) { bracket ->
            LookupRow(
                bracketLabel(bracket),
                "Fare ${bracket.fare.toPlainString()}",
                state.busyId == bracket.id,
                { editing = bracket.id to bracket },
                { deleting = bracket }
            )
        }
    }
}

/**
 * Used by both the row title and the delete dialog; for example 0 and 2.5 give "0 – 2.5 km".
 */
private fun bracketLabel(bracket: DistanceBracketDto): String =
    "${bracket.startingDistance.toPlainString()} – ${bracket.endingDistance.toPlainString()} km"
