/*
 * Runs end-to-end UI tests of the boss's accounting screens, using ManagementAppTest for sign-in,
 * clicks, waits, text lookups, back navigation, the api() client and the stub server. Each test
 * opens a section, types into fields found by their visible text, and saves. It then checks both
 * the on-screen confirmation and the records the api returns, so a pass needs the UI and the
 * stored data to agree.
 */
package com.dorredor

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dorredor.data.remote.CreateAccountAdjustmentRequest
import com.dorredor.data.remote.CreateExpenseRequest
import com.dorredor.data.remote.CreateManualSaleRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth

class AccountingJobsTest : ManagementAppTest() {
    private fun openAccounting(section: String) {
        signInBoss()
        click("Accounting")
        click(section)
    }

    /**
     * onNodeWithText fails unless exactly one node shows that text, so each field's text must be
     * unique on screen. performTextInput adds to whatever the field already holds.
     */
    private fun type(field: String, value: String) = compose.onNodeWithText(field).performTextInput(value)

    @Test
    fun m8_recordsAManualSaleAmongTodaysSales() {
        openAccounting("Sales")
        type("Amount", "12.50")
        type("Reference", "Till 2")
        click("Record sale")
        waitForText("Sale recorded")
        waitForText("Till 2 · 12.50")
        text("Today: 12.50 from 1 sales").assertExists()
        // The api calls suspend, hence runBlocking. Comparing the whole reference list also proves
        // exactly one sale was stored today.
        assertEquals(listOf("Till 2"), runBlocking { api().accountingTodaySales().map { it.reference } })
    }

    @Test
    fun m9_addsAnExpenseToThisMonth() {
        openAccounting("Expenses")
        click("Ingredients")
        type("Amount", "30")
        type("Notes", "Flour")
        click("Save expense")
        waitForText("Expense saved")
        waitForText("This month: 30.00")
        text("Ingredients · 30.00").assertExists()
        // single() also fails unless exactly one expense was stored.
        assertEquals(BigDecimal("30.00"), runBlocking { api().accountingExpenses(null, null).single().amount })
    }

    @Test
    fun m9_anExpensePaidInAnotherMonthIsSavedForThatPeriod() {
        // A date one year back always falls in a different month from the run date, so this
        // expense never counts toward this month.
        val lastYear = LocalDate.now().minusYears(1).toString()
        openAccounting("Expenses")
        click("Fuel")
        type("Amount", "8")
        compose.onNodeWithText("Date paid").performTextReplacement(lastYear)
        click("Save expense")
        waitForText("Expense saved for $lastYear — applies to that period, not this month")
        waitForText("Fuel · 8.00")
        text("This month: 0").assertExists()
    }

    @Test
    fun m10_addsANegativeAdjustment() {
        openAccounting("Adjustments")
        click("Negative")
        type("Amount", "5")
        type("Notes", "Broken tray")
        click("Save adjustment")
        waitForText("Adjustment saved")
        waitForText("NEGATIVE · 5.00")
        val saved = runBlocking { api().accountingAdjustments(null, null).single() }
        assertEquals("NEGATIVE" to "Broken tray", saved.effect to saved.notes)
    }

    @Test
    fun m11_reportsByMonthAndYear() {
        // Seeded through the api, not the UI, so only the report screen is under test.
        runBlocking {
            val boss = api()
            boss.addManualSale(CreateManualSaleRequest(BigDecimal("100"), "Till", null))
            val type = boss.expenseTypes().first()
            val today = LocalDate.now().toString()
            boss.createExpense(CreateExpenseRequest(type.id, BigDecimal("30"), today, today, null))
            boss.createAdjustment(CreateAccountAdjustmentRequest("POSITIVE", BigDecimal("5"), null))
        }
        openAccounting("Reports")
        waitForText("Sales: 100.00")
        // Revenue follows from the seed: sale 100 minus expense 30 plus the positive adjustment 5
        // gives 75.00.
        text("Revenue: 75.00").assertExists()
        click("Year")
        waitForText("${LocalDate.now().year}-01-01 – ${LocalDate.now().year}-12-31")
        text("Revenue: 75.00").assertExists()
        // After Year is selected, ‹ is expected to show a period holding none of today's seeded
        // records, so every total reads 0.00.
        click("‹")
        waitForText("Sales: 0.00")
        text("Revenue: 0.00").assertExists()
    }

    @Test
    fun anOlderReportLandingLastLeavesTheSelectedPeriodsReport() {
        openAccounting("Reports")
        val month = YearMonth.now()
        waitForText("${month.atDay(1)} – ${month.atEndOfMonth()}")
        // Only the year report is delayed by 1.5 s, so the month report requested after it answers
        // first and the year report lands last.
        stub.server.dispatcher.answerDelayMs = { if (it.queryParameter("period") == "YEAR") 1_500 else 0 }
        click("Year")
        click("Month")
        // The 2.5 s sleep outlasts the 1.5 s delay, so the late year answer has arrived before the
        // checks. The month range must still show, and the year range must be gone.
        Thread.sleep(2_500)
        compose.waitForIdle()
        text("${month.atDay(1)} – ${month.atEndOfMonth()}").assertExists()
        assertTrue(gone("${month.year}-01-01 – ${month.year}-12-31"))
    }

    @Test
    fun amountsThatAreNotAboveZeroAreRefusedBeforeSaving() {
        openAccounting("Sales")
        type("Amount", "0")
        click("Record sale")
        waitForText("Enter a valid amount")
        back()
        click("Expenses")
        click("Other")
        type("Amount", "abc")
        click("Save expense")
        waitForText("Enter a valid amount")
        back()
        click("Adjustments")
        type("Amount", "-5")
        click("Save adjustment")
        waitForText("Enter a valid amount")
        // None of the three refused amounts may have reached the server.
        runBlocking {
            val boss = api()
            assertTrue(boss.accountingTodaySales().isEmpty() && boss.accountingExpenses(null, null).isEmpty())
            assertTrue(boss.accountingAdjustments(null, null).isEmpty())
        }
    }
}
