/*
 * Wraps composable content in a fixed dark Material 3 color scheme built from the shared palette;
 * nothing here switches to a light or dynamic scheme.
 */
package com.aldaza.dy.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep darkColorScheme's defaults.
 */
private val DyColorScheme = darkColorScheme(
    primary            = DyAccent,
    onPrimary          = Color.White,
    secondary          = DyAccent2,
    onSecondary        = Color.Black,
    background         = DyBlack,
    onBackground       = DyTextPrimary,
    surface            = DySurface,
    onSurface          = DyTextPrimary,
    surfaceVariant     = DyCard,
    onSurfaceVariant   = DyTextSecondary
)

@Composable
fun AldaZaTheme(
    content: @Composable () -> Unit
) {
    // Composables inside content read these colors through MaterialTheme.colorScheme.
    MaterialTheme(
        colorScheme = DyColorScheme,
        content     = content
    )
}
