/*
 * Supplies the app's Compose theme from one dark/light flag. The flag picks one of two fixed
 * Material color schemes and a matching set of app colors. After each successful composition, a
 * side effect restyles the hosting Activity's system bars to match. Both color sets are then
 * handed to the content through LocalAppColors and MaterialTheme.
 */
package com.renvotia.app.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary                = AccentBlue,
    onPrimary              = Color.White,
    primaryContainer       = AccentBlueDark,
    onPrimaryContainer     = Color.White,
    secondary              = AccentBlueLight,
    background             = DarkBackground,
    onBackground           = Color(0xFFF5F5F5),
    surface                = DarkSurface,
    onSurface              = Color(0xFFF0F0F0),
    surfaceVariant         = DarkSurfaceVariant,
    onSurfaceVariant       = Color(0xFF9CA3AF),
    outline                = Color(0xFF374151)
)

/**
 * Shares the accent primary and secondary with the dark scheme, so mainly neutrals and the primary
 * container differ.
 */
private val LightColorScheme = lightColorScheme(
    primary                = AccentBlue,
    onPrimary              = Color.White,
    primaryContainer       = AccentBlueLight,
    onPrimaryContainer     = Color.White,
    secondary              = AccentBlueLight,
    background             = LightBackground,
    onBackground           = Color(0xFF111827),
    surface                = LightSurface,
    onSurface              = Color(0xFF1F2937),
    surfaceVariant         = LightSurfaceVariant,
    onSurfaceVariant       = Color(0xFF6B7280),
    outline                = Color(0xFFE5E7EB)
)

/**
 * isDarkTheme defaults to true, so callers that omit it get the dark scheme.
 */
@Composable
fun CloudMusicTheme(
    isDarkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = if (isDarkTheme) DarkColorScheme else LightColorScheme
    val appColors = if (isDarkTheme) DarkAppColors else LightAppColors
    val view = LocalView.current
    // In an edit-mode view there is no Activity window to restyle, so the bar styling is skipped.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bar colors follow theme
        // switches.
        SideEffect {
            try {
                val activity = view.context as? Activity
                activity?.window?.let { window ->
                    // 防护：Activity 已结束或已销毁时不修改窗口
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        window.statusBarColor = colorScheme.background.toArgb()
                        window.navigationBarColor = Color.Transparent.toArgb()
                        // isNavigationBarContrastEnforced exists only from API 29, hence the
                        // version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            window.isNavigationBarContrastEnforced = false
                        }
                        val insetsController = WindowCompat.getInsetsController(window, view)
                        // True asks for dark bar icons, which suit the light background; in dark
                        // theme the icons stay light.
                        insetsController.isAppearanceLightStatusBars = !isDarkTheme
                        insetsController.isAppearanceLightNavigationBars = !isDarkTheme
                    }
                }
            } catch (_: Exception) {
                // 忽略：窗口样式设置失败时保持现状
            }
        }
    }
    // LocalAppColors wraps MaterialTheme, so content can read both color sets.
    CompositionLocalProvider(
        LocalAppColors provides appColors
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            content = content
        )
    }
}
