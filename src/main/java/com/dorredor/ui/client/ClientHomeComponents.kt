/*
 * Composables for a client home screen: a brand band with an open/closed chip, a catalog search
 * field, a horizontally scrolling row of category tiles with arrow hints, and two cart footers.
 * The callers own all state (search text, selected category, cart count and total, shop status),
 * and these functions only draw it and report taps through callbacks. The category scroller keeps
 * just its own scroll position and a coroutine scope for the hint-driven scroll animations. Each
 * tile's image comes from the category or, failing that, from a matching product. Both cart
 * footers share one info row and enable their buttons from the item count, with the checkout
 * footer also checking the shop status.
 */
package com.dorredor.ui.client

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorredor.data.remote.CategoryDto
import com.dorredor.data.remote.ProductDto
import com.dorredor.ui.auth.AuthCompactPrimaryButton
import com.dorredor.ui.auth.AuthPrimaryButton
import com.dorredor.ui.components.BakeryBrandLogo
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddBorder
import com.dorredor.ui.theme.PddCategoryInactive
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddText
import kotlinx.coroutines.launch

/**
 * Fixed width of every category tile; it is internal, so other files in this module can use it to
 * line up with the tiles.
 */
internal val CategoryTileWidth = 112.dp
/**
 * Height of the picture area inside each tile, whichever of the three image fallbacks is shown.
 */
private val CategoryImageHeight = 80.dp

/**
 * Full-width header on the surface color, with the logo and the status chip pushed to opposite
 * ends by SpaceBetween and a 1dp divider line drawn underneath.
 */
@Composable
fun ClientLogoBand(
    shopOpen: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(PddSurface)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            BakeryBrandLogo(height = 72.dp)
            ShopStatusChip(open = shopOpen)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(PddClientBorder)
        )
    }
}

/**
 * Pill-shaped label whose text and color both follow the open flag; the tinted background is the
 * same color at a lower alpha, 0.15 when open and 0.12 when closed.
 */
@Composable
private fun ShopStatusChip(open: Boolean) {
    val text = if (open) "Open now" else "Closed"
    val color = if (open) PddSuccess else PddError
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(color.copy(alpha = if (open) 0.15f else 0.12f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Controlled field: it shows exactly the query passed in, and each edit goes only to
 * onQueryChange, so the text changes only if the caller feeds the new value back; no filtering
 * happens here.
 */
@Composable
fun ClientCatalogSearchBox(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // All indicator colors are transparent to remove the underline, and the same 28dp shape is
    // used for the clip and the field so its background and corners match.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        placeholder = {
            Text("Search patisserie...", color = PddAuthTextMuted)
        },
        leadingIcon = {
            Icon(Icons.Default.Search, contentDescription = null)
        },
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(28.dp)),
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = PddAuthText),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        colors = TextFieldDefaults.colors(
            focusedTextColor = PddAuthText,
            unfocusedTextColor = PddAuthText,
            disabledTextColor = PddAuthTextMuted,
            focusedContainerColor = PddCategoryInactive,
            unfocusedContainerColor = PddCategoryInactive,
            disabledContainerColor = PddCategoryInactive,
            errorContainerColor = PddCategoryInactive,
            cursorColor = PddAuthPrimary,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            errorIndicatorColor = Color.Transparent,
            focusedLeadingIconColor = PddAuthTextMuted,
            unfocusedLeadingIconColor = PddAuthTextMuted,
            focusedPlaceholderColor = PddAuthTextMuted,
            unfocusedPlaceholderColor = PddAuthTextMuted
        ),
        shape = RoundedCornerShape(28.dp)
    )
}

/**
 * Draws an "All" tile followed by one tile per category; tapping a tile reports its id, or null
 * for "All", through onSelect, and the tile whose id equals selectedCategoryId is shown as
 * selected.
 */
@Composable
fun ClientCategoryScroller(
    categories: List<CategoryDto>,
    products: List<ProductDto>,
    selectedCategoryId: Long?,
    onSelect: (Long?) -> Unit,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // These derived states are recomputed only when the scroll value or range changes. When the
    // tiles fit the width, maxValue is 0, so no hint is shown.
    val canScrollLeft by remember { derivedStateOf { scrollState.value > 0 } }
    val canScrollRight by remember {
        derivedStateOf {
            scrollState.maxValue > 0 && scrollState.value < scrollState.maxValue
        }
    }
    val showScrollHints by remember { derivedStateOf { scrollState.maxValue > 0 } }

    // A Box lets the scroll hints sit on top of the row at its two ends. Its height is the tile
    // row's, so the hints' fillMaxHeight never takes a bounded parent's full height.
    Box(modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState)
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The 20dp spacers scroll with the tiles, so the row starts and ends inset but can
            // still scroll edge to edge; spacedBy adds its 14dp after each spacer too, so the
            // first tile sits 34dp from the left.
            Spacer(Modifier.width(20.dp))
            // Selected when no category is chosen; its null image and drawable make it fall back
            // to the initials "AL".
            ClientCategoryTile(
                label = "All",
                selected = selectedCategoryId == null,
                onClick = { onSelect(null) },
                imageUrl = null,
                fallbackDrawable = null
            )
            // Sorted by name on every recomposition into a new list, using case-sensitive String
            // ordering, so "Zest" comes before "apple". Each tile's image lookup scans the
            // products list.
            categories.sortedBy { it.name }.forEach { category ->
                ClientCategoryTile(
                    label = category.name,
                    selected = selectedCategoryId == category.id,
                    onClick = { onSelect(category.id) },
                    imageUrl = resolveCategoryImageUrl(category, products),
                    fallbackDrawable = null
                )
            }
            Spacer(Modifier.width(20.dp))
        }
        // A hint appears only on a side that has hidden content, and it is declared after the Row
        // so it draws on top of the tiles there.
        if (showScrollHints && canScrollLeft) {
            CategoryScrollHint(
                pointingLeft = true,
                onClick = {
                    scope.launch {
                        // Scrolls left by the smaller of maxValue and 260dp in pixels. For
                        // example, at density 2.0, 260dp is 520px, so with maxValue 300 the row
                        // moves by -300 and with maxValue 1000 it moves by -520.
                        scrollState.animateScrollBy(-scrollState.maxValue.toFloat().coerceAtMost(with(density) { 260.dp.toPx() }))
                    }
                },
                modifier = Modifier.align(Alignment.CenterStart)
            )
        }
        if (showScrollHints && canScrollRight) {
            CategoryScrollHint(
                pointingLeft = false,
                onClick = {
                    scope.launch {
                        // Always asks for 260dp in pixels. Near the end the scroll state stops at
                        // maxValue, and the right hint then disappears because canScrollRight
                        // becomes false.
                        scrollState.animateScrollBy(with(density) { 260.dp.toPx() })
                    }
                },
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }
    }
}

/**
 * A 44dp strip that is clickable over its full width and height. It fades toward the tiles so the
 * ones under it look cut off while the arrow stays readable.
 */
@Composable
private fun CategoryScrollHint(
    pointingLeft: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The opaque end of the gradient is at the outer edge of the row, and it fades through 72%
    // alpha to transparent toward the centre.
    val gradient = if (pointingLeft) {
        Brush.horizontalGradient(
            colors = listOf(
                PddSurface,
                PddSurface.copy(alpha = 0.72f),
                Color.Transparent
            )
        )
    } else {
        Brush.horizontalGradient(
            colors = listOf(
                Color.Transparent,
                PddSurface.copy(alpha = 0.72f),
                PddSurface
            )
        )
    }
    Box(
        modifier = modifier
            .width(44.dp)
            .fillMaxHeight()
            .background(gradient)
            .clickable(onClick = onClick),
        contentAlignment = if (pointingLeft) Alignment.CenterStart else Alignment.CenterEnd
    ) {
        // The AutoMirrored arrows flip under a right-to-left layout direction, and so do the
        // CenterStart and CenterEnd alignments used above.
        Icon(
            imageVector = if (pointingLeft) {
                Icons.AutoMirrored.Filled.KeyboardArrowLeft
            } else {
                Icons.AutoMirrored.Filled.KeyboardArrowRight
            },
            contentDescription = if (pointingLeft) "Scroll categories left" else "Scroll categories right",
            modifier = Modifier
                .padding(horizontal = 4.dp)
                .size(32.dp),
            tint = PddAuthPrimary
        )
    }
}

/** Uses the category's own image, else the first matching product image. */
private fun resolveCategoryImageUrl(category: CategoryDto, products: List<ProductDto>): String? {
    // A blank or null category URL falls through to the product search. Products match when their
    // category string equals the category name, ignoring case, so "Cakes" matches a product whose
    // category is "cakes"; ids are not compared. Returns null if no product matches or all matches
    // lack an image, and the tile then shows initials.
    if (!category.imageUrl.isNullOrBlank()) return category.imageUrl
    return products.firstOrNull {
        it.category.equals(category.name, ignoreCase = true) && !it.imageUrl.isNullOrBlank()
    }?.imageUrl
}

/**
 * The clip comes before the border, background and clickable, so the ripple and fill keep the 16dp
 * corners. Because clickable comes before the padding, the whole tile, padding included, responds
 * to taps.
 */
@Composable
private fun ClientCategoryTile(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    imageUrl: String?,
    fallbackDrawable: Int?
) {
    val tileShape = RoundedCornerShape(16.dp)
    val imageShape = RoundedCornerShape(12.dp)

    // A selected tile gets a 2dp primary-colored border and an unselected one a 1dp neutral
    // border; the width stays the same, so selection does not shift the layout.
    Column(
        modifier = Modifier
            .width(CategoryTileWidth)
            .clip(tileShape)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) PddAuthPrimary else PddBorder,
                shape = tileShape
            )
            .background(PddSurface)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(CategoryImageHeight)
                .clip(imageShape)
                .border(1.dp, PddBorder, imageShape)
                .background(PddCategoryInactive),
            contentAlignment = Alignment.Center
        ) {
            // The first matching case wins: a non-blank URL, then a drawable resource, then the
            // first two letters of the label in upper case, e.g. "Bread" gives "BR" and a
            // one-letter label gives that letter. While Coil loads the URL, the Box's inactive
            // background shows through.
            when {
                !imageUrl.isNullOrBlank() -> {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = label,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                fallbackDrawable != null -> {
                    Image(
                        painter = painterResource(fallbackDrawable),
                        contentDescription = label,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                else -> {
                    Text(
                        text = label.take(2).uppercase(),
                        style = MaterialTheme.typography.titleSmall,
                        color = PddAuthPrimary,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // Limited to one line so every tile keeps the same height in the Top-aligned row; longer
        // names are cut at the tile width.
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) PddAuthPrimary else PddText,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}

/**
 * Compact bar whose info row takes all the free width through weight(1f), so the View button stays
 * at the right edge. Both are disabled when itemCount is zero or below.
 */
@Composable
fun ClientCartSummaryBar(
    itemCount: Int,
    total: String,
    onViewCart: () -> Unit,
    modifier: Modifier = Modifier
) {
    val hasItems = itemCount > 0
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(PddAuthBackground)
            .border(1.dp, PddClientBorder)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        ClientCartInfoRow(
            itemCount = itemCount,
            total = total,
            enabled = hasItems,
            modifier = Modifier.weight(1f)
        )
        AuthCompactPrimaryButton(
            text = "View",
            onClick = onViewCart,
            enabled = hasItems
        )
    }
}

/**
 * Checkout footer for the cart screen: the info row dims only for an empty cart, while ordering
 * also needs the shop to be open.
 */
@Composable
fun ClientCartCheckoutFooter(
    itemCount: Int,
    total: String,
    shopOpen: Boolean,
    onPlaceOrder: () -> Unit,
    modifier: Modifier = Modifier
) {
    // For example, shopOpen false with 3 items disables the button and shows the closed notice;
    // shopOpen true with 0 items disables it with no notice.
    val canOrder = shopOpen && itemCount > 0
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(PddAuthBackground)
            .border(1.dp, PddClientBorder)
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        ClientCartInfoRow(
            itemCount = itemCount,
            total = total,
            enabled = itemCount > 0
        )
        AuthPrimaryButton(
            text = "Place order",
            onClick = onPlaceOrder,
            enabled = canOrder,
            modifier = Modifier.padding(top = 14.dp)
        )
        // The notice only explains a closed shop when there is something to order, so an empty
        // cart shows a disabled button with no message.
        if (!shopOpen && itemCount > 0) {
            Text(
                text = "Shop is closed — ordering unavailable",
                style = MaterialTheme.typography.bodySmall,
                color = PddAuthTextMuted,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .align(Alignment.CenterHorizontally)
            )
        }
    }
}

/**
 * Cart icon, count label and total in one row; enabled only switches between active and muted
 * colors and adds no interaction. The total string is shown as passed, with no formatting here.
 */
@Composable
private fun ClientCartInfoRow(
    itemCount: Int,
    total: String,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Only exactly 1 takes the singular: 0 gives "0 items", 1 gives "1 item", 4 gives "4 items",
    // and a negative count such as -2 falls to else and gives "-2 items".
    val itemsLabel = when (itemCount) {
        0 -> "0 items"
        1 -> "1 item"
        else -> "$itemCount items"
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = Icons.Default.ShoppingCart,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = if (enabled) PddAuthPrimary else PddAuthTextMuted
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = itemsLabel,
            style = MaterialTheme.typography.bodyLarge,
            color = if (enabled) PddAuthText else PddAuthTextMuted,
            fontWeight = FontWeight.Medium
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = total,
            style = MaterialTheme.typography.titleLarge,
            color = if (enabled) PddAuthPrimary else PddAuthTextMuted,
            fontWeight = FontWeight.Bold
        )
    }
}
