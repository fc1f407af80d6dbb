/*
 * Collects a product type, size and flavour id plus an optional description, and hands them to
 * onCreate. The caller owns the lookup lists and the loading and creating flags, while the dialog
 * keeps only the three selections and the text in remembered state. Each lookup list is drawn by
 * LookupChipSection, whose chip taps write back into the matching state variable. Create is
 * enabled only once lookups have loaded, no creation is running and all three ids are chosen.
 */
package com.dorredor.ui.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorredor.data.remote.CategoryDto
import com.dorredor.data.remote.FlavourDto
import com.dorredor.data.remote.SizeDto
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddBorder
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary
import com.dorredor.ui.theme.PddTextTertiary

/**
 * onCreate receives the category id, size id, flavour id and description in that order. The dialog
 * never closes itself after a create, so the caller must remove it when the work finishes.
 */
@Composable
internal fun ManagementAddProductDialog(
    categories: List<CategoryDto>,
    sizes: List<SizeDto>,
    flavours: List<FlavourDto>,
    isLoadingLookups: Boolean,
    isCreating: Boolean,
    onDismiss: () -> Unit,
    onCreate: (Long, Long, Long, String) -> Unit
) {
    // Null means nothing chosen yet. remember keeps these values across recompositions for as long
    // as the dialog stays in composition.
    var selectedCategoryId by remember { mutableStateOf<Long?>(null) }
    var selectedSizeId by remember { mutableStateOf<Long?>(null) }
    var selectedFlavourId by remember { mutableStateOf<Long?>(null) }
    // The description is passed exactly as typed, so an untouched field arrives as an empty string
    // with no trimming.
    var description by remember { mutableStateOf("") }

    // canCreate drives both the confirm button's enabled flag and its label colour. Because it
    // requires all three ids to be non-null, the !! in the confirm click cannot throw while the
    // button is enabled.
    val canCreate = !isLoadingLookups &&
        !isCreating &&
        selectedCategoryId != null &&
        selectedSizeId != null &&
        selectedFlavourId != null

    AlertDialog(
        // Dismissal is ignored while a product is being created.
        onDismissRequest = { if (!isCreating) onDismiss() },
        title = { Text("Add product", fontWeight = FontWeight.Bold) },
        text = {
            if (isLoadingLookups) {
                // While lookups load, only this centred spinner is composed in place of the chips
                // and text field. The remembered selections still survive this phase.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(color = PddAuthPrimary)
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The hint appears when any one list is empty, for example two types, three
                    // sizes and zero flavours. No flavour can then be picked, so canCreate stays
                    // false.
                    if (categories.isEmpty() || sizes.isEmpty() || flavours.isEmpty()) {
                        Text(
                            "Add product types, sizes, and flavours in Settings before creating products.",
                            color = PddTextSecondary,
                            fontSize = 13.sp
                        )
                    }
                    // Each DTO list is mapped to (id, name) pairs so that one chip section serves
                    // all three lookups. enabled follows !isCreating, which freezes the selections
                    // during creation.
                    LookupChipSection(
                        label = "Product type",
                        options = categories.map { it.id to it.name },
                        selectedId = selectedCategoryId,
                        onSelect = { selectedCategoryId = it },
                        enabled = !isCreating
                    )
                    LookupChipSection(
                        label = "Size",
                        options = sizes.map { it.id to it.name },
                        selectedId = selectedSizeId,
                        onSelect = { selectedSizeId = it },
                        enabled = !isCreating
                    )
                    LookupChipSection(
                        label = "Flavour",
                        options = flavours.map { it.id to it.name },
                        selectedId = selectedFlavourId,
                        onSelect = { selectedFlavourId = it },
                        enabled = !isCreating
                    )
                    // Editing is blocked while creating, so the text cannot change after the
                    // description has been handed to onCreate.
                    OutlinedTextField(
                        value = description,
                        onValueChange = { description = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isCreating,
                        label = { Text("Description (optional)") },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = PddText,
                            unfocusedTextColor = PddText,
                            focusedContainerColor = PddSurface,
                            unfocusedContainerColor = PddSurface,
                            focusedBorderColor = PddAuthPrimary,
                            unfocusedBorderColor = PddBorder
                        )
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onCreate(
                        selectedCategoryId!!,
                        selectedSizeId!!,
                        selectedFlavourId!!,
                        description
                    )
                },
                enabled = canCreate
            ) {
                if (isCreating) {
                    // A 12.5.dp spinner, small enough to sit inside the text button in place of
                    // the label.
                    CircularProgressIndicator(modifier = Modifier.size(12.5.dp), strokeWidth = 2.dp, color = PddAuthPrimary)
                } else {
                    // The label turns tertiary whenever canCreate is false, mirroring the button's
                    // disabled state.
                    Text("Create", fontWeight = FontWeight.SemiBold, color = if (canCreate) PddAuthPrimary else PddTextTertiary)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isCreating) {
                // Cancel is disabled while creating, matching the guard on onDismissRequest, so
                // neither Cancel nor an outside dismissal closes the dialog mid-creation.
                Text("Cancel", color = PddTextSecondary)
            }
        },
        containerColor = PddSurface
    )
}

/**
 * The FlowRow opt-in is needed for ExperimentalLayoutApi. Selection is single-choice without
 * toggling off: tapping the already selected chip just sets the same id again.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LookupChipSection(
    label: String,
    options: List<Pair<Long, String>>,
    selectedId: Long?,
    onSelect: (Long) -> Unit,
    enabled: Boolean
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = PddTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // An empty list shows a "None configured" note instead of an empty row of chips.
        if (options.isEmpty()) {
            Text("None configured", color = PddTextTertiary, fontSize = 12.sp)
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The enabled check inside onClick blocks selection on its own, whatever
                // ManagementFilterChip does with its enabled flag. Long names are cut to one line
                // with an ellipsis.
                options.forEach { (id, name) ->
                    ManagementFilterChip(
                        selected = selectedId == id,
                        onClick = { if (enabled) onSelect(id) },
                        label = { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        enabled = enabled
                    )
                }
            }
        }
    }
}
