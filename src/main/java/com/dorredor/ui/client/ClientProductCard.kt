/*
 * Renders one product as a card in the client catalogue, showing its image or a category
 * placeholder, its name, details, unit price and running line total, with a quantity stepper
 * beneath. The card holds no quantity state of its own: the caller passes the current quantity and
 * receives increment and decrement events, then recomposes the card with the new value.
 * Availability, price and the shop-open flag together decide which stepper buttons are enabled.
 * Border and background colours animate between the in-cart and empty states, and the private
 * StepperButton draws each round stepper control.
 */
package com.dorredor.ui.client

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorredor.data.remote.ProductDto
import com.dorredor.ui.components.CategoryThumb
import com.dorredor.ui.theme.PddAccent
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddBorder
import com.dorredor.ui.theme.PddCategoryInactive
import com.dorredor.ui.theme.PddMuted
import com.dorredor.ui.theme.PddPrimary
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddSuccessMuted
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary
import java.math.BigDecimal

/**
 * Card, image and stepper shapes are shared top-level values, so every card on screen reuses the
 * same instances instead of allocating new ones on each recomposition.
 */
private val CardShape = RoundedCornerShape(20.dp)
private val ImageShape = RoundedCornerShape(16.dp)
/**
 * The Int argument is a percentage, so 50 rounds each corner by half the height and gives the
 * stepper a pill outline at any size.
 */
private val StepperShape = RoundedCornerShape(50)

/**
 * The quantity comes from the caller and this card never changes it, so onIncrement and
 * onDecrement only report taps and have no effect until the caller passes a new quantity.
 */
@Composable
fun ClientProductCard(
    product: ProductDto,
    quantity: Int,
    shopOpen: Boolean,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The increase button depends on this, so a quantity already held for a sold-out or unpriced
    // product cannot be raised from this card; it can still be lowered.
    val canAdd = product.available && product.price != null
    val unitPrice = product.price
    // Stays null when the product has no price; otherwise BigDecimal keeps the price's scale, so a
    // price of 4.50 times quantity 3 gives 13.50 and a quantity of 0 gives 0.00.
    val lineTotal = unitPrice?.multiply(BigDecimal.valueOf(quantity.toLong()))
    val inCart = quantity > 0

    val borderColor by animateColorAsState(
        targetValue = when {
            // This branch comes first, so a sold-out product keeps the plain border even when some
            // of it is in the cart, and only an available product gets the green highlight.
            !product.available -> PddBorder
            inCart -> PddSuccess.copy(alpha = 0.55f)
            else -> PddBorder
        },
        animationSpec = tween(250),
        label = "cardBorder",
    )
    // Unlike the border, the tinted background follows only inCart, so a sold-out item still in
    // the cart keeps the tint under the dimming alpha.
    val containerColor by animateColorAsState(
        targetValue = if (inCart) PddSuccessMuted.copy(alpha = 0.35f) else PddSurface,
        animationSpec = tween(250),
        label = "cardBg",
    )

    // The modifier order matters: the shadow is drawn with clip = false before the clip so it can
    // fall outside the rounded outline. The border comes after the clip so it follows the same
    // corners. The alpha dims the whole card, stepper included, when the product is sold out.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (product.available) 1f else 0.62f)
            .shadow(3.dp, CardShape, clip = false)
            .clip(CardShape)
            .border(1.dp, borderColor, CardShape),
        shape = CardShape,
        color = containerColor,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth()) {
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(ImageShape)
                        .background(PddCategoryInactive),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A null, empty or whitespace-only URL is never passed to the image loader,
                    // and a category thumbnail is shown in its place.
                    if (!product.imageUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = product.imageUrl,
                            contentDescription = product.description,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        CategoryThumb(category = product.category)
                    }
                    // Declared after the image, so within the Box it draws on top and covers the
                    // picture with a translucent veil and the label.
                    if (!product.available) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(PddBackground.copy(alpha = 0.78f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "Sold out",
                                color = PddText,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }

                Spacer(Modifier.width(14.dp))

                // Weight gives this column whatever width is left after the 96 dp image and the 14
                // dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weight lets the name shrink and wrap to two lines before ellipsizing, so
                        // the quantity badge beside it always keeps its room.
                        Text(
                            text = product.description,
                            modifier = Modifier.weight(1f),
                            color = PddText,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        // The badge appears only for a positive quantity and repeats the stepper's
                        // number next to the title.
                        if (inCart) {
                            Text(
                                text = "×$quantity",
                                modifier = Modifier
                                    .padding(start = 8.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(PddSuccess.copy(alpha = 0.18f))
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                color = PddSuccess,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    Text(
                        text = "${product.category} · ${product.size} · ${product.flavour}",
                        modifier = Modifier.padding(top = 4.dp),
                        color = PddTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    Spacer(Modifier.height(10.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (unitPrice != null) {
                            Row(verticalAlignment = Alignment.Bottom) {
                                // The first dollar sign is literal and the second starts the
                                // template, so a price of 4.50 renders as "$4.50", using
                                // BigDecimal's own string form.
                                Text(
                                    text = "$$unitPrice",
                                    color = PddAccent,
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold,
                                )
                                // lineTotal is non-null whenever unitPrice is, so in practice only
                                // the quantity gates this; a price of 2.25 with quantity 2 shows "
                                // ($4.50)".
                                if (quantity > 0 && lineTotal != null) {
                                    Text(
                                        text = " ($$lineTotal)",
                                        modifier = Modifier.padding(start = 2.dp, bottom = 2.dp),
                                        color = PddTextSecondary,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.Medium,
                                        fontSize = 14.sp,
                                    )
                                }
                            }
                        } else {
                            // An unpriced product shows this text instead of an amount, and canAdd
                            // is false for it, so its increase button stays disabled.
                            Text(
                                text = "Price unavailable",
                                color = PddMuted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }

                        Row(
                            modifier = Modifier
                                .clip(StepperShape)
                                .background(PddCategoryInactive)
                                .padding(horizontal = 4.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Decrease is enabled for any positive quantity, whether the shop is
                            // open or closed and whether the product is available or sold out, so
                            // items already in the cart can always be removed.
                            StepperButton(
                                icon = Icons.Default.Remove,
                                contentDescription = "Decrease quantity",
                                enabled = quantity > 0,
                                onClick = onDecrement,
                            )
                            Text(
                                text = "$quantity",
                                modifier = Modifier.padding(horizontal = 12.dp),
                                color = if (inCart) PddSuccess else PddText,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                            )
                            // Increase needs three conditions at once: the product is available,
                            // it has a price and the shop is open. If any one fails, the button is
                            // disabled.
                            StepperButton(
                                icon = Icons.Default.Add,
                                contentDescription = "Increase quantity",
                                enabled = canAdd && shopOpen,
                                onClick = onIncrement,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Disabled buttons stay on screen at full size and differ only in a faded background and a muted
 * icon tint, so the stepper layout keeps the same width in every state.
 */
@Composable
private fun StepperButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(if (enabled) PddSurface else PddSurface.copy(alpha = 0.5f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The content description lets accessibility services read the button's action, since the
        // icon has no visible text.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(18.dp),
            tint = if (enabled) PddPrimary else PddMuted,
        )
    }
}
