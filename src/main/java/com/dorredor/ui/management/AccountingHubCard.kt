package com.dorredor.ui.management

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each card opens one accounting destination.
 */
data class AccountingHubCard(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val destination: AccountingDestination,
)
