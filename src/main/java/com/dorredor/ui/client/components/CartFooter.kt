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
import com.dorredor.ui.theme.pddBorder
import com.dorredor.ui.theme.pddOnPrimary
import com.dorredor.ui.theme.pddPrimary
import com.dorredor.ui.theme.pddPrimaryDisabled
import com.dorredor.ui.theme.pddSurface
import com.dorredor.ui.theme.pddTextSecondary

@Composable
fun CartFooter(
    totalItems: Int,
    totalPrice: String,
    shopOpen: Boolean,
    onCheckoutClick: () -> Unit
) {
    // Only exactly zero hides the footer. Negative counts still render.
    if (totalItems == 0) return
    val checkoutEnabled = shopOpen

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(pddSurface)
            .border(1.dp, pddBorder)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        if (!shopOpen) {
            Text(
                "Shop is closed — checkout unavailable",
                color = pddTextSecondary,
                fontSize = 12.sp,
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .align(Alignment.CenterHorizontally)
            )
        }
        // Modifier order matters: clip comes before background so the fill gets rounded corners,
        // and padding comes last so the whole padded row is the tap target. When closed, the row
        // has no click handler and is only dimmed to 0.85 alpha.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (checkoutEnabled) pddPrimary else pddPrimaryDisabled)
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
                tint = pddOnPrimary
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Weight fills the leftover width, pushing the Checkout/Closed label to the far end.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // Only a count of 1 uses the singular word.
                Text(
                    "$totalItems ${if (totalItems == 1) "item" else "items"}",
                    color = pddOnPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                // The first $ is a literal sign and the second starts interpolation, so a
                // totalPrice of "4.50" shows as "$4.50". The passed string should not already
                // contain a currency sign.
                Text(
                    "$$totalPrice",
                    color = pddOnPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Text(
                if (checkoutEnabled) "Checkout" else "Closed",
                color = pddOnPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
