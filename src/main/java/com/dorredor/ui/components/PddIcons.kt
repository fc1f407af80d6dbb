package com.dorredor.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons shared by the app's components. */
object PddIcons {
    val add: ImageVector = Icons.Filled.Add
}
