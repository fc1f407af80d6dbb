/*
 * Renders the checkout step: it reads order state from CheckoutViewModel and cart items from its
 * cartStore, then shows customer and delivery details, an itemized bill, a notes field and a
 * submit button. On first show it checks fine location permission and either loads the delivery
 * location at once or asks for permission, with the answer routed back to the view model. On each
 * recomposition the screen works out the delivery fee, grand total, the too-far flag and whether
 * submission is allowed, and passes them to private card composables that display values and
 * report user actions. When the view model sets orderPlaced, that value goes to the caller's
 * callback.
 */
package com.dorredor.ui.client

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.data.CartItem
import com.dorredor.ui.auth.AuthPrimaryButton
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddBorder
import com.dorredor.ui.theme.PddBorderSubtle
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary
import com.dorredor.ui.theme.PddWarning
import java.math.BigDecimal
import java.util.Locale

/**
 * Entry composable for checkout. It keeps no state of its own beyond the permission launcher;
 * every user action calls into the view model, and all shown values come from its state flow and
 * the cart store.
 */
@Composable
fun CheckoutScreen(
    username: String,
    phone: String?,
    onOrderPlaced: (Long) -> Unit,
    onBack: () -> Unit,
    viewModel: CheckoutViewModel = viewModel(),
) {
    // Both flows are collected with the lifecycle, so collection pauses while the screen is not at
    // least started and the last values are kept for display.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val cartItems by viewModel.cartStore.items.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Receives the result of the system permission dialog: a grant loads the location with the
    // application context, and a refusal lets the view model record the denial.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            viewModel.loadDeliveryLocation(context.applicationContext)
        } else {
            viewModel.onLocationPermissionDenied()
        }
    }

    // Keyed on Unit, so this runs once when the screen enters composition, not on each
    // recomposition. If fine location is already granted it skips the dialog; otherwise the
    // launcher above handles the answer.
    LaunchedEffect(Unit) {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (fine) {
            viewModel.loadDeliveryLocation(context.applicationContext)
        } else {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Re-runs whenever orderPlaced changes; while it is null nothing happens, and a non-null Long
    // is forwarded to onOrderPlaced, so navigation follows the view model's result.
    LaunchedEffect(state.orderPlaced) {
        state.orderPlaced?.let(onOrderPlaced)
    }

    // The fee is zero for pick-up, and also zero while no quote has arrived yet, so the total
    // shown before quoting equals the subtotal.
    val subtotal = viewModel.cartStore.subtotal
    val deliveryFee = if (state.optOutDelivery) {
        BigDecimal.ZERO
    } else {
        state.quote?.fare ?: BigDecimal.ZERO
    }
    // Example: subtotal 20.00 with a quote fare of 3.50 gives 23.50; with opt-out ticked the same
    // cart gives 20.00.
    val grandTotal = subtotal.add(deliveryFee)
    val distanceKm = state.quote?.distanceKm

    // True only when a quote exists, says the location is not deliverable, and pick-up is not
    // chosen; with no quote yet it is false, so the range warning does not show during quoting.
    val isTooFar = state.quote?.let { !it.deliverable && !state.optOutDelivery } ?: false

    // Submission needs all of these: a non-empty cart, a ready location, no order in flight, not
    // out of range, and either a quote or pick-up. Example: with pick-up chosen and no quote, the
    // button is enabled once the location is ready and the cart has items.
    val canSubmit = cartItems.isNotEmpty() &&
        state.locationReady &&
        !state.placing &&
        !isTooFar &&
        (state.quote != null || state.optOutDelivery)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PddBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
    ) {
        Text(
            text = "Checkout",
            color = PddText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )

        Spacer(Modifier.height(20.dp))

        // Refresh uses the same loader as the first-run effect, so a manual retry follows the same
        // path as the initial load.
        CheckoutDetailsCard(
            username = username,
            phone = phone,
            landmark = state.landmark,
            landmarkError = state.landmarkError,
            onLandmarkChange = { viewModel.setLandmark(it) },
            lat = state.lat,
            lng = state.lng,
            distanceKm = state.quote?.distanceKm,
            isLoadingLocation = state.locating,
            locationError = state.locationError,
            onRefreshLocation = { viewModel.loadDeliveryLocation(context.applicationContext) },
            optOutDelivery = state.optOutDelivery,
            onOptOutChange = { viewModel.setOptOutDelivery(it) },
            isTooFar = isTooFar,
        )

        Spacer(Modifier.height(16.dp))

        // The card gets the derived fee and total rather than the raw quote, so pick-up shows a
        // zero fee here as well.
        CheckoutOrderCard(
            items = cartItems,
            deliveryFee = deliveryFee,
            distanceKm = distanceKm,
            optOutDelivery = state.optOutDelivery,
            grandTotal = grandTotal,
            isLoadingQuote = state.quoting,
        )

        Spacer(Modifier.height(16.dp))

        val fieldColors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = PddText,
            unfocusedTextColor = PddText,
            focusedContainerColor = PddSurface,
            unfocusedContainerColor = PddSurface,
            focusedBorderColor = PddAuthPrimary,
            unfocusedBorderColor = PddBorder,
        )

        // The split treats any run of whitespace as a separator. Example: "left at gate" is 3
        // pieces and is accepted; an edit that would make 51 pieces is dropped, so the field keeps
        // its earlier text.
        OutlinedTextField(
            value = state.notes,
            onValueChange = { text ->
                // Notes are limited to 50 words.
                val wordCount = text.split(Regex("\\s+")).size
                if (wordCount <= 50) viewModel.setNotes(text)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notes (optional)") },
            placeholder = { Text("Any special instructions") },
            maxLines = 2,
            minLines = 2,
            colors = fieldColors,
        )

        // Tapping a suggestion appends it to the notes.
        if (state.noteSuggestions.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per suggestion; the row scrolls sideways, so a long list does not wrap.
                state.noteSuggestions.forEach { suggestion ->
                    SuggestionChip(
                        onClick = { viewModel.appendNoteSuggestion(suggestion.text) },
                        label = { Text(suggestion.text) },
                    )
                }
            }
        }

        // Shown only while the view model holds a message; clearing it in state removes the text.
        state.errorMessage?.let { message ->
            Text(
                text = message,
                color = PddError,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 12.dp),
            )
        }

        Spacer(Modifier.height(24.dp))

        // The label repeats the grand total, so it updates with the fee; isLoading follows
        // placing, which also disables the button through canSubmit.
        AuthPrimaryButton(
            text = "Proceed to submission (${formatMoney(grandTotal)})",
            onClick = { viewModel.placeOrder() },
            enabled = canSubmit,
            isLoading = state.placing,
        )

        TextButton(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            Text("Back to cart", color = PddText)
        }
    }
}

/**
 * Displays customer data, the landmark input, location status and the pick-up toggle; it holds no
 * state and reports changes only through the given callbacks.
 */
@Composable
private fun CheckoutDetailsCard(
    username: String,
    phone: String?,
    landmark: String,
    landmarkError: String?,
    onLandmarkChange: (String) -> Unit,
    lat: Double?,
    lng: Double?,
    distanceKm: BigDecimal?,
    isLoadingLocation: Boolean,
    locationError: String?,
    onRefreshLocation: () -> Unit,
    optOutDelivery: Boolean,
    onOptOutChange: (Boolean) -> Unit,
    isTooFar: Boolean,
) {
    CheckoutCard(title = "Order details") {
        CheckoutDetailRow(label = "Customer", value = username)
        // A null, empty or whitespace-only phone hides the row entirely.
        if (!phone.isNullOrBlank()) {
            CheckoutDetailRow(label = "Phone", value = phone)
        }

        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = PddBorderSubtle)
        Spacer(Modifier.height(12.dp))

        Text(
            text = "Delivery location",
            color = PddText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )

        Spacer(Modifier.height(8.dp))

        // Supporting text appears only when landmarkError is non-null, and the same condition
        // turns the borders to the error colour, whether the field is focused or not.
        OutlinedTextField(
            value = landmark,
            onValueChange = onLandmarkChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Landmark") },
            supportingText = landmarkError?.let { { Text(it, color = PddError) } },
            isError = landmarkError != null,
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = PddText,
                unfocusedTextColor = PddText,
                focusedContainerColor = PddSurface,
                unfocusedContainerColor = PddSurface,
                focusedBorderColor = if (landmarkError != null) PddError else PddAuthPrimary,
                unfocusedBorderColor = if (landmarkError != null) PddError else PddBorder,
                errorBorderColor = PddError,
            ),
        )

        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Branches are checked in order: loading wins, then known coordinates, then an
                // error, so an error is not shown while both lat and lng are set. Distance appears
                // only when a quote supplied it.
                when {
                    isLoadingLocation -> Text(
                        text = "Finding your location…",
                        color = PddTextSecondary,
                        fontSize = 13.sp,
                    )
                    lat != null && lng != null -> {
                        Text(
                            text = "Delivery location set",
                            color = PddTextSecondary,
                            fontSize = 13.sp,
                        )
                        if (distanceKm != null) {
                            Text(
                                text = "Distance: ${distanceKm.toPlainString()} km",
                                color = PddText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                        }
                    }
                    locationError != null -> Text(
                        text = locationError,
                        color = PddError,
                        fontSize = 13.sp,
                    )
                    else -> Text(
                        text = "Location not set",
                        color = PddTextSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
            // Disabled while a lookup runs, and its icon is swapped for a spinner, so repeat taps
            // cannot start another load from here.
            IconButton(onClick = onRefreshLocation, enabled = !isLoadingLocation) {
                if (isLoadingLocation) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = PddAuthPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "Refresh location",
                        tint = PddAuthPrimary,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // The whole row is the tap target and flips the current value; the box below draws a
        // filled square with a check when pick-up is on.
        Row(
            modifier = Modifier.clickable { onOptOutChange(!optOutDelivery) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .border(1.dp, if (optOutDelivery) PddAuthPrimary else PddTextSecondary, RoundedCornerShape(4.dp))
                    .background(if (optOutDelivery) PddAuthPrimary else Color.Transparent),
                contentAlignment = Alignment.Center
            ) {
                if (optOutDelivery) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = PddText,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
            Text(
                text = " Opt-out of delivery (pick-up)",
                color = PddText,
                modifier = Modifier.padding(start = 12.dp)
            )
        }

        // Pick-up takes precedence: when it is on, the pick-up note shows and the range warning is
        // hidden, matching how isTooFar is derived.
        if (optOutDelivery) {
            Text(
                text = "Order will be prepared, but you must arrange pickup physically.",
                color = PddWarning,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        } else if (isTooFar) {
            Text(
                text = "This location is outside our delivery range. Please call us directly to arrange delivery. You can choose pick-up below.",
                color = PddError,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

@Composable
private fun CheckoutOrderCard(
    items: List<CartItem>,
    deliveryFee: BigDecimal,
    distanceKm: BigDecimal?,
    optOutDelivery: Boolean,
    grandTotal: BigDecimal,
    isLoadingQuote: Boolean,
) {
    // Lists each cart line with a divider after it, then the delivery fee and the grand total.
    CheckoutCard(title = "Order items") {
        items.forEach { item ->
            CheckoutLineRow(item = item)
            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = PddBorderSubtle)
        }

        // Label precedence: pick-up, then a known distance, then the plain label. Example: a quote
        // distance of 4.2 gives "Delivery fee (4.2 km)".
        val feeLabel = when {
            optOutDelivery -> "Delivery fee (pick-up)"
            distanceKm != null -> "Delivery fee (${distanceKm.toPlainString()} km)"
            else -> "Delivery fee"
        }
        // The spinner replaces the fee only while quoting and not on pick-up, since pick-up always
        // shows a zero fee.
        CheckoutAmountRow(
            label = feeLabel,
            amount = deliveryFee,
            loading = isLoadingQuote && !optOutDelivery,
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
            color = PddBorderSubtle,
        )

        CheckoutAmountRow(
            label = "Grand total",
            amount = grandTotal,
            emphasize = true,
        )
    }
}

@Composable
private fun CheckoutLineRow(item: CartItem) {
    // Line total is unit price times quantity. Example: 2 items at 4.25 give 8.50.
    val lineTotal = item.price.multiply(BigDecimal.valueOf(item.quantity.toLong()))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "${item.quantity}× ${item.name}",
                color = PddText,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "@ ${formatMoney(item.price)} each",
                color = PddTextSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = formatMoney(lineTotal),
            color = PddText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * One label and amount row; emphasize enlarges and colours the amount, and loading shows a spinner
 * in place of the amount.
 */
@Composable
private fun CheckoutAmountRow(
    label: String,
    amount: BigDecimal,
    emphasize: Boolean = false,
    loading: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = PddText,
            fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Normal,
            style = if (emphasize) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = PddAuthPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = formatMoney(amount),
                color = if (emphasize) PddAuthPrimary else PddText,
                fontWeight = if (emphasize) FontWeight.Bold else FontWeight.SemiBold,
                style = if (emphasize) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.End,
            )
        }
    }
}

/**
 * The label column is a fixed 88 dp, so values line up across rows, and the value takes the
 * remaining width.
 */
@Composable
private fun CheckoutDetailRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = PddTextSecondary,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.width(88.dp),
        )
        Text(
            text = value,
            color = PddText,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun CheckoutCard(
    title: String,
    content: @Composable () -> Unit,
) {
    // Clipping comes before the background so the fill follows the rounded corners, and the border
    // is drawn on the same 16 dp shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(PddSurface)
            .border(width = 1.dp, color = PddBorder, shape = RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Text(
            text = title,
            color = PddText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/**
 * Converts to Double and prints two decimals in US format with a dollar sign. Example: 12.5
 * becomes "$12.50".
 */
private fun formatMoney(amount: BigDecimal): String = "$" + String.format(Locale.US, "%.2f", amount.toDouble())
