/*
 * Renders one order as a bordered detail card, plus a full-width tappable "view details" row that
 * callers can place next to it. OrderDetailBlock stacks a header with the order id and status
 * chip, the creation time, an items table, the optional notes and kitchen update, and finally
 * label/value rows for client, location and biker. OrderItemsTable takes prices as ready-made
 * strings and adds the "$" itself. It also takes one of two color palettes. The price cells in the
 * header, item, fee and total rows all share a fixed 72dp width, so the amounts line up in one
 * right-aligned column.
 */
package com.dorredor.ui.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorredor.data.remote.OrderDto
import com.dorredor.data.remote.OrderLineDto
import com.dorredor.ui.staff.StaffOrderStatusChip
import com.dorredor.ui.theme.PddAccent
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddBorderSubtle
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddMuted
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddSurfaceElevated
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextTertiary

/**
 * Full-width bordered row where the whole surface is the click target: clickable comes before
 * padding in the modifier chain, so the 14dp/12dp padding also responds to taps. Both icons have a
 * null contentDescription, so accessibility services announce only the label text.
 */
@Composable
fun OrderViewButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "View details",
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, PddClientBorder)
            .background(PddAuthBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Visibility,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = PddAuthPrimary,
        )
        Spacer(modifier = Modifier.width(10.dp))
        // Taking the remaining width with weight(1f) pushes the trailing arrow to the end edge,
        // whatever the label length.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = PddAuthPrimary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Medium,
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = PddAuthPrimary,
        )
    }
}

/**
 * Lays out the whole order with the dark palette. It shows only fields present on OrderDto and
 * does no network work or state handling of its own.
 */
@Composable
fun OrderDetailBlock(order: OrderDto, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, PddBorderSubtle)
            .background(PddSurface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(PddSurfaceElevated)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted title keeps the status chip pinned to the end of the row; a long id
            // wraps rather than pushing the chip off-screen.
            Text(
                "Order #${order.id}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = PddText,
            )
            StaffOrderStatusChip(order.status)
        }
        HorizontalDivider(color = PddBorderSubtle)
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // createdAt is shown exactly as the DTO holds it; no date parsing or formatting
            // happens here.
            Text(
                order.createdAt,
                style = MaterialTheme.typography.bodySmall,
                color = PddMuted,
            )
            // Vertical padding on an otherwise empty Spacer gives it that height, so this acts as
            // a 16dp gap; the same pattern is used for every gap below.
            Spacer(Modifier.padding(top = 16.dp))
            // Fare and total are converted with toPlainString, so the table receives digit strings
            // without exponent notation. The table then prepends "$" to each.
            OrderItemsTable(
                lines = order.lines,
                deliveryFare = order.deliveryFare.toPlainString(),
                total = order.orderTotal.toPlainString(),
                colors = OrderTableColorsDark,
            )
            // The whole notes section, including its spacer and label, is skipped when notes is
            // null, empty or whitespace-only.
            order.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                Spacer(Modifier.padding(top = 16.dp))
                Text("Notes", style = MaterialTheme.typography.labelMedium, color = PddMuted)
                Text(
                    notes,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = PddText,
                )
            }
            // Same rule as notes: a null or blank statusNote hides the "Kitchen update" section
            // entirely.
            order.statusNote?.takeIf { it.isNotBlank() }?.let { note ->
                Spacer(Modifier.padding(top = 16.dp))
                Text("Kitchen update", style = MaterialTheme.typography.labelMedium, color = PddMuted)
                Text(
                    note,
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = PddText,
                )
            }
            Spacer(Modifier.padding(top = 16.dp))
            HorizontalDivider(color = PddBorderSubtle)
            Spacer(Modifier.padding(top = 12.dp))
            // The phone is preferred, but a null or blank phone falls back to the username. For
            // example, phone "" with username "ana" shows "ana".
            OrderDetailMetaRow("Client", order.clientPhone?.takeIf { it.isNotBlank() } ?: order.clientUsername)
            OrderDetailMetaRow("Location", formatOrderLocation(order))
            // Only null triggers "Not assigned"; an empty bikerUsername would render as an empty
            // value, unlike the blank checks used for phone and notes.
            OrderDetailMetaRow("Biker", order.bikerUsername ?: "Not assigned")
        }
    }
}

/**
 * Palette for dark surfaces. OrderDetailBlock uses it, and it is also the default for
 * OrderItemsTable.
 */
val OrderTableColorsDark: OrderTableColors =
    OrderTableColors(
        header = PddTextTertiary,
        text = PddText,
        muted = PddMuted,
        divider = PddBorderSubtle,
        total = PddAccent,
    )

/**
 * Palette for light auth-style backgrounds. Its divider is the muted text color at 35% alpha
 * rather than a separate border color.
 */
val OrderTableColorsLight: OrderTableColors =
    OrderTableColors(
        header = PddAuthTextMuted,
        text = PddAuthText,
        muted = PddAuthTextMuted,
        divider = PddAuthTextMuted.copy(alpha = 0.35f),
        total = PddAuthPrimary,
    )

/**
 * Builds the table as a header, one row per line, a delivery fee row and a total row. With an
 * empty lines list it still shows the header, a single divider, the fee and the total. Callers
 * must pass amounts without a currency sign, or it will appear twice.
 */
@Composable
fun OrderItemsTable(
    lines: List<OrderLineDto>,
    deliveryFare: String,
    total: String,
    colors: OrderTableColors = OrderTableColorsDark,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "Item",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                color = colors.header,
            )
            Text(
                "Price",
                modifier = Modifier.width(72.dp),
                style = MaterialTheme.typography.labelMedium,
                color = colors.header,
                textAlign = TextAlign.End,
            )
        }
        HorizontalDivider(thickness = 1.dp, color = colors.divider)
        // Every line row is followed by its own divider, so the last item is also separated from
        // the delivery fee row.
        lines.forEach { line ->
            OrderTableLineRow(line, colors)
            HorizontalDivider(thickness = 1.dp, color = colors.divider)
        }
        // Uses the default emphasize = false, so the fee label is drawn in the muted color at
        // normal weight.
        OrderTableAmountRow("Delivery fee", deliveryFare, colors)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Total",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = colors.text,
            )
            // In "$$total" the first "$" is literal and "$total" is the template. A total of
            // "12.50" therefore renders as "$12.50", in the palette's total color.
            Text(
                "$$total",
                modifier = Modifier.width(72.dp),
                style = MaterialTheme.typography.titleSmall,
                color = colors.total,
                textAlign = TextAlign.End,
            )
        }
    }
}

/**
 * Two-line cell plus a price. For quantity 2, category "Pizza" and description "Large", the first
 * line reads "2× Pizza Large". The second line joins sizeName and flavourName with " · ".
 * lineTotal is interpolated directly into the string with a "$" in front.
 */
@Composable
private fun OrderTableLineRow(line: OrderLineDto, colors: OrderTableColors) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "${line.quantity}× ${line.categoryName} ${line.description}",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.text,
            )
            Text(
                "${line.sizeName} · ${line.flavourName}",
                modifier = Modifier.padding(top = 2.dp),
                style = MaterialTheme.typography.bodySmall,
                color = colors.muted,
            )
        }
        Text(
            "$${line.lineTotal}",
            modifier = Modifier.width(72.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.text,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Label and amount row. When emphasize is true, the label switches from the muted color to the
 * text color, and both texts become SemiBold; the amount always uses the text color.
 */
@Composable
private fun OrderTableAmountRow(label: String, amount: String, colors: OrderTableColors, emphasize: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = if (emphasize) colors.text else colors.muted,
            fontWeight = if (emphasize) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(
            "$$amount",
            modifier = Modifier.width(72.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.text,
            fontWeight = if (emphasize) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * The fixed 80dp label column makes values in consecutive meta rows start at the same x position.
 * Long values wrap inside the weighted remaining width.
 */
@Composable
private fun OrderDetailMetaRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.width(80.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = PddMuted,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = PddText,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Returns the landmark when it is non-blank; otherwise it returns the coordinates. For example,
 * landmark null with lat 10.5 and lng -66.9 gives "10.5, -66.9".
 */
private fun formatOrderLocation(order: OrderDto): String {
    val landmark = order.landmark?.takeIf { it.isNotBlank() }
    return landmark ?: "${order.deliveryLat}, ${order.deliveryLng}"
}
