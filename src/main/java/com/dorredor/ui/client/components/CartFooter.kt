/*
 * Draws a bottom cart bar with the item count, the total price and a checkout label, and draws
 * nothing when the cart is empty. The shopOpen flag controls three things: a notice line above the
 * bar, the bar's colour, and whether the bar responds to taps. When the shop is closed, the bar
 * uses the disabled colour, has no click handler and is slightly dimmed. The caller passes the
 * price already formatted, and a dollar sign is added in front of it.
 */
package com.dorredor.ui.client.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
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
import com.dorredor.ui.theme.PddBorder
import com.dorredor.ui.theme.PddOnPrimary
import com.dorredor.ui.theme.PddPrimary
import com.dorredor.ui.theme.PddPrimaryDisabled
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddTextSecondary

@Composable
fun CartFooter(
    totalItems: Int,
    totalPrice: String,
    shopOpen: Boolean,
    onCheckoutClick: () -> Unit
) {
    // Returning early here emits no UI, so an empty cart leaves the footer with no height. Only
    // exactly zero is caught; a negative count still draws the bar.
    if (totalItems == 0) return
    // This one flag decides the background colour, the click handler and the trailing label
    // together, so those three always agree.
    val checkoutEnabled = shopOpen

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PddSurface)
            .border(1.dp, PddBorder)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        if (!shopOpen) {
            Text(
                "Shop is closed — checkout unavailable",
                color = PddTextSecondary,
                fontSize = 12.sp,
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .align(Alignment.CenterHorizontally)
            )
        }
        // The order of modifiers matters. Clip comes before background, so the fill follows the
        // 12dp rounded corners. Clickable comes before padding, so the padded area can be tapped
        // as well.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (checkoutEnabled) PddPrimary else PddPrimaryDisabled)
                .then(
                    if (checkoutEnabled) Modifier.clickable(onClick = onCheckoutClick) else Modifier.alpha(0.85f)
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.ShoppingCart,
                contentDescription = "View cart",
                modifier = Modifier.size(28.dp),
                tint = PddOnPrimary
            )
            Spacer(modifier = Modifier.width(12.dp))
            // With weight(1f), this column takes the leftover width, which pushes the Checkout or
            // Closed label to the right edge.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // A count of 1 gives "1 item" and a count of 3 gives "3 items"; zero never reaches
                // this line because of the early return.
                Text(
                    "$totalItems ${if (totalItems == 1) "item" else "items"}",
                    color = PddOnPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                // The first dollar sign is printed as text because it is followed by another
                // dollar sign, and the second one inserts the value. For example, "12.50" is shown
                // as "$12.50".
                Text(
                    "$$totalPrice",
                    color = PddOnPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                if (checkoutEnabled) "Checkout" else "Closed",
                color = PddOnPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
