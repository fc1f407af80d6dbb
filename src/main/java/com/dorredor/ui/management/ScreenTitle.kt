/*
 * Draws a title in bold using the surrounding text style, for a TopAppBar.
 */
package com.dorredor.ui.management

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Title text for a TopAppBar. */
@Composable
fun ScreenTitle(title: String) {
    Text(title, fontWeight = FontWeight.Bold)
}
