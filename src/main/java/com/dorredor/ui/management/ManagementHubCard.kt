package com.dorredor.ui.management

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each card opens one destination.
 */
internal data class ManagementHubCard(
    val title: String,
    val icon: ImageVector,
    val destination: ManagementDestination,
)
