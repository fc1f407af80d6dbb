/*
 * Renders one admin list row for a product: a thumbnail, a text column with the title, size and
 * flavour, and a tappable price, followed by an availability switch. The row keeps no state of its
 * own and reads everything from the ProductDto. A price tap goes to onEditPrice and a switch
 * toggle goes to onAvailableChange. The switch and price only change on screen after the caller
 * passes an updated product. productTitle builds the bold heading from the description and
 * category.
 */
package com.dorredor.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dorredor.data.remote.ProductDto
import com.dorredor.ui.components.CategoryThumb
import com.dorredor.ui.theme.PddAuthBackground
import com.dorredor.ui.theme.PddAuthFieldBorder
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess

/**
 * onAvailableChange receives the requested new value, so turning on the switch of an unavailable
 * product passes true.
 */
@Composable
fun AdminProductRow(
    product: ProductDto,
    onEditPrice: () -> Unit,
    onAvailableChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background so the fill follows the 16dp corners, and the border uses
        // the same shape so its outline matches.
        Box(
            Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(PddAuthFieldBorder)
                .border(1.dp, PddClientBorder, RoundedCornerShape(16.dp)),
        ) {
            // A null, empty or whitespace-only imageUrl shows the category thumbnail instead of
            // starting an image load.
            if (product.imageUrl.isNullOrBlank()) {
                CategoryThumb(category = product.category)
            } else {
                AsyncImage(
                    model = product.imageUrl,
                    contentDescription = product.description,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Declared after the image inside the same Box, so this translucent layer and its
            // label are drawn over the picture.
            if (!product.available) {
                Box(
                    Modifier.fillMaxSize()
                        .background(PddAuthText.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Off",
                        color = PddAuthBackground,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // weight(1f) gives this column only the width left after the 88dp thumbnail and the
        // switch, so long text ellipsizes instead of pushing the switch out.
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 14.dp),
        ) {
            Text(
                productTitle(product),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = PddAuthText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The two values are joined with one space and no blank check, so an empty size or
            // flavour leaves a stray space.
            Text(
                "${product.size} ${product.flavour}",
                style = MaterialTheme.typography.bodySmall,
                color = PddAuthTextMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
            // Clipping before clickable keeps the press ripple inside the 8dp corners, and the
            // later padding sits inside the tappable area.
            Row(
                Modifier
                    .padding(top = 6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onEditPrice)
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In "$$it" the first dollar sign is literal, so a price prints with a leading
                // dollar sign, while a null price shows "Set price" in the error colour.
                Text(
                    text = product.price?.let { "$$it" } ?: "Set price",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (product.price != null) PddAuthPrimary else PddError,
                )
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "Edit price",
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(16.dp),
                    tint = PddAuthTextMuted,
                )
            }
        }
        // checked reads product.available directly, so the thumb only moves once the caller
        // supplies an updated product.
        Switch(
            checked = product.available,
            onCheckedChange = onAvailableChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = PddAuthBackground,
                checkedTrackColor = PddSuccess,
                uncheckedThumbColor = PddAuthBackground,
                uncheckedTrackColor = PddAuthTextMuted.copy(alpha = 0.35f),
            ),
        )
    }
}

// Joins description and category, falling back to whichever one is not blank.
private fun productTitle(product: ProductDto): String {
    // Both fields are trimmed first, so a whitespace-only value counts as blank. For example, "
    // Lemon " and "Cake" give "Lemon Cake", and two blank fields give an empty title.
    val description = product.description.trim()
    val category = product.category.trim()
    return when {
        description.isBlank() -> category
        category.isBlank() -> description
        else -> "$description $category"
    }
}
