package dev.renvaro.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is 0xAARRGGBB; the leading FF alpha makes every colour fully opaque, so none blend
 * with what lies beneath.
 */
object RenvaRoPalette {
    val White = Color(0xFFFFFFFF)

    /**
     * CanvasDeep is darker than Canvas and CanvasRaised is lighter, so the three form a stepped
     * range.
     */
    val Canvas = Color(0xFF0B3360)
    val CanvasDeep = Color(0xFF08284D)
    val CanvasRaised = Color(0xFF124371)
    val CanvasText = Color(0xFFC6E5E1)
    val CanvasMuted = Color(0xFFB9CCE1)
    val CanvasAccent = Color(0xFF71D7E7)

    val Panel = Color(0xFFD4E2E5)
    val PanelAlt = Color(0xFFC2D7DB)
    val Surface = Color(0xFFD0E0E2)
    val SurfaceBlue = Color(0xFFBBD2DB)
    val Cream = Color(0xFFE1ECEC)
    val Line = Color(0xFF547384)
    val Track = Color(0xFF9CB9BF)

    val Blue = Color(0xFF245FC6)
    val BlueHigh = Color(0xFF184A9B)
    val Green = Color(0xFF14705C)
    val Teal = Color(0xFF1E9B90)
    val Violet = Color(0xFF5D50B3)
    val VioletSoft = Color(0xFFE2DDF3)
    val Focus = Color(0xFF0B6B85)
    val Selected = Color(0xFF2359B7)

    val Text = Color(0xFF10263F)
    val Muted = Color(0xFF40586D)
    val Ink = Color(0xFF081D33)
    val Danger = Color(0xFFC45469)
    val DangerText = Color(0xFF8A2F43)
    val DangerBackground = Color(0xFFF7E2E7)
    val Warning = Color(0xFFB75E39)
    val WarningText = Color(0xFF71351D)
    val WarningBackground = Color(0xFFF6E5DD)
}
