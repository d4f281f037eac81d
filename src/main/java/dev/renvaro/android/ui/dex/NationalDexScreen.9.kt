/*
 * Renders the National Dex filter controls. Three DexFilterButton overloads all feed one
 * implementation, which draws either a compact icon-only button or a labelled button with a
 * dropdown arrow. NationalDexFilterSheet stacks the search, type, ownership, appearance and forms
 * filters in a modal bottom sheet, and each control writes its change straight to
 * NationalDexStore. When focusController is true, closing the sheet puts the filter target back to
 * SUMMARY, and "Show results" first moves controller focus to the results zone.
 */
package dev.renvaro.android.ui.dex

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FilterList
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renvaro.android.dex.DexAppearanceMode
import dev.renvaro.android.dex.DexOwnershipFilter
import dev.renvaro.android.dex.DexViewMode
import dev.renvaro.android.dex.NationalDexControllerZone
import dev.renvaro.android.dex.NationalDexFilterTarget
import dev.renvaro.android.dex.NationalDexStore
import dev.renvaro.android.dex.NationalDexUiState
import dev.renvaro.android.dex.visibleNationalDexEntries
import dev.renvaro.android.ui.controllerFocusRing
import dev.renvaro.android.ui.components.pokemonTypeLabel


/**
 * Shows the selected value as one ellipsized line of text, or as a large TypePill when a type is
 * given. chipLabel still gets the selected string, so the accessibility description stays textual
 * even when a pill is drawn. entityGallery and compact keep their false defaults.
 */
@Composable
private fun DexFilterButton(
    label: String,
    selected: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    type: String? = null,
    disabled: Boolean = false,
    onClick: () -> Unit,
) {
    DexFilterButton(
        label = label,
        selectedContent = {
            if (type == null) {
                Text(selected, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else {
                TypePill(type = type, large = true)
            }
        },
        chipLabel = selected,
        modifier = modifier,
        active = active,
        disabled = disabled,
        onClick = onClick,
    )
}

/**
 * Text-only variant that, unlike the type-aware overload, lets callers set entityGallery and
 * compact.
 */
@Composable
private fun DexFilterButton(
    label: String,
    chipLabel: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    disabled: Boolean = false,
    entityGallery: Boolean = false,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    DexFilterButton(
        label = label,
        selectedContent = { Text(chipLabel, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        chipLabel = chipLabel,
        modifier = modifier,
        active = active,
        disabled = disabled,
        entityGallery = entityGallery,
        compact = compact,
        onClick = onClick,
    )
}

/**
 * Shared implementation for both overloads. The compact path draws only an icon and shows the
 * label only through semantics. The full path stacks the small label above the selected content.
 */
@Composable
private fun DexFilterButton(
    label: String,
    selectedContent: @Composable () -> Unit,
    chipLabel: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    disabled: Boolean = false,
    entityGallery: Boolean = false,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val view = LocalView.current
    // The haptic runs before the caller's onClick, so every enabled tap gives feedback first,
    // whatever the callback then does.
    val handleClick = {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        onClick()
    }
    // The compact branch returns early, so none of the full-button layout below applies to it. The
    // ring is circular in entity gallery mode and small-rounded otherwise.
    if (compact) {
        FilledTonalIconButton(
            onClick = handleClick,
            enabled = !disabled,
            shapes = IconButtonDefaults.shapes(),
            modifier = modifier
                .controllerFocusRing(
                    shape = if (entityGallery) CircleShape else MaterialTheme.shapes.small,
                    focused = active,
                )
                .semantics {
                    // Replaces what the children would announce. For example, label "Type" with
                    // chipLabel "Fire" reads "Type: Fire filter, tap to change".
                    contentDescription = "$label: $chipLabel filter, tap to change"
                    // Marks the node disabled in semantics, alongside enabled = !disabled, which
                    // stops clicks.
                    if (disabled) disabled()
                },
        ) {
            // The icon has a null description because the button's own contentDescription already
            // says what it is.
            if (entityGallery) Icon(Icons.Outlined.Pets, contentDescription = null)
            else Icon(Icons.AutoMirrored.Filled.FilterList, contentDescription = null)
        }
        return
    }
    // Entity gallery mode uses tighter padding (6 by 4 dp instead of 10 by 8 dp). The focus ring
    // is drawn when this button's target is the active one.
    FilledTonalButton(
        onClick = handleClick,
        enabled = !disabled,
        shapes = ButtonDefaults.shapes(),
        contentPadding = PaddingValues(
            horizontal = if (entityGallery) 6.dp else 10.dp,
            vertical = if (entityGallery) 4.dp else 8.dp,
        ),
        modifier = modifier
            .controllerFocusRing(
                shape = MaterialTheme.shapes.large,
                focused = active,
            )
            .semantics {
                contentDescription = "$label: $chipLabel filter, tap to change"
                if (disabled) disabled()
            },
    ) {
        // The weight with fill = false lets the column shrink, so long text is ellipsized and the
        // trailing dropdown arrow keeps its space.
        Column(Modifier.weight(1f, fill = false)) {
            Text(
                label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
            // In entity gallery mode, a 17 dp pets icon described by chipLabel stands in for
            // selectedContent, which is then ignored.
            if (entityGallery) {
                Icon(
                    imageVector = Icons.Outlined.Pets,
                    contentDescription = chipLabel,
                    modifier = Modifier.size(17.dp),
                )
            } else {
                selectedContent()
            }
        }
        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
    }
}

@Composable
private fun NationalDexFilterSheet(
    state: NationalDexUiState,
    store: NationalDexStore,
    detailsVisible: Boolean,
    focusController: Boolean,
    initialTarget: NationalDexFilterTarget?,
    activeTarget: NationalDexFilterTarget?,
    onDismiss: () -> Unit,
) {
    val view = LocalView.current
    // Remembered per view, so the lambda is only rebuilt when the hosting view changes.
    val haptic: (Int) -> Unit = remember(view) {
        { constant -> view.performHapticFeedback(constant) }
    }
    // Used both when the sheet is dismissed and by "Show results". The filter target is reset to
    // SUMMARY only under controller focus.
    val dismiss = {
        if (focusController) store.setFilterTarget(NationalDexFilterTarget.SUMMARY)
        onDismiss()
    }
    ModalBottomSheet(
        onDismissRequest = dismiss,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DexSheetHeader("Filters", "Combine type, ownership, search, and open details.")
            // Each keystroke goes straight to store.updateSearch; the field shows state.search as
            // it is now.
            TargetSearchField(
                value = state.search,
                onValueChange = store::updateSearch,
                target = NationalDexFilterTarget.SEARCH,
                activeTarget = activeTarget,
                modifier = Modifier.testTag("national-dex-sheet-search"),
            )
            // Type and appearance open the same dialog: showShiny is false here and true for
            // appearance below.
            TypeFilter(
                state,
                Modifier
                    .fillMaxWidth()
                    .testTag("national-dex-sheet-filter-type"),
                active = activeTarget == NationalDexFilterTarget.TYPE,
            ) { store.showTypeDialog(showShiny = false) }
            OwnershipFilter(
                state,
                Modifier
                    .fillMaxWidth()
                    .testTag("national-dex-sheet-filter-ownership"),
                active = activeTarget == NationalDexFilterTarget.OWNERSHIP,
            ) { store.showOwnership() }
            AppearanceFilter(
                state,
                Modifier
                    .fillMaxWidth()
                    .testTag("national-dex-sheet-filter-appearance"),
                active = activeTarget == NationalDexFilterTarget.APPEARANCE,
            ) {
                store.showTypeDialog(showShiny = true)
            }
            // Unlike the other filters, this one is given the store itself and acts on it. It is
            // told whether the controller is the primary input.
            FormsFilter(
                state = state,
                store = store,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("national-dex-sheet-filter-forms"),
                compact = true,
                active = activeTarget == NationalDexFilterTarget.FORMS,
                controllerPrimary = focusController,
            )
            // The haptic is chosen from viewMode before the toggle runs: ENTITY gives TOGGLE_ON,
            // any other mode gives TOGGLE_OFF.
            OutlinedButton(
                onClick = {
                    haptic(
                        if (state.viewMode == DexViewMode.ENTITY) HapticFeedbackConstants.TOGGLE_ON
                        else HapticFeedbackConstants.TOGGLE_OFF,
                    )
                    store.toggleViewMode()
                },
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("national-dex-sheet-view-mode"),
            ) {
                // The label shows the mode in state when composed; it updates once the toggled
                // state recomposes the sheet.
                Text(
                    if (state.viewMode == DexViewMode.ENTITY) "Entity gallery active"
                    else "Species gallery active",
                )
            }
            TextButton(
                onClick = {
                    haptic(HapticFeedbackConstants.CONFIRM)
                    if (focusController) {
                        // Under controller focus, the results zone is focused before the result
                        // index is set. dismiss then resets the filter target to SUMMARY.
                        store.focusControllerZone(NationalDexControllerZone.RESULTS)
                        // The stored focused index is passed with the count of entries now visible
                        // under the filters, so the focused result is worked out from the filtered
                        // list.
                        store.focusResult(clampNationalDexResultIndex(state.focusedResultIndex, visibleNationalDexEntries(state).size))
                    }
                    dismiss()
                },
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("national-dex-sheet-show-results"),
            ) {
                Text("Show results")
            }
            // Shown only while details are open. The button hides them but leaves the sheet open.
            if (detailsVisible) {
                Button(
                    onClick = {
                        haptic(HapticFeedbackConstants.CONFIRM)
                        store.hideDetails()
                    },
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("national-dex-sheet-close-details"),
                ) {
                    Text("Close details")
                }
            }
        }
    }
}
