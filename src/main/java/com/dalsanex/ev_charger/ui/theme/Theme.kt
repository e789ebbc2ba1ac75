/*
 * Maps the brand colours from Color.kt into a Material 3 light colour scheme, which EvchargerTheme
 * applies; typography and shapes stay at the Material defaults.
 */
package com.dalsanex.ev_charger.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Every surface and surface-container role is white, so Material components that pick a tinted
 * container tone still draw on plain white.
 */
private val LightColors = lightColorScheme(
    primary = BrandTeal,
    onPrimary = Color.White,
    secondary = BrandMint,
    onSecondary = Color.White,
    background = Color.White,
    onBackground = TextPrimary,
    surface = Color.White,
    onSurface = TextPrimary,
    surfaceVariant = Color.White,
    onSurfaceVariant = TextMuted,
    surfaceContainer = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color.White,
    outline = BorderGrey,
    outlineVariant = NavBorder,
    error = ErrorRed,
    onError = Color.White,
)

/** The app's Material theme: white surfaces, brand teal accents. */
@Composable
fun EvchargerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
