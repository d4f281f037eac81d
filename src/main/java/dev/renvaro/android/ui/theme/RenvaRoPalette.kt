/*
 * Holds fixed raw colors as fully opaque ARGB constants, since every value starts with alpha FF.
 * They fall into canvas, panel and surface, accent, text and status groups.
 */
package dev.renvaro.android.ui.theme

import androidx.compose.ui.graphics.Color

object RenvaRoPalette {
    val white = Color(0xFFFFFFFF)

    /**
     * canvasDeep is darker than canvas and canvasRaised is lighter, so the three form a stepped
     * range.
     */
    val canvas = Color(0xFF0B3360)
    val canvasDeep = Color(0xFF08284D)
    val canvasRaised = Color(0xFF124371)
    val canvasText = Color(0xFFC6E5E1)
    val canvasMuted = Color(0xFFB9CCE1)
    val canvasAccent = Color(0xFF71D7E7)
    val canvasOverlay = Color(0xFF0A2E57)

    val panel = Color(0xFFD4E2E5)
    val panelAlt = Color(0xFFC2D7DB)
    val surface = Color(0xFFD0E0E2)
    val surfaceBlue = Color(0xFFBBD2DB)
    val cream = Color(0xFFE1ECEC)
    val line = Color(0xFF547384)
    val track = Color(0xFF9CB9BF)

    val blue = Color(0xFF245FC6)
    val blueHigh = Color(0xFF184A9B)
    val green = Color(0xFF14705C)
    val teal = Color(0xFF1E9B90)
    val violet = Color(0xFF5D50B3)
    val violetSoft = Color(0xFFE2DDF3)
    val focus = Color(0xFF0B6B85)
    val selected = Color(0xFF2359B7)

    val text = Color(0xFF10263F)
    val muted = Color(0xFF40586D)
    val ink = Color(0xFF081D33)
    /**
     * Danger and warning each come as a triple of a strong tone, a text shade and a background
     * shade, so one status element can take its fill, label and backdrop from a single set.
     */
    val danger = Color(0xFFC45469)
    val dangerText = Color(0xFF8A2F43)
    val dangerBackground = Color(0xFFF7E2E7)
    val warning = Color(0xFFB75E39)
    val warningText = Color(0xFF71351D)
    val warningBackground = Color(0xFFF6E5DD)
}
