package com.dorredor.ui.management

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable

private val accountingCards = listOf(
    AccountingHubCard("Sales", "Today's sales and manual sales", Icons.Default.PointOfSale, AccountingDestination.Sales),
    AccountingHubCard("Expenses", "Money paid out, by type", Icons.Default.Receipt, AccountingDestination.Expenses),
    AccountingHubCard("Adjustments", "Corrections to the books", Icons.Default.Tune, AccountingDestination.Adjustments),
    AccountingHubCard("Reports", "Figures by month, quarter or year", Icons.Default.Assessment, AccountingDestination.Reports),
)

/** The accounting home: a card per accounting destination. */
@Composable
fun AccountingHubScreen(onOpen: (AccountingDestination) -> Unit) {
    OfficeScreenColumn(title = "Accounting", subtitle = "Sales, expenses, adjustments and reports") {
        accountingCards.forEach { card -> HubRow(card.title, card.subtitle, card.icon) { onOpen(card.destination) } }
    }
}
