package com.dorredor.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.dorredor.R
import com.dorredor.data.model.Role
import com.dorredor.ui.admin.staffLabel
import com.dorredor.ui.theme.PddAppBar
import com.dorredor.ui.theme.PddAppBarMuted
import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddOnAppBar

/**
 * App shell for a signed-in user: a top bar with the title (or the brand name when [title] is
 * null) over the user and active role, an up arrow when [onNavigateUp] is given and the menu
 * button otherwise. [content] gets the inner padding as a Modifier.
 */
@Composable
fun BakeryAppScaffold(
    role: Role,
    displayName: String,
    onMenuClick: () -> Unit,
    onNavigateUp: (() -> Unit)?,
    title: String?,
    content: @Composable (Modifier) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(title ?: stringResource(R.string.brand_name))
                        Text(
                            "$displayName · ${role.staffLabel()}",
                            color = PddAppBarMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                },
                navigationIcon = {
                    if (onNavigateUp != null) {
                        IconButton(onClick = onNavigateUp) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    } else {
                        IconButton(onClick = onMenuClick) {
                            Icon(Icons.Filled.Menu, contentDescription = "Menu")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PddAppBar,
                    titleContentColor = PddOnAppBar,
                    navigationIconContentColor = PddOnAppBar
                )
            )
        },
        containerColor = PddBackground
    ) { padding ->
        content(Modifier.padding(padding))
    }
}
