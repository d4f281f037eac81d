package dev.renvaro.android.ui.dex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.controllerFocusRing
import dev.renvaro.android.ui.components.PokemonTypeIcon
import dev.renvaro.android.ui.theme.renvaRoColors

// A focus-aware outlined button with an optional leading type badge,
// a label, a selected value and an optional expand icon.
@Composable
private fun DexFilterButton(
    label: String,
    selected: String,
    modifier: Modifier = Modifier,
    focused: Boolean = false,
    leadingType: String? = null,
    showExpandIcon: Boolean = true,
    onClick: () -> Unit,
) {
    // The ring and the button share one shape, so the ring's corners follow the button outline.
    val buttonShape = MaterialTheme.shapes.small
    // The focus state is set only while focused, so screen readers hear "Controller focus" for the
    // same state the thicker border shows.
    val focusedModifier = modifier.semantics {
        if (focused) stateDescription = "Controller focus"
    }
    OutlinedButton(
        onClick = onClick,
        modifier = focusedModifier.controllerFocusRing(
            shape = buttonShape,
        ),
        shape = buttonShape,
        border = BorderStroke(
            width = if (focused) 3.dp else 1.dp,
            color = if (focused) MaterialTheme.renvaRoColors.focusRing else MaterialTheme.colorScheme.outline,
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
    ) {
        if (leadingType != null) {
            PokemonTypeIcon(type = leadingType, size = 27.dp)
            Spacer(Modifier.width(7.dp))
        }
        // Weighting the column lets it take whatever width is left, so long text ellipsizes
        // instead of pushing the expand icon off the button's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Single-line, non-wrapping text keeps every filter button the same height.
            Text(
                label,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            Text(selected, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
        }
        // The icon is decorative; the label text already names the control.
        if (showExpandIcon) Icon(Icons.Default.ExpandMore, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
