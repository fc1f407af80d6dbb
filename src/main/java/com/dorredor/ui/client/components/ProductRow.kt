/*
 * Renders one product as a list row with a placeholder image, its description, size and flavour,
 * and either its price or an out-of-stock label. Quantity is hoisted: the caller owns `quantity`
 * and gets each new value through `onQuantityChange`, which must feed it back for the display to
 * update. The stepper and row total appear only for available products, and the whole row is
 * dimmed otherwise.
 */
package com.dorredor.ui.client.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorredor.data.remote.ProductDto
import com.dorredor.ui.theme.PddAccent
import com.dorredor.ui.theme.PddBorder
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddSuccess
import com.dorredor.ui.theme.PddSurfaceElevated
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary
import java.math.BigDecimal

@Composable
fun ProductRow(
    product: ProductDto,
    quantity: Int,
    onQuantityChange: (Int) -> Unit
) {
    val isAvailable = product.available
    // A null price falls back to 0.0 and is shown through Double's toString, so a price of 2
    // appears as "$2.0".
    val price = product.price?.toDouble() ?: 0.0
    // Exact decimal product, e.g. 3 × 1.1 = 3.3, shown as "Total: $3.3" (a Double product would
    // show 3.3000000000000003).
    val rowTotal = (product.price ?: BigDecimal.ZERO).multiply(BigDecimal.valueOf(quantity.toLong()))

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isAvailable) 1f else 0.5f)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(PddSurfaceElevated),
            contentAlignment = Alignment.Center
        ) {
            // Null content description marks the placeholder icon as decorative for accessibility
            // services.
            Icon(Icons.Default.Image, null, tint = PddTextSecondary)
        }

        Spacer(modifier = Modifier.width(16.dp))

        // Weight 1f gives the text column all width left after the image and spacer, which pushes
        // the stepper to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(product.description, color = PddText, fontWeight = FontWeight.Bold)
            Text("${product.size} \u2022 ${product.flavour}", color = PddTextSecondary, fontSize = 12.sp)
            if (!isAvailable) {
                Text("Out of Stock", color = PddError, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            } else {
                // In "$$price" the first dollar is literal and the second starts the template, so
                // 4.5 renders as "$4.5".
                Text("$$price", color = PddAccent, fontWeight = FontWeight.SemiBold)
            }
        }

        // No stepper is drawn for unavailable products, so this row cannot change their quantity,
        // though a nonzero quantity passed in stays as it is.
        if (isAvailable) {
            Column(horizontalAlignment = Alignment.End) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(PddBorder)
                            .clickable { if(quantity > 0) onQuantityChange(quantity - 1) },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Remove, "-", modifier = Modifier.size(16.dp), tint = PddText)
                    }

                    Text(
                        text = quantity.toString(),
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = PddText,
                        fontWeight = FontWeight.Bold
                    )

                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(PddBorder)
                            .clickable { onQuantityChange(quantity + 1) },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Add, "+", modifier = Modifier.size(16.dp), tint = PddText)
                    }
                }
                // The total line is shown only once at least one unit is chosen; at 0 the column
                // holds just the stepper.
                if (quantity > 0) {
                    Text("Total: $$rowTotal", color = PddSuccess, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}
