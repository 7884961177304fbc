/*
 * Defines the app's fixed color constants and two theme palettes, one light and one dark, as
 * AppColors instances. LocalAppColors carries whichever palette is provided down the composition
 * tree. The composable getters read text, divider and search-bar colors from it, so UI code that
 * uses them follows the active theme without passing colors around.
 */
package com.renvotia.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

// === 配色 ===

// 品牌色
val AccentBlue = Color(0xFF2563EB)
val AccentBlueLight = Color(0xFF60A5FA)
val AccentBlueDark = Color(0xFF1D4ED8)
val AccentRose = Color(0xFFF43F5E)

// 亮色 - 白色背景
val LightBackground = Color(0xFFFFFFFF)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF5F5F5)
val LightCard = Color(0xFFFFFFFF)
val LightElevated = Color(0xFFFAFAFA)

// 暗色 - 深灰背景
val DarkBackground = Color(0xFF121212)
val DarkSurface = Color(0xFF1E1E1E)
val DarkSurfaceVariant = Color(0xFF2C2C2C)
val DarkCard = Color(0xFF1E1E1E)
val DarkElevated = Color(0xFF333333)

// Paleta principal para compatibilidade
val Red500 = AccentBlue
/**
 * These legacy names are aliases of the blue and rose brand colors, so Red600 and Red700 are the
 * same value.
 */
val Red400 = AccentBlueLight
val Red600 = AccentBlueDark
val Red700 = AccentBlueDark
val NebulaViolet = AccentBlue
val NebulaPink = AccentRose
val NebulaCyan = AccentBlueLight
val NebulaBlue = AccentBlueDark

// 标签色
val TagBlue = Color(0xFF3B82F6)
val TagGreen = Color(0xFF22C55E)
val TagOrange = Color(0xFFF59E0B)
val TagPurple = Color(0xFF8B5CF6)

/**
 * Holds one theme's role colors. Code reads isDark to branch on the theme rather than comparing
 * colors.
 */
data class AppColors(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val card: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textHint: Color,
    val divider: Color,
    val searchBarBg: Color
)

/**
 * Text roles step down in brightness from F5 through AA and 77 to 55, keeping primary text most
 * prominent.
 */
val DarkAppColors = AppColors(
    isDark = true,
    background = DarkBackground,
    surface = DarkSurface,
    surfaceVariant = DarkSurfaceVariant,
    card = DarkCard,
    textPrimary = Color(0xFFF5F5F5),
    textSecondary = Color(0xFFAAAAAA),
    textTertiary = Color(0xFF777777),
    textHint = Color(0xFF555555),
    divider = Color(0xFF2A2A2A),
    searchBarBg = Color(0xFF2A2A2A)
)

val LightAppColors = AppColors(
    isDark = false,
    background = LightBackground,
    surface = LightSurface,
    surfaceVariant = LightSurfaceVariant,
    card = LightCard,
    textPrimary = Color(0xFF1A1A1A),
    textSecondary = Color(0xFF6B7280),
    textTertiary = Color(0xFF9CA3AF),
    textHint = Color(0xFFD1D5DB),
    divider = Color(0xFFE5E7EB),
    searchBarBg = Color(0xFFF3F4F6)
)

/**
 * With no provider above a composable, the light palette is the fallback default.
 */
val LocalAppColors = compositionLocalOf { LightAppColors }

// 动态颜色访问器（Compose 中使用）
val TextPrimary
    /**
     * Each getter reads LocalAppColors.current, so it works only inside composition and updates
     * when a different palette is provided.
     */
    @Composable get() = LocalAppColors.current.textPrimary
val TextSecondary
    @Composable get() = LocalAppColors.current.textSecondary
val TextTertiary
    @Composable get() = LocalAppColors.current.textTertiary
val TextHint
    @Composable get() = LocalAppColors.current.textHint
val DividerColor
    @Composable get() = LocalAppColors.current.divider
val SearchBarBg
    @Composable get() = LocalAppColors.current.searchBarBg

/**
 * Eight gradients, each going from a lighter to a darker stop. An arbitrary index must be wrapped
 * modulo the list size.
 */
val CoverGradients = listOf(
    listOf(Color(0xFF3B82F6), Color(0xFF2563EB)),
    listOf(Color(0xFF8B5CF6), Color(0xFF6D28D9)),
    listOf(Color(0xFF22C55E), Color(0xFF16A34A)),
    listOf(Color(0xFFF43F5E), Color(0xFFE11D48)),
    listOf(Color(0xFFF59E0B), Color(0xFFD97706)),
    listOf(Color(0xFF06B6D4), Color(0xFF0891B2)),
    listOf(Color(0xFFEC4899), Color(0xFFDB2777)),
    listOf(Color(0xFF14B8A6), Color(0xFF0D9488))
)
