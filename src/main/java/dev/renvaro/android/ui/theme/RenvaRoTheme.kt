/*
 * Builds one light Material 3 colour scheme, a set of app-specific semantic colours and a set of
 * gradient brushes, all from RenvaRoPalette, and hands them to composables. RenvaRoTheme provides
 * the semantic colours and gradients through two static composition locals, then wraps the content
 * in MaterialTheme with the scheme. The MaterialTheme extension properties read those locals back.
 * Each local's default is the same object that RenvaRoTheme provides, so a read outside the theme
 * still gets these values.
 */
package dev.renvaro.android.ui.theme

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Several roles share one palette entry: surfaceVariant and surfaceContainerHigh are both
 * panelAlt, and the scrim is ink. Changing a palette entry therefore moves every role that uses
 * it.
 */
private val RenvaRoColorScheme = lightColorScheme(
    primary = RenvaRoPalette.blue,
    onPrimary = RenvaRoPalette.white,
    primaryContainer = RenvaRoPalette.surfaceBlue,
    onPrimaryContainer = RenvaRoPalette.blueHigh,
    secondary = RenvaRoPalette.teal,
    onSecondary = RenvaRoPalette.white,
    tertiary = RenvaRoPalette.violet,
    onTertiary = RenvaRoPalette.white,
    tertiaryContainer = RenvaRoPalette.violetSoft,
    onTertiaryContainer = RenvaRoPalette.ink,
    background = RenvaRoPalette.canvas,
    onBackground = RenvaRoPalette.canvasText,
    surface = RenvaRoPalette.surface,
    onSurface = RenvaRoPalette.text,
    surfaceVariant = RenvaRoPalette.panelAlt,
    onSurfaceVariant = RenvaRoPalette.muted,
    surfaceContainer = RenvaRoPalette.panel,
    surfaceContainerHigh = RenvaRoPalette.panelAlt,
    surfaceBright = RenvaRoPalette.cream,
    outline = RenvaRoPalette.line,
    outlineVariant = RenvaRoPalette.track,
    error = RenvaRoPalette.danger,
    onError = RenvaRoPalette.white,
    errorContainer = RenvaRoPalette.dangerBackground,
    onErrorContainer = RenvaRoPalette.dangerText,
    scrim = RenvaRoPalette.ink,
)

/**
 * The cloud roles repeat the scheme's primary, onPrimary and primary-container pairs. isDark is
 * false, which matches the light scheme above.
 */
private val RenvaRoColors = RenvaRoSemanticColors(
    cloud = RenvaRoPalette.blue,
    onCloud = RenvaRoPalette.white,
    cloudContainer = RenvaRoPalette.surfaceBlue,
    onCloudContainer = RenvaRoPalette.blueHigh,
    saveFile = RenvaRoPalette.green,
    onSaveFile = RenvaRoPalette.white,
    saveFileContainer = RenvaRoPalette.cream,
    onSaveFileContainer = RenvaRoPalette.green,
    transfer = RenvaRoPalette.teal,
    onTransfer = RenvaRoPalette.white,
    warning = RenvaRoPalette.warning,
    warningText = RenvaRoPalette.warningText,
    onWarning = RenvaRoPalette.white,
    focusRing = RenvaRoPalette.focus,
    selectedContainer = RenvaRoPalette.selected,
    onSelectedContainer = RenvaRoPalette.white,
    // Opaque, so the pane is the scheme's surfaceContainer and its content takes onSurface rather
    // than the canvas's onBackground.
    glassSurface = RenvaRoPalette.panel,
    glassBorder = RenvaRoPalette.line.copy(alpha = 0.4f),
    divider = RenvaRoPalette.line,
    scrimStrong = RenvaRoPalette.ink.copy(alpha = 0.72f),
    isDark = false,
)

/**
 * Every brush is built once here and shared. selectionGlow fades from canvasAccent at 35% alpha to
 * transparent.
 */
private val RenvaRoBrushes = RenvaRoGradients(
    background = Brush.verticalGradient(listOf(RenvaRoPalette.canvasRaised, RenvaRoPalette.canvas, RenvaRoPalette.canvasDeep)),
    cloud = Brush.linearGradient(listOf(RenvaRoPalette.blue, RenvaRoPalette.teal)),
    saveFile = Brush.linearGradient(listOf(RenvaRoPalette.green, RenvaRoPalette.teal)),
    transfer = Brush.linearGradient(listOf(RenvaRoPalette.teal, RenvaRoPalette.violet)),
    selectionGlow = Brush.radialGradient(listOf(RenvaRoPalette.canvasAccent.copy(alpha = 0.35f), Color.Transparent)),
)

/**
 * A static local makes a change of the provided value recompose the whole subtree rather than only
 * its readers. The values here are fixed objects, so they never change at runtime.
 */
private val LocalRenvaRoColors = staticCompositionLocalOf { RenvaRoColors }
private val LocalRenvaRoGradients = staticCompositionLocalOf { RenvaRoBrushes }

val MaterialTheme.renvaRoColors: RenvaRoSemanticColors
    @Composable
    @ReadOnlyComposable
    get() = LocalRenvaRoColors.current

val MaterialTheme.renvaRoGradients: RenvaRoGradients
    @Composable
    @ReadOnlyComposable
    get() = LocalRenvaRoGradients.current

/**
 * Outlined buttons that stand on the canvas. Their default label is onSurfaceVariant, which the
 * light panels keep for their own secondary text, so on the canvas they take the canvas's colours.
 */
val MaterialTheme.renvaRoCanvasOutlinedButtonColors: ButtonColors
    @Composable
    get() = ButtonDefaults.outlinedButtonColors(
        contentColor = colorScheme.onBackground,
        disabledContentColor = RenvaRoPalette.canvasMuted.copy(alpha = 0.38f),
    )

@Composable
fun RenvaRoTheme(content: @Composable () -> Unit) {
    // The locals are provided outside MaterialTheme, so content sees both the custom locals and
    // the Material scheme.
    CompositionLocalProvider(
        LocalRenvaRoColors provides RenvaRoColors,
        LocalRenvaRoGradients provides RenvaRoBrushes,
    ) {
        MaterialTheme(colorScheme = RenvaRoColorScheme, content = content)
    }
}
