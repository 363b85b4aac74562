/*
 * Builds the app's Material 3 color schemes from the brand colors and picks one in AnindoTheme,
 * which wraps content in MaterialTheme. The brand values are selected by matching a fixed name
 * when the top-level properties initialize. The schemes then derive container tints from them, and
 * AppTheme only forwards its arguments to AnindoTheme.
 */
package com.telriro.anindo.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * The subject is the literal "anindo", which matches neither named branch, so the else branch
 * yields the Anindo colors here and in the four selections below.
 */
val primaryBrandColor = when ("anindo".lowercase()) {
    "korindo" -> KorindoRose
    "movindo" -> MovindoGold
    else -> AnindoCyan
}

val secondaryBrandColor = when ("anindo".lowercase()) {
    "korindo" -> KorindoPink
    "movindo" -> MovindoAmber
    else -> AnindoSecondary
}

val tertiaryBrandColor = when ("anindo".lowercase()) {
    "korindo" -> KorindoAccent
    "movindo" -> MovindoAccent
    else -> AnindoAccent
}

val brandDarker = when ("anindo".lowercase()) {
    "korindo" -> KorindoDarker
    "movindo" -> MovindoDarker
    else -> AnindoDarker
}

val brandSurface = when ("anindo".lowercase()) {
    "korindo" -> KorindoSurface
    "movindo" -> MovindoSurface
    else -> AnindoSurface
}

/** The palette's surfaces and borders under the names the screens import. */
val surfaceCard = SurfaceCard
val surfaceElevated = SurfaceElevated
val borderSubtle = BorderSubtle

/** Secondary text on the dark surfaces, the dark scheme's onSurfaceVariant. */
val textSecondary = Color(0xFFB0B6C3)

/**
 * Containers use the brand color at 20 percent alpha, with the full brand color as their content
 * color.
 */
private val DarkColorScheme = darkColorScheme(
    primary = primaryBrandColor,
    onPrimary = PureBlack,
    primaryContainer = primaryBrandColor.copy(alpha = 0.20f),
    onPrimaryContainer = primaryBrandColor,
    secondary = secondaryBrandColor,
    onSecondary = PureBlack,
    secondaryContainer = secondaryBrandColor.copy(alpha = 0.20f),
    onSecondaryContainer = secondaryBrandColor,
    tertiary = tertiaryBrandColor,
    background = PureBlack,
    onBackground = Color.White,
    surface = SurfaceCharcoal,
    onSurface = Color.White,
    surfaceVariant = SurfaceCard,
    onSurfaceVariant = textSecondary,
    outline = BorderSubtle,
    outlineVariant = BorderActive
)

/**
 * Only the three brand roles are set, and every other role keeps the light defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = primaryBrandColor,
    secondary = secondaryBrandColor,
    tertiary = tertiaryBrandColor
)

/**
 * Matches the dark scheme, except that background, surface and the lowest containers are pure
 * black and the higher container levels step up through SurfaceCard and SurfaceElevated.
 */
private val AmoledDarkColorScheme = DarkColorScheme.copy(
    background = PureBlack,
    surface = PureBlack,
    surfaceVariant = SurfaceCard,
    outline = BorderSubtle,
    outlineVariant = BorderActive,
    surfaceContainer = SurfaceCard,
    surfaceContainerHigh = SurfaceElevated,
    surfaceContainerHighest = Color(0xFF262C3D),
    surfaceContainerLow = PureBlack,
    surfaceContainerLowest = PureBlack
)

@Composable
fun AnindoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    amoledBlack: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Branches are tried in order, so AMOLED black wins over dynamic color in dark mode. With the
    // defaults, a dark system gets the AMOLED scheme and a light one gets the static light scheme.
    // Dynamic color needs Android 12 (API 31) or later.
    val colorScheme = when {
        amoledBlack && darkTheme -> AmoledDarkColorScheme
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    amoledBlack: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    AnindoTheme(darkTheme, amoledBlack, dynamicColor, content)
}
