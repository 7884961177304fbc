/*
 * Bundles seven Compose colors into one private value, usable only within this file.
 */
package com.renvotia.app.ui.screens

import androidx.compose.ui.graphics.Color

private data class CoverColors(
    val base: Color,
    val vibrant: Color,
    val accent: Color,
    val secondary: Color,
    val dominant: Color,
    val muted: Color,
    val lightAccent: Color
)
