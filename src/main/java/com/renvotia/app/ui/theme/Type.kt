/*
 * Material 3 Typography with every text style left at the library defaults.
 */
package com.renvotia.app.ui.theme

import androidx.compose.material3.Typography

val typography = Typography()
