/*
 * Renders the management product list and sends its edits through the view model. The screen reads
 * one state object from viewModel.state and keeps two local slots: one names the product in the
 * price dialog, the other the product waiting for delete confirmation. A dialog shows whenever its
 * slot is non-null. Row taps fill the slots, and the dialogs call saveAdjustment or deleteProduct.
 * A new state.message clears both slots, so the dialogs close once the view model reports back.
 * Search text goes straight to setSearch, and the list draws state.filteredProducts.
 * savingProductId and deletingProductId pick which row shows a spinner.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.dorredor.data.remote.ProductDto
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddSurfaceElevated
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary

/**
 * The product list with an optional search box. With allowEdit, tapping a product opens the
 * price/availability dialog and its bin icon asks before deleting it.
 */
@Composable
fun ManagementProductsTab(
    viewModel: ManagementProductsViewModel,
    modifier: Modifier = Modifier,
    showSearch: Boolean = true,
    allowEdit: Boolean = true
) {
    // state is read once per composition; every branch below uses this same snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // These slots are kept with remember only, not saved state, so an open dialog does not survive
    // anything that drops this composition. Null means the dialog is closed.
    var adjusting by remember { mutableStateOf<ProductDto?>(null) }
    var deleting by remember { mutableStateOf<ProductDto?>(null) }
    // Each new message (saved, removed or an error shown after a save) closes the dialogs.
    LaunchedEffect(state.message) {
        // Skipping null means clearing the message leaves the dialogs alone. A message equal to
        // the previous one does not restart the effect, because the key has not changed.
        if (state.message != null) {
            adjusting = null
            deleting = null
        }
    }

    // isSaving is true only while savingProductId equals this dialog's product, so a save running
    // for another product does not lock this dialog.
    adjusting?.let { product ->
        ManagementProductAdjustDialog(
            product = product,
            isSaving = state.savingProductId == product.id,
            onDismiss = { adjusting = null },
            onSave = { available, price -> viewModel.saveAdjustment(product.id, available, price) }
        )
    }
    // Unlike the adjust dialog, the busy flag here is true while any product is being deleted, not
    // only this one. The trailing lambda is the confirm action; dismissing only clears the slot.
    deleting?.let { product ->
        LookupDeleteDialog(productTitle(product), state.deletingProductId != null, { deleting = null }) {
            viewModel.deleteProduct(product.id)
        }
    }

    // The caller's modifier comes first, so its own size or padding applies outside the full-size
    // fill and the 16dp padding.
    Column(modifier.fillMaxSize().padding(16.dp)) {
        // showSearch only hides the field. The list still comes from filteredProducts, so search
        // text already in state keeps filtering while the box is hidden.
        if (showSearch) {
            OutlinedTextField(
                value = state.search,
                onValueChange = viewModel::setSearch,
                placeholder = { Text("Search products") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
            )
        }
        // Error and message are independent; both can show at once, with the error above.
        state.error?.let { Text(it, color = PddError, modifier = Modifier.padding(bottom = 8.dp)) }
        state.message?.let { Text(it, color = PddSuccess, modifier = Modifier.padding(bottom = 8.dp)) }

        // The spinner test uses the unfiltered products. A reload with products already listed
        // keeps the old rows on screen, and a search matching nothing during a reload shows the
        // empty text, not a spinner.
        val products = state.filteredProducts
        when {
            state.isLoading && state.products.isEmpty() -> CircularProgressIndicator(color = PddAuthPrimary)
            // Also reached when products exist but none match the search.
            products.isEmpty() -> Text("No products found.", color = PddTextSecondary)
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id ties each row to its product across filtering and reloads.
                // Duplicate ids in filteredProducts would make the lazy list throw.
                items(products, key = { it.id }) { product ->
                    ProductRow(
                        product = product,
                        busy = state.savingProductId == product.id || state.deletingProductId == product.id,
                        allowEdit = allowEdit,
                        onClick = { adjusting = product },
                        onDelete = { deleting = product }
                    )
                }
                // Room for the floating add button below the last row.
                item { Spacer(Modifier.height(80.dp)) }
            }
        }
    }
}

/**
 * One product card with a trailing delete icon or spinner. While busy, the row ignores taps and
 * the spinner replaces the bin, so no second save or delete can start for that product from here.
 */
@Composable
private fun ProductRow(
    product: ProductDto,
    busy: Boolean,
    allowEdit: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // clip comes before background so the fill takes the rounded shape. clickable comes before
    // padding so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(PddSurfaceElevated)
            .clickable(enabled = allowEdit && !busy, onClick = onClick)
            .padding(start = 16.dp, top = 10.dp, bottom = 10.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight gives the text column all the width left after the trailing icon, so long text
        // wraps instead of pushing the icon out.
        Column(Modifier.weight(1f)) {
            // Same title text the delete dialog shows.
            Text(productTitle(product), color = PddText, fontWeight = FontWeight.SemiBold)
            Text(
                "${product.category} · ${product.size} · ${product.flavour}",
                color = PddTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            // toPlainString writes the price without exponent notation. For example, price 3.50
            // with available true reads "3.50 · Available"; a null price reads "No price · …".
            Text(
                (product.price?.toPlainString() ?: "No price") + if (product.available) " · Available" else " · Hidden",
                color = if (product.available) PddSuccess else PddTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Busy takes priority over allowEdit, so a read-only list still shows the spinner while
        // that product is saved or deleted.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = PddAuthPrimary, strokeWidth = 2.dp)
        } else if (allowEdit) {
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete product") }
        }
    }
}

/** A blank description falls back to the category. */
private fun productTitle(product: ProductDto): String = product.description.ifBlank { product.category }
