/*
 * Shows a dialog where staff edit one product's availability and price, then pass both values to
 * the caller. The switch, the price text and the validation message are local state, reset
 * whenever a different product id is shown. Save parses the price text first. Text that fails to
 * parse sets an error message and skips onSave. While isSaving is true, every control is disabled
 * and back-press or outside-tap dismissal is ignored.
 */
package com.dorredor.ui.management

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dorredor.data.remote.ProductDto
import com.dorredor.ui.auth.AuthPrimaryButton
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary

import java.math.BigDecimal

@Composable
fun ManagementProductAdjustDialog(
    product: ProductDto,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: (Boolean, BigDecimal) -> Unit,
) {
    // Keyed on product.id, so edits survive recomposition for the same product and are replaced
    // with fresh values when another product is passed.
    val available = remember(product.id) { mutableStateOf(product.available) }
    // toPlainString avoids exponent form, so a stored 1E+2 fills the field as "100". The exponent
    // form would otherwise fail PRICE_PATTERN on an unchanged save. A null price starts as an
    // empty field.
    val priceInput = remember(product.id) {
        mutableStateOf(product.price?.toPlainString() ?: "")
    }
    // Null means no message is shown. It is set only by a failed save and cleared by the next
    // edit.
    val validationError = remember(product.id) { mutableStateOf<String?>(null) }
    // Keyed on isSaving and onDismiss so the lambda sees their current values; a stale capture
    // could let a dismissal through mid-save.
    val dismiss = remember(isSaving, onDismiss) {
        { if (!isSaving) onDismiss() }
    }

    AlertDialog(
        onDismissRequest = dismiss,
        title = {
            Text(
                text = productLabel(product),
                color = PddText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        },
        text = {
            Column {
                Text(
                    text = "${product.category} · ${product.size} · ${product.flavour}",
                    color = PddTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.height(16.dp))
                // The switch only updates local state, and nothing is sent until Save is pressed.
                RowAvailabilitySwitch(
                    available = available.value,
                    onAvailableChange = {
                        available.value = it
                    },
                    enabled = !isSaving,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // The Decimal keyboard does not stop other characters such as commas or pasted
                // text, so validity is checked only on Save.
                OutlinedTextField(
                    value = priceInput.value,
                    onValueChange = {
                        priceInput.value = it
                        validationError.value = null
                    },
                    label = { Text("Price") },
                    prefix = { Text("₽ ") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSaving,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = PddText,
                        unfocusedTextColor = PddText,
                        focusedContainerColor = PddSurface,
                        unfocusedContainerColor = PddSurface,
                        focusedBorderColor = PddAuthPrimary,
                        unfocusedBorderColor = PddBorder,
                    ),
                )
                validationError.value?.let { message ->
                    Text(
                        text = message,
                        color = PddError,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
        confirmButton = {
            AuthPrimaryButton(
                text = if (isSaving) "Saving…" else "Save",
                onClick = {
                    val parsedPrice = parseDecimalPrice(priceInput.value)
                    if (parsedPrice == null) {
                        // The dialog stays open with the entered text intact so the user can
                        // correct it.
                        validationError.value = "Enter a valid price with up to 2 decimal places."
                    } else {
                        // The dialog does not close itself on save. Whether it hides is left to
                        // the caller, typically after isSaving returns to false.
                        onSave(available.value, parsedPrice)
                    }
                },
                enabled = !isSaving,
                modifier = Modifier.fillMaxWidth(),
                isLoading = isSaving,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) {
                Text("Cancel")
            }
        },
    )
}

/**
 * Stateless row that displays the given flag and reports toggles through onAvailableChange.
 */
@Composable
private fun RowAvailabilitySwitch(
    available: Boolean,
    onAvailableChange: (Boolean) -> Unit,
    enabled: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the label column take the spare width, keeping the switch at the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Available",
                color = PddText,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = if (available) "Shown on the menu" else "Hidden from clients",
                color = PddTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = available,
            onCheckedChange = onAvailableChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = PddSuccess),
        )
    }
}

/**
 * A description that is empty or only whitespace falls back to the category.
 */
private fun productLabel(product: ProductDto): String =
    product.description.ifBlank { product.category }

/**
 * Returns null for blank text, a pattern mismatch or a failed parse. For example, " 12.5 " gives
 * 12.5, while "12.345", ".5", "-3" and "1,50" all give null.
 */
private fun parseDecimalPrice(raw: String): BigDecimal? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    if (!PRICE_PATTERN.matches(trimmed)) return null
    // Input that matched the pattern parses cleanly, so runCatching only guards against a throw
    // becoming a crash.
    return runCatching { BigDecimal(trimmed) }.getOrNull()
}

/**
 * One or more digits, optionally followed by a dot and one or two digits, with no sign, exponent
 * or grouping separators.
 */
private val PRICE_PATTERN = Regex("^\\d+(\\.\\d{1,2})?$")
