/*
 * Draws a fixed-width Compose side drawer with the brand logo and username at the top, then an
 * account entry, a role switcher and a logout entry pinned to the bottom. The caller owns all
 * state. It passes in the username, the roles and the current role, and it gets taps back through
 * the three callbacks, so the drawer keeps nothing between recompositions. Each role row gets its
 * label from staffLabel and its icon from a when over Role.
 */
package com.dorredor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorredor.data.model.Role
import com.dorredor.ui.admin.staffLabel
import com.dorredor.ui.theme.PddAppBar
import com.dorredor.ui.theme.PddAppBarMuted
import com.dorredor.ui.theme.PddDrawerSelected
import com.dorredor.ui.theme.PddError
import com.dorredor.ui.theme.PddIconButtonBg
import com.dorredor.ui.theme.PddOnAppBar
import com.dorredor.ui.theme.PddPrimary

import java.util.Locale

/**
 * Fixed drawer width; together with fillMaxHeight below, the drawer takes a constant width and the
 * full height it is given.
 */
private val DrawerWidth = 300.dp
private val ProfileAvatarBorder = 3.dp

@Composable
fun BakeryRoleDrawer(
    username: String,
    availableRoles: List<Role>,
    currentRole: Role,
    onRoleSelected: (Role) -> Unit,
    onNavigateToAccount: () -> Unit,
    onLogout: () -> Unit
) {
    // The 16.dp padding applies inside the background, so every child row sits inset from the
    // drawer edges.
    Column(
        Modifier
            .width(DrawerWidth)
            .fillMaxHeight()
            .background(PddAppBar)
            .padding(16.dp)
    ) {
        Spacer(Modifier.height(24.dp))

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            BakeryBrandLogo(
                ring           = 70.dp,
                ringBorderWidth = ProfileAvatarBorder
            )
            Spacer(Modifier.height(12.dp))
            // Uppercasing uses the device's default locale, so the casing of letters such as i can
            // differ between locales.
            Text(
                text = username.uppercase(Locale.getDefault()),
                color = PddOnAppBar,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(32.dp))

        // The clip comes before clickable, so the ripple follows the rounded 8.dp corners, and the
        // padding after clickable enlarges the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable { onNavigateToAccount() }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.AccountCircle, contentDescription = "My Account", tint = PddOnAppBar)
            Spacer(Modifier.width(16.dp))
            Text("My Account", color = PddOnAppBar, fontWeight = FontWeight.SemiBold)
        }
        
        Spacer(Modifier.height(16.dp))
        HorizontalDivider(color = PddIconButtonBg)
        Spacer(Modifier.height(16.dp))

        // Role Selection Area
        if (availableRoles.size > 1) {
            Text("SWITCH ROLE", color = PddAppBarMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            
            for (role in availableRoles) {
                // Roles are matched by equality. If currentRole is not in availableRoles, no row
                // is highlighted and every row stays clickable.
                val isSelected = role == currentRole
                // The selected row ignores taps, so tapping the current role never calls
                // onRoleSelected. Only a change of role reaches the caller.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isSelected) PddDrawerSelected else Color.Transparent)
                        .clickable { if (!isSelected) onRoleSelected(role) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon has a null content description because the role name text next to
                    // it already describes the row.
                    Icon(
                        imageVector = getRoleIcon(role),
                        contentDescription = null,
                        tint = if (isSelected) PddPrimary else PddAppBarMuted
                    )
                    Spacer(Modifier.width(16.dp))
                    Text(
                        text = getRoleName(role),
                        color = if (isSelected) PddOnAppBar else PddAppBarMuted,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }

        // This weighted spacer takes up the leftover height of the full-height column, which
        // pushes the divider and logout row to the bottom.
        Spacer(Modifier.weight(1f))
        
        HorizontalDivider(color = PddIconButtonBg)
        Spacer(Modifier.height(16.dp))
        
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable { onLogout() }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and the label share the same 0.9 alpha error colour, so the logout row
            // reads as one destructive action.
            Icon(Icons.Filled.ExitToApp, contentDescription = "Logout", tint = PddError.copy(alpha = 0.9f))
            Spacer(Modifier.width(16.dp))
            Text("Logout", color = PddError.copy(alpha = 0.9f), fontWeight = FontWeight.Bold)
        }
        
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Role labels come from staffLabel, so the drawer shows the same wording as other screens that
 * call it.
 */
private fun getRoleName(role: Role): String = role.staffLabel()

/**
 * This when has no else branch, so it compiles only while these five cases cover every Role. A new
 * Role value needs an icon here.
 */
private fun getRoleIcon(role: Role): ImageVector = when (role) {
    Role.CLIENT     -> Icons.Filled.ShoppingBag
    Role.ADMIN      -> Icons.Filled.AdminPanelSettings
    Role.MANAGEMENT -> Icons.Filled.Store
    Role.KITCHEN    -> Icons.Filled.Restaurant
    Role.BIKER      -> Icons.Filled.LocalShipping
}
