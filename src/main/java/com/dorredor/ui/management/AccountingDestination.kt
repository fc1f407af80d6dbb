/*
 * Sections the accounting area can navigate between.
 */
package com.dorredor.ui.management

enum class AccountingDestination { Hub, Sales, Expenses, Adjustments, Reports }
