/*
 * Draws admin list rows in Compose: an 88dp framed icon tile, a text column that takes the
 * remaining width, and an optional trailing slot. AdminNavListRow builds on AdminIconListRow by
 * making the whole row clickable and putting a right arrow in the trailing slot. Neither function
 * holds state, so each row is drawn only from its parameters.
 */
package com.dorredor.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorredor.ui.theme.PddAuthFieldBorder
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddAuthText
import com.dorredor.ui.theme.PddAuthTextMuted
import com.dorredor.ui.theme.PddClientBorder

/**
 * Строка списка: иконка 36dp в скруглённом квадрате 88dp с рамкой, заголовок,
 * необязательные подзаголовок и детали, справа необязательный элемент.
 */
@Composable
fun AdminIconListRow(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    iconTint: Color = PddAuthPrimary,
    subtitle: String? = null,
    detail: String? = null,
    detailColor: Color = PddAuthPrimary,
    trailing: @Composable (() -> Unit)? = null
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clip comes before background so the fill gets rounded corners. The border uses the same
        // 16dp shape so its outline follows those corners.
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(PddAuthFieldBorder)
                .border(1.dp, PddClientBorder, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the icon as decorative, so screen readers rely on
            // the title text alone.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = iconTint
            )
        }
        // weight(1f) gives the column all the width left after the tile and the trailing element.
        // Long text is then cut with an ellipsis instead of pushing the trailing element out of
        // the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = PddAuthText,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleSmall
            )
            // A null or blank subtitle skips the Text completely, so its 4dp top gap disappears
            // too; for example, a subtitle of " " draws nothing.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(top = 4.dp),
                    color = PddAuthTextMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The detail follows the same blank check and is kept to one line, so a long value is
            // cut with an ellipsis.
            if (!detail.isNullOrBlank()) {
                Text(
                    text = detail,
                    modifier = Modifier.padding(top = 6.dp),
                    color = detailColor,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
        // The trailing content is placed after the weighted column at its own measured width, and
        // a null slot adds nothing.
        trailing?.invoke()
    }
}

@Composable
fun AdminNavListRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    iconTint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // clickable is applied to the caller's modifier before AdminIconListRow adds fillMaxWidth and
    // the 12dp vertical padding, so the click area covers the full padded row. A blank subtitle is
    // still hidden, even though this parameter is non-null.
    AdminIconListRow(
        icon = icon,
        title = title,
        modifier = modifier.clickable(onClick = onClick),
        iconTint = iconTint,
        subtitle = subtitle,
        trailing = {
            Icon(
                imageVector = Icons.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = PddAuthTextMuted
            )
        }
    )
}
