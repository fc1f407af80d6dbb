package com.dorredor.ui.admin

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Categories, sizes and flavours, each listed with a field to add one (createLookup's types). */
@Composable
fun AdminLookupsPage(state: AdminUiState, viewModel: AdminViewModel) {
    listOf(
        Triple("category", "Categories", state.categories.map { it.name }),
        Triple("size", "Sizes", state.sizes.map { it.name }),
        Triple("flavour", "Flavours", state.flavours.map { it.name }),
    ).forEach { (type, title, names) ->
        key(type) {
            var name by remember { mutableStateOf("") }
            Text(title, Modifier.padding(top = 16.dp), fontWeight = FontWeight.Bold)
            names.forEach { Text(it, Modifier.padding(vertical = 4.dp)) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text("New $type") })
                Button(onClick = { viewModel.createLookup(type, name); name = "" }, Modifier.padding(start = 8.dp)) {
                    Text("Add")
                }
            }
        }
    }
}
