package dev.renvaro.android.ui.guide

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VerticalAlignBottom
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda captures nothing, so one shared instance is reused on every recomposition instead of
 * a new one being allocated.
 */
object `ComposableSingletons$GuideScreenKt` {
    internal val `lambda$2092273226`: @Composable () -> Unit = { Icon(Icons.Default.Close, "Close encounter summary") }

    internal val `lambda$-1420021548`: @Composable RowScope.() -> Unit = { Text("Close") }

    internal val `lambda$1665349815`: @Composable RowScope.() -> Unit = { Text("Show all encounters") }

    /**
     * The icon's description is null because the text beside it already labels this content; the
     * spacer keeps them 6 dp apart.
     */
    internal val `lambda$316621027`: @Composable RowScope.() -> Unit = { Icon(Icons.Default.VerticalAlignBottom, null)
        Spacer(Modifier.width(6.dp))
        Text("Show on lower screen") }

    internal val `lambda$-212754433`: @Composable () -> Unit = { Icon(Icons.Default.Close, "Dismiss Guide error") }

    internal val `lambda$782629810`: @Composable RowScope.() -> Unit = { Text("Try again") }

    internal val `lambda$1758250825`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val `lambda$2000477535`: @Composable RowScope.() -> Unit = { Text("Retry") }
}
