package dev.renvaro.android.ui.dex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.NationalDexUiState
import dev.renvaro.android.ui.RequestInitialControllerFocus
import dev.renvaro.android.ui.controllerFocusRing
import dev.renvaro.android.ui.navigation.AppBarNavigation
import dev.renvaro.android.ui.navigation.RenvaRoDestinationBar
import dev.renvaro.android.ui.theme.RenvaRoPalette

/**
 * Top bar for the dex list. Paging buttons appear only in dual-display mode, and the refresh slot
 * shows either a spinner or a button, never both.
 */
@Composable
private fun NationalDexTopBar(
    state: NationalDexUiState,
    onBack: () -> Unit,
    onNavigationAction: (() -> Unit)?,
    onCloseApplication: () -> Unit,
    onRefresh: () -> Unit,
    dualDisplay: Boolean,
    canPagePrevious: Boolean,
    canPageNext: Boolean,
    onPagePrevious: () -> Unit,
    onPageNext: () -> Unit,
) {
    // A navigation action replaces the back button with a menu button.
    RenvaRoDestinationBar(
        title = "National Pokédex",
        navigation = if (onNavigationAction != null) AppBarNavigation.MENU else AppBarNavigation.BACK,
        onBack = onNavigationAction ?: onBack,
        onCloseApplication = onCloseApplication,
        action = {
            if (dualDisplay) {
                // Paging stays disabled while a controller modal is open, so the page cannot
                // change underneath it even when a neighbouring page exists.
                IconButton(
                    onClick = onPagePrevious,
                    enabled = canPagePrevious && !state.controllerModalActive,
                ) {
                    Icon(Icons.Outlined.ChevronLeft, contentDescription = "Previous Pokédex page")
                }
                IconButton(
                    onClick = onPageNext,
                    enabled = canPageNext && !state.controllerModalActive,
                ) {
                    Icon(Icons.Outlined.ChevronRight, contentDescription = "Next Pokédex page")
                }
            }
            if (state.refreshing) {
                // While a refresh runs, the spinner takes the refresh button's place, so no second
                // refresh can be started from this bar.
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = RenvaRoPalette.canvasAccent,
                    strokeWidth = 2.dp,
                )
                // The spinner has no touch-target padding of its own, so this spacer keeps it off
                // the bar's end edge.
                Spacer(Modifier.width(12.dp))
            } else {
                // The focus ring makes the button visible when it is reached by controller
                // navigation.
                IconButton(
                    modifier = Modifier
                        .controllerFocusRing(shape = CircleShape, color = RenvaRoPalette.canvasAccent),
                    onClick = onRefresh,
                ) {
                    Icon(
                        Icons.Outlined.Refresh,
                        contentDescription = "Refresh Pokédex",
                        tint = RenvaRoPalette.canvasAccent,
                    )
                }
            }
        },
    )
}

/**
 * Full-screen error card. Controller focus starts on Retry so a controller user can retry without
 * first moving focus.
 */
@Composable
private fun NationalDexLoadError(
    message: String?,
    retry: () -> Unit,
) {
    // Remembered so the same requester survives recomposition; the Retry button below attaches it.
    val retryFocus = remember { FocusRequester() }
    RequestInitialControllerFocus(retryFocus)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            // Caps the card at 420dp so text lines stay readable on wide or dual screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "National Pokédex unavailable",
                    style = MaterialTheme.typography.titleLarge,
                )
                // A null message falls back to a generic connection hint.
                Text(
                    message ?: "Check your connection and try again.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Button(
                    modifier = Modifier
                        .focusRequester(retryFocus)
                        .controllerFocusRing(shape = MaterialTheme.shapes.small),
                    onClick = retry,
                ) {
                    // No description is needed because the "Retry" text already labels the button.
                    Icon(Icons.Outlined.Refresh, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Retry")
                }
            }
        }
    }
}
