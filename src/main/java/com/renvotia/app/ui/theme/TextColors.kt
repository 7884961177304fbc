package com.renvotia.app.ui.theme

import androidx.compose.runtime.Composable

// Same colour as TextPrimary (Color.kt); own file so the two getters don't share a JVM name
val textPrimary
    @Composable get() = TextPrimary
