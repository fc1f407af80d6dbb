/*
 * A styling wrapper over Material 3's FilterChip, used as the kind and status pickers in the
 * lookup settings. Every argument is passed straight through, and only the container and label
 * colours for the selected and unselected states are fixed. Disabled colours stay at Material's
 * defaults.
 */
package com.dorredor.ui.management

import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddOnPrimary
import com.dorredor.ui.theme.PddSurface
import com.dorredor.ui.theme.PddText

/**
 * Material 3 FilterChip in the app's colours: the selected chip is filled with the primary colour.
 */
@Composable
fun ManagementFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        modifier = modifier,
        enabled = enabled,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = PddSurface,
            labelColor = PddText,
            selectedContainerColor = PddAuthPrimary,
            selectedLabelColor = PddOnPrimary
        )
    )
}
