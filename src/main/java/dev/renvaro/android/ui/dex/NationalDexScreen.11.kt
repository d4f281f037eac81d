package dev.renvaro.android.ui.dex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.DexAppearanceMode
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.ui.theme.getRenvaRoColors

/** Lightweight adaptive grid for National Dex sprite forms. */
@Composable
private fun NationalDexGrid(
  variants: List<NationalDexVariant>,
  appearanceMode: DexAppearanceMode,
  searchQuery: String,
  controllerFocused: Boolean,
  showLabels: Boolean,
  highlightSelection: Boolean,
  showBadges: Boolean,
  focusedIndex: Int?,
  minCellWidth: Dp? = null,
  isLoading: Boolean = false,
  flat: Boolean = false,
  gridState: LazyGridState? = null,
  autofocus: Boolean = focusedIndex == null,
  modifier: Modifier = Modifier,
  emptyText: String = "No Pok\u00e9mon match these filters.",
  onSelect: (NationalDexVariant) -> Unit,
) {
  // Flat mode drops the 16.dp rounded corners so the grid can sit flush in its container.
  val shape: Shape = if (flat) RectangleShape else RoundedCornerShape(16.dp)
  // The grid only announces a state description while a focus index exists.
  val gridSemantics: SemanticsPropertyReceiver.() -> Unit =
    remember(focusedIndex, controllerFocused) {
      {
        if (focusedIndex != null) {
          stateDescription =
            if (controllerFocused) {
              "Pok\u00e9dex grid, controller focus"
            } else {
              "Pok\u00e9dex grid"
            }
        }
      }
    }
  // Semantics are chained after the caller's modifier, so the caller's modifiers come first.
  val content = modifier.semantics(properties = gridSemantics)
  val surfaceColor = MaterialTheme.colorScheme.surface
  // Flat grids draw no border. A controller-focused grid uses a 3.dp focus-ring border instead of
  // the 1.dp outline.
  val border =
    if (flat) {
      null
    } else {
      BorderStroke(
        width = if (controllerFocused) 3.dp else 1.dp,
        color =
          if (controllerFocused) {
            MaterialTheme.getRenvaRoColors().focusRing
          } else {
            MaterialTheme.colorScheme.outline
          },
      )
    }
  Surface(
    modifier = content,
    shape = shape,
    color = surfaceColor,
    border = border,
  ) {
    // By default, autofocus is true only when no focusedIndex was passed in.
    NationalDexGridContent(
      variants = variants,
      showLabels = showLabels,
      gridState = gridState,
      emptyText = emptyText,
      minCellWidth = minCellWidth,
      autofocus = autofocus,
      showBadges = showBadges,
      focusedIndex = focusedIndex,
      flat = flat,
      isLoading = isLoading,
      searchQuery = searchQuery,
      appearanceMode = appearanceMode,
      controllerFocused = controllerFocused,
      highlightSelection = highlightSelection,
      onSelect = onSelect,
    )
  }
}
