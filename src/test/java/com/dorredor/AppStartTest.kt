/*
 * Checks that a launch with no stored session opens on the login screen, with its fields and
 * Create account shown.
 */
package com.dorredor

import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun startsOnTheLoginScreenWhenNoSessionIsStored() {
        waitForText("Sign In")
        text("Username").assertIsDisplayed()
        text("Password").assertIsDisplayed()
        text("Create account").assertIsDisplayed()
    }
}
