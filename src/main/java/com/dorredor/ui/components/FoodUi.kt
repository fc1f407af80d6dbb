/*
 * Compose building blocks for a food-ordering storefront: a brand header, category section
 * headers, product cards with an add button, a price badge, a full-width primary button, a bottom
 * cart bar and selectable role cards. Each is stateless; the caller passes in data, flags and
 * click lambdas, and nothing is shared between them but the Pdd theme colours and a 12.dp rounded
 * shape. Enabled and disabled styling follows one pattern throughout: active controls get
 * PddPrimary fill and border with PddOnPrimary text, while inactive ones get PddSurfaceElevated, a
 * PddBorderSubtle border and PddMuted text. ProductFoodCard and RoleSelectCard wrap their content
 * in PddSurfaceCard, and the product card falls back to CategoryThumb when a product has no image.
 */
package com.dorredor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.dorredor.R
import com.dorredor.data.remote.ProductDto
import com.dorredor.ui.theme.PddAccent
import com.dorredor.ui.theme.PddAccentMuted
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddBorderSubtle
import com.dorredor.ui.theme.PddMuted
import com.dorredor.ui.theme.PddOnPrimary
import com.dorredor.ui.theme.PddPrimary
import com.dorredor.ui.theme.PddPrimaryLight
import com.dorredor.ui.theme.PddPrimaryMuted
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddSurfaceElevated
import com.dorredor.ui.theme.PddText

import java.math.BigDecimal

/**
 * Compact mode shows only the brand name with 8.dp vertical padding, while full mode uses 16.dp
 * and adds the italic mark line and the location line beneath it.
 */
@Composable
fun BrandHeader(modifier: Modifier = Modifier, compact: Boolean = false) {
    Column(modifier = modifier.padding(horizontal = 20.dp, vertical = if (compact) 8.dp else 16.dp)) {
        Text(stringResource(R.string.brand_name), style = MaterialTheme.typography.headlineLarge)
        if (!compact) {
            Text(
                text = stringResource(R.string.brand_mark),
                style = MaterialTheme.typography.titleMedium,
                fontStyle = FontStyle.Italic,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 2.dp),
            )
            Text(
                text = stringResource(R.string.brand_location),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * The count label adds "s" unless the count is exactly 1, so 1 gives "1 item", 0 gives "0 items"
 * and 3 gives "3 items".
 */
@Composable
fun CategorySectionHeader(categoryName: String, itemCount: Int, modifier: Modifier = Modifier) {
    Column(modifier = modifier.padding(top = 24.dp, bottom = 12.dp)) {
        Text(categoryName, style = MaterialTheme.typography.titleLarge)
        Text(
            "$itemCount item${if (itemCount == 1) "" else "s"}",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Lays out an 88.dp thumbnail, a weighted text column and a 42.dp add button in one row; onAdd can
 * only fire when the button is enabled by canAdd below.
 */
@Composable
fun ProductFoodCard(
    product: ProductDto,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PddSurfaceCard(
        modifier = modifier,
        containerColor = PddSurface,
        borderColor = PddBorderSubtle,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clipping comes before background and border so the elevated fill and the image are
            // both cut to the rounded corners.
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(1.dp, PddBorderSubtle, RoundedCornerShape(12.dp))
                    .background(PddSurfaceElevated),
            ) {
                // A null, empty or whitespace-only imageUrl falls back to the category thumbnail;
                // the category also serves as the image's content description.
                if (!product.imageUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = product.imageUrl,
                        contentDescription = product.category,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    CategoryThumb(product.category)
                }
                // The overlay is declared after the image inside the same Box, so it draws on top
                // of it; an alpha of 0.72 dims the thumbnail without fully hiding it.
                if (!product.available) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(PddBackground.copy(alpha = 0.72f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Sold out",
                            color = PddText,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all width left over after the thumbnail, spacer and
            // button, which keeps the button pinned to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = product.description,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${product.size} · ${product.flavour}",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 2.dp),
                )
                Spacer(Modifier.height(8.dp))
                // No price line is drawn when price is null; in "$$price" the first $ is a literal
                // character followed by the template, so a price of 4.50 renders as "$4.50".
                product.price?.let { price ->
                    Text(
                        "$$price",
                        style = MaterialTheme.typography.titleMedium,
                        color = PddAccent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Both conditions are required: a sold-out item or one without a price gets a greyed
            // button that ignores taps, and the same flag drives its fill, border and icon tint.
            val canAdd = product.available && product.price != null
            IconButton(
                onClick = onAdd,
                enabled = canAdd,
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (canAdd) PddPrimary else PddSurfaceElevated)
                    .border(1.dp, if (canAdd) PddPrimary else PddBorderSubtle, RoundedCornerShape(12.dp)),
            ) {
                Icon(
                    PddIcons.add,
                    contentDescription = "Add to cart",
                    tint = if (canAdd) PddOnPrimary else PddMuted,
                )
            }
        }
    }
}

/**
 * Matching goes through lowercase(), so "Pizzas" and "pizzas" both map to the pizza emoji; bread
 * gets the restaurant icon at 36.dp with a light tint, and any unmatched category, including an
 * empty one, gets the same icon at 32.dp, muted.
 */
@Composable
fun CategoryThumb(category: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (category.lowercase()) {
            "bread" -> Icon(Icons.Default.Restaurant, null, modifier = Modifier.size(36.dp), tint = PddPrimaryLight.copy(alpha = 0.7f))
            "cake" -> Text("🎂", fontSize = 32.sp)
            "pizza", "pizzas" -> Text("🍕", fontSize = 32.sp)
            "pie", "pies", "pastry" -> Text("🥧", fontSize = 32.sp)
            else -> Icon(Icons.Default.Restaurant, null, modifier = Modifier.size(32.dp), tint = PddMuted)
        }
    }
}

/**
 * The price is printed through its BigDecimal string form, so the scale is kept as given:
 * BigDecimal("3.00") shows "$3.00", and BigDecimal("3") shows "$3".
 */
@Composable
fun PriceBadge(
    price: BigDecimal,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(PddAccentMuted)
            .border(1.dp, PddAccent.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "$$price",
            style = MaterialTheme.typography.labelLarge,
            color = PddAccent,
            maxLines = 1,
        )
    }
}

/**
 * fillMaxWidth is applied after the caller's modifier, so the button always stretches across the
 * width its parent allows.
 */
@Composable
fun PddYellowButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(12.dp)
    // The order clip, background, border, clickable, padding makes the tap target include the
    // 14.dp padding and keeps the click ripple inside the rounded shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (enabled) PddPrimary else PddSurfaceElevated)
            .then(
                if (enabled) Modifier.border(1.dp, PddPrimary, shape)
                else Modifier.border(1.dp, PddBorderSubtle, shape),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) PddOnPrimary else PddMuted,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Whether checkout is enabled comes from the caller and does not depend on itemCount; the count
 * label uses the same singular and plural rule as CategorySectionHeader.
 */
@Composable
fun CartBar(itemCount: Int, onCheckout: () -> Unit, enabled: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(PddSurface)
            .border(1.dp, PddBorderSubtle)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text("Your cart", style = MaterialTheme.typography.labelMedium, color = PddPrimaryLight)
            Text("$itemCount item${if (itemCount == 1) "" else "s"}", style = MaterialTheme.typography.titleMedium)
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (enabled) PddPrimary else PddSurfaceElevated)
                .border(1.dp, if (enabled) PddPrimary else PddBorderSubtle, RoundedCornerShape(12.dp))
                .clickable(enabled = enabled, onClick = onCheckout)
                .padding(horizontal = 20.dp, vertical = 10.dp),
        ) {
            Text(
                "Checkout",
                color = if (enabled) PddOnPrimary else PddMuted,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Selection swaps the card to a muted primary fill with a primary border and shows a check mark;
 * the whole card receives onClick through PddSurfaceCard.
 */
@Composable
fun RoleSelectCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PddSurfaceCard(
        modifier = modifier,
        containerColor = if (selected) PddPrimaryMuted else PddSurface,
        borderColor = if (selected) PddPrimary else PddBorderSubtle,
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted column pushes the check mark to the row's end; when the card isn't
            // selected, the text simply fills the full width.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            if (selected) {
                Text("✓", color = PddPrimaryLight, style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}
