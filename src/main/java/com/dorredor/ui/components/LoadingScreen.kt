package com.dorredor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dorredor.ui.theme.PddBackground
import com.dorredor.ui.theme.PddPrimary

/** Full-screen spinner shown while the session is being restored. */
@Composable
fun LoadingScreen() {
    Box(
        Modifier
            .fillMaxSize()
            .background(PddBackground),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(color = PddPrimary)
    }
}
