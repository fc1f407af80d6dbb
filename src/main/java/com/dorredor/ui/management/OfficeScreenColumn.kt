/*
 * Lays out an office page as one vertically scrolling column. The title block comes first, then
 * the caller's content, with 12dp between the block and each content child.
 */
package com.dorredor.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddText
import com.dorredor.ui.theme.PddTextSecondary

/**
 * A scrolling office page: title and subtitle on top, then the content.
 */
@Composable
fun OfficeScreenColumn(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PddBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The inner column keeps title and subtitle together, outside the 12dp spacing.
        Column {
            Text(title, color = PddText, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(subtitle, color = PddTextSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        content()
    }
}
