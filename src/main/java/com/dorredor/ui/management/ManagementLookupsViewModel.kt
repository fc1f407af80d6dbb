package com.dorredor.ui.management

/**
 * Falls back to defaultValue on failure and also on a success whose value is null.
 */
private fun <T> Result<T>.getOrDefault(defaultValue: T): T = getOrNull() ?: defaultValue
