package com.dorredor.ui.components

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect

/** Calls [onResume] on first show and on every later resume of the screen. */
@Composable
fun RefreshOnResume(onResume: () -> Unit) {
    LifecycleResumeEffect(onResume) {
        onResume()
        onPauseOrDispose {}
    }
}
