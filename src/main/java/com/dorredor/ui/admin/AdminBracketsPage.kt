package com.dorredor.ui.admin

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Delivery fares by distance: a row to add a bracket (km from, km to, fare) and the brackets with a delete button. */
@Composable
fun AdminBracketsPage(state: AdminUiState, viewModel: AdminViewModel) {
    var start by remember { mutableStateOf("") }
    var end by remember { mutableStateOf("") }
    var fare by remember { mutableStateOf("") }
    Row {
        OutlinedTextField(start, { start = it }, Modifier.weight(1f), label = { Text("From km") })
        OutlinedTextField(end, { end = it }, Modifier.weight(1f), label = { Text("To km") })
        OutlinedTextField(fare, { fare = it }, Modifier.weight(1f), label = { Text("Fare") })
    }
    Button(
        onClick = { viewModel.createBracket(start.toBigDecimal(), end.toBigDecimal(), fare.toBigDecimal()) },
        enabled = listOf(start, end, fare).all { it.toBigDecimalOrNull() != null },
    ) { Text("Add bracket") }
    state.brackets.forEach { bracket ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${bracket.startingDistance}–${bracket.endingDistance} km: ${bracket.fare}", Modifier.weight(1f))
            IconButton(onClick = { viewModel.deleteBracket(bracket.id) }) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete")
            }
        }
    }
}
