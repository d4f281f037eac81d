package dev.renvaro.android.ui.dex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.components.PokemonTypeBadge

@Composable
private fun ControllerModalBackdrop(
    onDismiss: () -> Unit,
    maxWidth: Dp = 620.dp,
    maxHeightFraction: Float? = 0.84f,
    content: @Composable () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Declared before the panel so it draws underneath it. Taps anywhere outside the panel
        // dismiss the modal, and canFocus = false keeps controller focus from ever landing on the
        // backdrop.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.60f))
                .focusProperties { canFocus = false }
                .clickable(
                    onClickLabel = "Close",
                    onClick = onDismiss,
                ),
        )
        // Padding comes before the size limits, so they apply to the padded space. With
        // maxHeightFraction 0.84 on an 800dp screen, the panel is (800 − 36) × 0.84 ≈ 642dp tall.
        // A null fraction lets the panel wrap its content.
        val contentModifier = Modifier
            .align(Alignment.Center)
            .padding(18.dp)
            .widthIn(min = 280.dp, max = maxWidth)
            .then(if (maxHeightFraction == null) Modifier else Modifier.fillMaxHeight(maxHeightFraction))
        Surface(
            // Swallow taps on the panel so they don't reach the dismissing backdrop.
            modifier = contentModifier.pointerInput(Unit) { detectTapGestures { } },
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 14.dp,
            content = content,
        )
    }
}

@Composable
private fun NationalDexTypeBadge(type: String) {
    PokemonTypeBadge(type = type, compact = true)
}
