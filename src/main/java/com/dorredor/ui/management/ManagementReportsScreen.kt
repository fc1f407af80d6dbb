/*
 * Renders the accounting report screen by collecting AccountingReportsViewModel state with
 * lifecycle awareness. Chips pick the period type, and steppers move the year and the month or
 * quarter. Every choice goes back through the view model's setters. Any report in state is drawn
 * as one finance summary card, followed by breakdown cards from ReportLines, which skips empty
 * lists.
 */
package com.dorredor.ui.management

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorredor.ui.components.ErrorText
import com.dorredor.ui.theme.PddAuthPrimary
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary
import java.time.Month

/**
 * The accounting report of one month, quarter or year, picked with the period chips and steppers.
 */
@Composable
fun ManagementReportsScreen(viewModel: AccountingReportsViewModel = viewModel()) {
    OfficeScreenColumn(title = "Reports", subtitle = "Analytics and exports") {
        val state by viewModel.state.collectAsStateWithLifecycle()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip sends its uppercase key to setPeriodType, and state.period is compared to
            // that same key, so the MONTH and QUARTER checks below depend on these exact strings.
            listOf("MONTH" to "Month", "QUARTER" to "Quarter", "YEAR" to "Year").forEach { (value, label) ->
                ManagementFilterChip(selected = state.period == value, onClick = { viewModel.setPeriodType(value) }, label = { Text(label) })
            }
        }
        // The year moves by one either way and never wraps.
        Stepper("${state.year}", { viewModel.setYear(state.year - 1) }, { viewModel.setYear(state.year + 1) })
        if (state.period == "MONTH") {
            // Month.of needs state.month in 1..12 and shows the uppercase enum name. The back step
            // (m+10)%12+1 turns 1 into 12 and 3 into 2, and the forward step m%12+1 turns 12 into
            // 1.
            Stepper(Month.of(state.month).name, { viewModel.setMonth((state.month + 10) % 12 + 1) }, { viewModel.setMonth(state.month % 12 + 1) })
        }
        if (state.period == "QUARTER") {
            // Quarters wrap the same way: back from 1 gives (1+2)%4+1 = 4, and forward from 4
            // gives 4%4+1 = 1.
            Stepper("Q${state.quarter}", { viewModel.setQuarter((state.quarter + 2) % 4 + 1) }, { viewModel.setQuarter(state.quarter % 4 + 1) })
        }
        ErrorText(state.error)
        // The spinner does not hide the report, so a report still held in state is drawn alongside
        // it while loading.
        if (state.isLoading) CircularProgressIndicator(color = PddAuthPrimary)
        state.report?.let { report ->
            val finance = report.finance
            val deliveries = report.deliveryStats
            OfficeBorderedCard {
                Text("${report.fromDate} – ${report.toDate}", color = PddText, fontWeight = FontWeight.SemiBold)
                Text("Sales: ${finance.totalSales.toPlainString()}", color = PddText)
                Text("Expenses: ${finance.totalExpenses.toPlainString()}", color = PddText)
                // The minus sign is part of the text, so negativeAdjustments is printed as its own
                // value after it.
                Text("Adjustments: +${finance.positiveAdjustments.toPlainString()} / -${finance.negativeAdjustments.toPlainString()}", color = PddText)
                Text("Revenue: ${finance.totalRevenue.toPlainString()}", color = PddText, fontWeight = FontWeight.Bold)
                finance.topProductType?.let { Text("Top product type: $it (${finance.topProductTypeRevenue.toPlainString()})", color = PddTextSecondary) }
                Text(
                    "Deliveries: ${deliveries.successfulCount} done · ${deliveries.failedCount} failed (${deliveries.failureRatePercent}%)",
                    color = PddTextSecondary,
                )
            }
            // Each breakdown entry becomes one text line, and a list with no entries produces no
            // card at all.
            ReportLines("Produced by type", report.ordersProducedByType.map { "${it.label}: ${it.count} · ${it.amount.toPlainString()}" })
            ReportLines("Declined by type", report.declinedOrdersByType.map { "${it.label}: ${it.count} · ${it.amount.toPlainString()}" })
            ReportLines("Cancellations by reason", report.cancellationsByReason.map { "${it.reason}: ${it.count}" })
            ReportLines("Deliveries by vehicle", report.vehicleStats.map { "${it.vehicleLabel}: ${it.deliveryCount}" })
        }
    }
}

/** A value between a back and a forward button. */
@Composable
private fun Stepper(label: String, onPrevious: () -> Unit, onNext: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onPrevious) { Text("‹") }
        Text(label, color = PddText, fontWeight = FontWeight.SemiBold)
        TextButton(onClick = onNext) { Text("›") }
    }
}

/** A titled card of report lines; nothing when there are none. */
@Composable
private fun ReportLines(title: String, lines: List<String>) {
    if (lines.isEmpty()) return
    OfficeBorderedCard {
        Text(title, color = PddText, fontWeight = FontWeight.SemiBold)
        lines.forEach { Text(it, color = PddTextSecondary) }
    }
}
