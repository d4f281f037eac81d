/*
 * Renders the National Dex screen: a progress header with a sync menu, filter buttons, a grid of
 * species variant cards sized from the available width, and details, import-guide and
 * controller-help dialogs. NationalDexScreen keeps the filter modes, the controller cursor and the
 * dialog flags as remembered state. From the library and transfer inputs it derives the filtered
 * variant list, the scope summary and the upload readiness, then passes them down, and child
 * composables report changes back through lambdas. Key events are handled in two layers: the
 * screen's preview handler toggles help and opens the cursor card's details, and each card's
 * handler moves the cursor through sendHoverToController. Sync and cleanup actions are forwarded
 * to the caller's callbacks.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import dev.renvaro.android.dex.DexAppearanceMode
import dev.renvaro.android.dex.isOwnedForAppearance
import dev.renvaro.android.dex.ownedCountForAppearance
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.ui.theme.renvaRoColors
import kotlin.math.floor
import kotlin.math.max

/**
 * Screen state lives in remember, so it survives recomposition but resets when the composable
 * leaves composition. library and transfer are read on each recomposition and feed the remembered
 * derived values below.
 */
@Composable
fun NationalDexScreen(
    library: DexonLibraryState,
    transfer: DexTransferState,
    onImportSavedPackages: () -> Unit,
    onAutoMatch: () -> Unit,
    onPairAndUpload: () -> Unit,
    onUploadPaired: () -> Unit,
    onClearGhostAssignment: () -> Unit,
    onClearBoxGhostEntry: (String, Int) -> Unit,
    onClearLocalGhostEntry: (String) -> Unit,
    onClearGhostCloud: () -> Unit,
    librarySummary: String,
    modifier: Modifier = Modifier
) {
    var scanMode by remember { mutableStateOf(NationalDexScanMode.OWNED) }
    var appearanceMode by remember { mutableStateOf(DexAppearanceMode.NORMAL) }
    var regionMode by remember { mutableStateOf(NationalDexRegionMode.GLOBAL) }
    // Id of the card under the controller cursor. Arrow keys on a card and clicks both move it,
    // and the screen's select-key branch reads it to open details.
    var focusedVariantId by remember { mutableStateOf<String?>(null) }
    // Set by onFocusChanged on the grid using hasFocus, so it is true while the grid or any card
    // inside it holds focus.
    var gridHasFocus by remember { mutableStateOf(false) }
    // Id of the variant whose details dialog is requested. Null means no dialog. The matching card
    // is also drawn and announced as selected.
    var dialogVariantId by remember { mutableStateOf<String?>(null) }
    var showImportGuide by remember { mutableStateOf(false) }
    // Toggled by Spacebar at screen level and cleared by the dismiss paths below. While it is
    // true, arrow keys close help instead of moving the cursor.
    var showControllerHelp by remember { mutableStateOf(false) }

    val localPackages = library.packages
    val catalog = library.catalog
    val matches = library.matches
    // Recomputed only when localPackages or catalog change, and reused by the readiness, variant
    // list and scope summary below.
    val currentMatches = remember(localPackages, catalog) { matches(localPackages, catalog) }
    // Rows come from one of two sources. A non-empty sync plan is used as-is in plan order;
    // otherwise rows are built from catalog matches and then sorted.
    val uploadReadiness = remember(catalog, currentMatches, transfer.syncPlan) {
        val rows = if (transfer.syncPlan.isNotEmpty()) {
            transfer.syncPlan.map { entry ->
                NationalDexUploadReadinessRow(
                    variantId = "${entry.species.nationalDex}-${entry.appearance.name.lowercase()}",
                    appearance = entry.appearance,
                    species = entry.species.name,
                    nationalDex = entry.species.nationalDex,
                    status = entry.status,
                    acquiredAtLabel = entry.acquiredAtLabel,
                    detail = entry.package_.humanLabel,
                )
            }
        } else {
            // In this branch the status is only ever "Uploaded" or "Ready", taken from each
            // matched variant's uploaded flag. Sorting is alphabetical by appearance enum name,
            // then by dex number within each appearance.
            catalog
                .flatMap { matches(it, currentMatches) }
                .map { variant ->
                    NationalDexUploadReadinessRow(
                        variantId = variant.variant.id,
                        appearance = variant.appearance,
                        species = variant.species.name,
                        nationalDex = variant.species.nationalDex,
                        status = if (variant.uploaded) "Uploaded" else "Ready",
                        acquiredAtLabel = variant.acquiredAtLabel,
                        detail = variant.sourceLabel,
                    )
                }
                .sortedWith(compareBy<NationalDexUploadReadinessRow> { it.appearance.name }.thenBy { it.nationalDex })
        }
        // The single summary object that the header chip, its enabled flag and the readiness
        // dialog all read.
        summarizeNationalDexUploadReadiness(rows)
    }
    // Filtered list shown in the grid. It is recomputed on any filter change and also drives
    // cursor movement and the details lookup.
    val variants = remember(catalog, currentMatches, scanMode, appearanceMode, regionMode) {
        nationalDexVariantsForScan(catalog, currentMatches, scanMode, appearanceMode, regionMode)
    }
    // Uses the same five keys as the variant list, so the header counts follow the same filters as
    // the grid.
    val scopeSummary = remember(catalog, currentMatches, scanMode, appearanceMode, regionMode) {
        nationalDexScopeSummary(catalog, currentMatches, scanMode, appearanceMode, regionMode)
    }
    // The lookup searches the filtered list only. If a filter change drops that variant, this
    // becomes null and no dialog is shown, while dialogVariantId keeps its old value.
    val selectedVariant = remember(variants, dialogVariantId) {
        variants.firstOrNull { it.variant.id == dialogVariantId }
    }

    // BoxWithConstraints exposes maxWidth, which every grid size below is derived from.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                val key = event.key
                // As a preview handler on the outer box, it sees each key event before the focused
                // card does. Returning true consumes the event.
                when {
                    // Spacebar toggles help from anywhere on the screen, and the event is
                    // consumed.
                    key == Key.Spacebar && event.isActionDown -> {
                        showControllerHelp = !showControllerHelp
                        true
                    }

                    // While help is open, Escape or any arrow closes it and is consumed, so that
                    // arrow press does not also reach a card and move the cursor.
                    showControllerHelp && (key == Key.Escape || key == Key.DirectionUp || key == Key.DirectionDown || key == Key.DirectionLeft || key == Key.DirectionRight) && event.isActionDown -> {
                        showControllerHelp = false
                        true
                    }

                    // Returns false when no card has controller focus or key focus has left the
                    // grid, so the select key keeps travelling to the focused child instead of
                    // being swallowed.
                    isControllerSelectKey(key) && event.isActionDown && gridHasFocus -> {
                        // On success, dialogVariantId takes the cursor id, which opens the details
                        // dialog and marks that card selected.
                        focusedVariantId?.let { variantId ->
                            dialogVariantId = variantId
                            true
                        } ?: false
                    }

                    else -> false
                }
            }
            .clipToBounds(),
    ) {
        // The 720dp breakpoint switches padding, minimum cell width, aspect ratio and card height
        // bounds together.
        val isWideScreen = maxWidth >= 720.dp
        val horizontalPadding = if (isWideScreen) 24.dp else 16.dp
        val verticalPadding = if (isWideScreen) 20.dp else 16.dp
        val gridBottomInset = if (isWideScreen) 12.dp else 0.dp
        val gridMinCellDp = if (isWideScreen) 260.dp else 220.dp
        val gridHorizontalInset = 12.dp
        val gridAvailableDp = maxWidth - (horizontalPadding * 2)
        // Each cell is counted as its minimum width plus one 8dp gap, with one extra gap added to
        // the width because n cells only have n-1 gaps. For example, maxWidth 1000dp on the wide
        // layout leaves 952dp, and floor(960/268) gives 3 columns. The max with 1 keeps at least
        // one column on very narrow widths.
        val gridCellCount = max(
            1,
            floor(((gridAvailableDp + 8.dp).value / (gridMinCellDp + 8.dp).value)).toInt(),
        )
        // Shares the space left after both 12dp insets and the gaps. In the 3-column example, (952
        // - 24 - 16) / 3 = 304dp per cell.
        val gridCellWidthDp = (
            gridAvailableDp -
                (gridHorizontalInset * 2) -
                (8.dp * (gridCellCount - 1))
            ) / gridCellCount
        // Cards are taller than wide (width / ratio), then clamped. 304dp / 0.95 is about 320dp,
        // which is clamped down to 184dp. A 400dp narrow screen gives 1 column of 344dp, and 344 /
        // 0.76 is about 453dp, clamped to 148dp.
        val gridAspectRatio = if (isWideScreen) 0.95f else 0.76f
        val cardHeightDp = (gridCellWidthDp / gridAspectRatio).coerceIn(
            if (isWideScreen) 132.dp else 116.dp,
            if (isWideScreen) 184.dp else 148.dp,
        )
        // The badge shows once any catalog entry exists or any local package has BOXED status. It
        // is re-evaluated only when catalog or localPackages change.
        val showSnapshotBadge = remember(catalog, localPackages) {
            catalog.isNotEmpty() || localPackages.any { it.status == PackageStatus.BOXED }
        }

        // Handles key-downs coming from inside a card. The help-dismiss check runs first, so while
        // help is open an arrow closes it instead of moving the cursor. Unhandled keys return
        // false and continue to the card.
        fun sendHoverToController(key: Key): Boolean {
            if (showControllerHelp && (key == Key.Escape || key == Key.DirectionUp || key == Key.DirectionDown || key == Key.DirectionLeft || key == Key.DirectionRight)) {
                showControllerHelp = false
                return true
            }
            return when (key) {
                Key.Spacebar -> {
                    showControllerHelp = !showControllerHelp
                    true
                }

                Key.DirectionLeft, Key.DirectionRight, Key.DirectionUp, Key.DirectionDown -> {
                    // nationalDexControllerMovedId receives the column count so vertical moves can
                    // step a whole row. Its result replaces the cursor id, and the arrow is
                    // consumed so it does not travel further.
                    focusedVariantId = nationalDexControllerMovedId(variants, key, gridCellCount, focusedVariantId)
                    true
                }

                else -> false
            }
        }

        // Bottom padding is gridBottomInset rather than verticalPadding: 12dp on wide screens and
        // 0 on narrow ones, where the grid runs to the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontalPadding, verticalPadding, horizontalPadding, gridBottomInset)
                .clipToBounds(),
        ) {
            // The header gets counts and readiness already computed here, plus every sync callback
            // unchanged. Only the region change and import-guide opening write back into this
            // screen's state.
            NationalDexProgressHeader(
                scopeSummary = scopeSummary,
                regionMode = regionMode,
                uploadReadiness = uploadReadiness,
                transferBusy = transfer.running,
                availableCloudPackages = countAvailableSavedCloudPackages(localPackages, transfer.syncPlan),
                pairedPhoneName = transfer.pairedPhoneName,
                transferLog = transfer.log,
                onImportSavedPackages = onImportSavedPackages,
                onAutoMatch = onAutoMatch,
                onPairAndUpload = onPairAndUpload,
                onUploadPaired = onUploadPaired,
                onClearGhostAssignment = onClearGhostAssignment,
                onClearBoxGhostEntry = onClearBoxGhostEntry,
                onClearLocalGhostEntry = onClearLocalGhostEntry,
                onClearGhostCloud = onClearGhostCloud,
                librarySummary = librarySummary,
                onRegionModeChange = { regionMode = it },
                onOpenImportGuide = { showImportGuide = true },
            )

            // The filters read and write the screen's mode state through the paired value/callback
            // arguments. Region is display-only here; it is changed from the header menu.
            NationalDexFilters(
                scanMode = scanMode,
                onScanModeChange = { scanMode = it },
                appearanceMode = appearanceMode,
                onAppearanceModeChange = { appearanceMode = it },
                regionMode = regionMode,
                modifier = Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth(),
            )

            // The empty state takes the same weighted slot as the grid, so the header and filters
            // stay in place when nothing matches.
            if (variants.isEmpty()) {
                NationalDexEmptyState(
                    scanMode = scanMode,
                    catalogImported = catalog.isNotEmpty(),
                    onOpenImportGuide = { showImportGuide = true },
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 20.dp),
                )
            } else {
                // A fixed column count equal to gridCellCount keeps the rendered rows aligned with
                // the row arithmetic used for arrow-key movement.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(gridCellCount),
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .weight(1f)
                        .onFocusChanged { gridHasFocus = it.hasFocus },
                    contentPadding = PaddingValues(
                        start = gridHorizontalInset,
                        top = 0.dp,
                        end = gridHorizontalInset,
                        bottom = if (isWideScreen) 16.dp else 0.dp,
                    ),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying items by variant id keeps each card's remembered focus and hover
                    // state attached to its own variant when filters reorder or shrink the list.
                    items(
                        variants,
                        key = { it.variant.id },
                        contentType = { if (nationalDexCompactCards()) "compact" else "standard" },
                    ) { variant ->
                        NationalDexCard(
                            variant = variant,
                            mode = appearanceMode,
                            selected = dialogVariantId == variant.variant.id,
                            selectable = true,
                            controllerFocused = focusedVariantId == variant.variant.id,
                            enabled = true,
                            compact = nationalDexCompactCards(),
                            height = cardHeightDp,
                            onClick = { clicked ->
                                focusedVariantId = clicked.variant.id
                                dialogVariantId = clicked.variant.id
                            },
                            modifier = Modifier.onPreviewKeyEvent { event ->
                                if (event.isActionDown) {
                                    // Only key-down events are passed on. Key-up always returns
                                    // false and is never consumed here.
                                    sendHoverToController(event.key)
                                } else {
                                    false
                                }
                            },
                        )
                    }
                }

                // Placed after the grid inside the Column and aligned to the end, so it sits under
                // the grid's bottom-right corner.
                if (showSnapshotBadge) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.End)
                            .padding(end = 0.dp, top = 8.dp),
                        shape = RoundedCornerShape(24.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.primary,
                    ) {
                        Text(
                            text = "Dex snapshot",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }

    // Drawn outside BoxWithConstraints, so the screen-level key handler does not govern it. In the
    // dialog, the controller select key closes it.
    if (selectedVariant != null) {
        NationalDexDetailsDialog(
            variant = selectedVariant,
            appearanceMode = appearanceMode,
            onDismiss = { dialogVariantId = null },
            modifier = Modifier.onPreviewKeyEvent { event ->
                if (event.isActionDown && isControllerSelectKey(event.key)) {
                    // Clearing the id hides the dialog and removes the selected marking from the
                    // card. The cursor id is left unchanged.
                    dialogVariantId = null
                    true
                } else {
                    false
                }
            },
        )
    }

    // Opened both from the empty state and from the header's guide callback. The select key
    // dismisses it.
    if (showImportGuide) {
        NationalDexSourceGuideDialog(
            onDismiss = { showImportGuide = false },
            modifier = Modifier.onPreviewKeyEvent { event ->
                if (event.isActionDown && isControllerSelectKey(event.key)) {
                    showImportGuide = false
                    true
                } else {
                    false
                }
            },
        )
    }

    // Uses the dismiss-key set rather than the select key, so the keys that close help differ from
    // those that close the other two dialogs.
    if (showControllerHelp) {
        ControllerHelpDialog(
            routeLabel = "National Dex",
            onDismiss = { showControllerHelp = false },
            modifier = Modifier.onPreviewKeyEvent { event ->
                if (event.isActionDown && isControllerDismissKey(event.key)) {
                    showControllerHelp = false
                    true
                } else {
                    false
                }
            },
        )
    }
}

/**
 * Lays out the progress disc and count on the left, the readiness chip centred, and the menu
 * button on the right. It owns its own menu and guide flags.
 */
@Composable
private fun NationalDexProgressHeader(
    scopeSummary: NationalDexScopeSummary,
    regionMode: NationalDexRegionMode,
    uploadReadiness: NationalDexUploadReadinessSummary,
    transferBusy: Boolean,
    availableCloudPackages: Int,
    pairedPhoneName: String?,
    transferLog: String,
    onImportSavedPackages: () -> Unit,
    onAutoMatch: () -> Unit,
    onPairAndUpload: () -> Unit,
    onUploadPaired: () -> Unit,
    onClearGhostAssignment: () -> Unit,
    onClearBoxGhostEntry: (String, Int) -> Unit,
    onClearLocalGhostEntry: (String) -> Unit,
    onClearGhostCloud: () -> Unit,
    librarySummary: String,
    onRegionModeChange: (NationalDexRegionMode) -> Unit,
    onOpenImportGuide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var menuOpen by remember { mutableStateOf(false) }
    // The header's own guide dialog flag, separate from the screen's showImportGuide flag.
    var guideVisible by remember { mutableStateOf(false) }

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Percent text comes from captured over total for the current scope.
            DexMetalDisc(
                text = nationalDexPercentText(scopeSummary.capturedCount, scopeSummary.totalCount),
                size = 88.dp,
                textStyle = MaterialTheme.typography.headlineMedium,
            )
            // Both numbers go through nationalDexMajorCountText. maxLines 1 with an ellipsis keeps
            // the row to one line on narrow screens.
            Text(
                text = "${nationalDexMajorCountText(scopeSummary.capturedCount)} / ${nationalDexMajorCountText(scopeSummary.totalCount)}",
                modifier = Modifier.padding(start = 22.dp),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // weight(1f) makes this row take all width between the count and the menu button, so the
        // chip is centred in that gap.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Center,
        ) {
            // The chip is enabled only when showNationalDexUploadReadinessWarning is true, which
            // also switches its colours and icon.
            NationalDexUploadReadinessButton(
                summary = uploadReadiness,
                enabled = showNationalDexUploadReadinessWarning(uploadReadiness),
                modifier = Modifier.padding(start = 12.dp),
            )
        }
        Box {
            NationalDexMetalMenuButton(
                onClick = { menuOpen = true },
            )
            // The menu is anchored inside the same Box as the button, so it opens next to it.
            // Picking a region closes the menu after forwarding the new mode.
            NationalDexSyncMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                regionMode = regionMode,
                onRegionModeChange = {
                    onRegionModeChange(it)
                    menuOpen = false
                },
                syncState = NationalDexSyncMenuState(
                    transferBusy = transferBusy,
                    pairedPhoneName = pairedPhoneName,
                    availableCloudPackages = availableCloudPackages,
                    transferLog = transferLog,
                    librarySummary = librarySummary,
                ),
                onMenuAction = {
                    menuOpen = false
                    when (it) {
                        // Every action runs after menuOpen is set to false, so the menu is closed
                        // before any callback runs.
                        NationalDexSyncMenuAction.IMPORT_SAVES -> onImportSavedPackages()
                        NationalDexSyncMenuAction.AUTO_MATCH -> onAutoMatch()
                        NationalDexSyncMenuAction.PAIR_UPLOAD -> onPairAndUpload()
                        NationalDexSyncMenuAction.UPLOAD_PAIRED -> onUploadPaired()
                        NationalDexSyncMenuAction.CLEAR_GHOST_BOX -> onClearGhostAssignment()
                        NationalDexSyncMenuAction.CLEAR_GHOST_CLOUD -> onClearGhostCloud()
                        NationalDexSyncMenuAction.OPEN_LIBRARY -> Unit
                        // Opens the header's local guide dialog rather than calling a caller
                        // callback.
                        NationalDexSyncMenuAction.OPEN_GUIDE -> guideVisible = true
                    }
                },
            )
        }
    }

    // The local guide's onOpenSourceGuide raises the screen-level showImportGuide flag, which can
    // open the second guide dialog.
    if (guideVisible) {
        NationalDexSourceGuideDialog(
            onDismiss = { guideVisible = false },
            onOpenSourceGuide = onOpenImportGuide,
        )
    }
}

/**
 * A circular button with a 1dp outline. mergeDescendants exposes the inner icon's "More"
 * description as the button's label.
 */
@Composable
private fun NationalDexMetalMenuButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.semantics(mergeDescendants = true) {},
        onClick = onClick,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Box(
            modifier = Modifier.padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Menu,
                contentDescription = "More",
            )
        }
    }
}

/**
 * Shows the readiness chip and owns the flag for its dialog. enabled controls clickability,
 * colours and icon together.
 */
@Composable
private fun NationalDexUploadReadinessButton(
    summary: NationalDexUploadReadinessSummary,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = renvaRoColors()
    var dialogOpen by remember { mutableStateOf(false) }

    // When disabled, the Surface ignores clicks, so dialogOpen cannot be set from this chip.
    Surface(
        modifier = modifier,
        onClick = { dialogOpen = true },
        enabled = enabled,
        shape = CircleShape,
        color = if (enabled) colors.cloudContainer else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (enabled) colors.cloud else MaterialTheme.colorScheme.onSurfaceVariant,
        border = BorderStroke(
            1.dp,
            if (enabled) colors.pending else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Warning icon when the warning applies, check icon otherwise. The icon has no
            // description because the text label carries the meaning.
            Icon(
                imageVector = if (enabled) Icons.Filled.Warning else Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Text(
                text = nationalDexUploadReadinessChipLabel(summary),
                modifier = Modifier.padding(start = 8.dp),
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    if (dialogOpen) {
        // warningEnabled receives the same enabled flag, and the dialog uses it to choose which
        // row list to show.
        NationalDexUploadReadinessDialog(
            summary = summary,
            warningEnabled = enabled,
            onDismiss = { dialogOpen = false },
        )
    }
}

@Composable
private fun NationalDexUploadReadinessDialog(
    summary: NationalDexUploadReadinessSummary,
    warningEnabled: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shows only the warning rows when the warning applies, otherwise every row.
    val rows = if (warningEnabled) summary.warningRows else summary.rows
    // The text column is capped at 520dp and scrolls, so long row lists do not push the Done
    // button off screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Done")
            }
        },
        title = { Text(nationalDexUploadReadinessDialogTitle(summary)) },
        text = {
            Column(
                modifier = modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(nationalDexUploadReadinessDialogBody(summary))
                Text(nationalDexUploadReadinessAppearanceLine(summary), fontWeight = FontWeight.SemiBold)
                Text(nationalDexUploadReadinessNextAction(summary), color = MaterialTheme.colorScheme.primary)
                // Lists at most eight rows. The remainder is reported as a count below.
                rows.take(8).forEach { row ->
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            // Pads the dex number to four digits, so 25 shows as "#0025". Numbers
                            // of four or more digits are shown unchanged.
                            Text("#${row.nationalDex.toString().padStart(4, '0')} ${row.species}", fontWeight = FontWeight.SemiBold)
                            Text("${row.appearance.label} | ${row.detail}")
                            Text("${row.status} | ${row.acquiredAtLabel}")
                        }
                    }
                }
                // For example, 11 rows show 8 cards followed by "+3 more".
                if (rows.size > 8) {
                    Text("+${rows.size - 8} more", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
    )
}

/**
 * Renders one button row for scan mode, one for appearance mode, and a region chip. The filters
 * hold no state of their own.
 */
@Composable
private fun NationalDexFilters(
    scanMode: NationalDexScanMode,
    onScanModeChange: (NationalDexScanMode) -> Unit,
    appearanceMode: DexAppearanceMode,
    onAppearanceModeChange: (DexAppearanceMode) -> Unit,
    regionMode: NationalDexRegionMode,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            Row(
                modifier = Modifier.padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // One button per enum entry, in declaration order. The active mode gets the
                // default button colours; the others blend into the surrounding surface.
                NationalDexScanMode.entries.forEach { mode ->
                    Button(
                        onClick = { onScanModeChange(mode) },
                        colors = if (scanMode == mode) {
                            ButtonDefaults.buttonColors()
                        } else {
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                    ) {
                        Text(mode.label)
                    }
                }
            }
        }

        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ) {
            Row(
                modifier = Modifier.padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Same pattern as the scan-mode row, driven by DexAppearanceMode entries.
                DexAppearanceMode.entries.forEach { mode ->
                    Button(
                        onClick = { onAppearanceModeChange(mode) },
                        colors = if (appearanceMode == mode) {
                            ButtonDefaults.buttonColors()
                        } else {
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                    ) {
                        Text(mode.label)
                    }
                }
            }
        }

        // The region chip appears only for non-global regions, labelled with the region label plus
        // "Dex".
        if (regionMode != NationalDexRegionMode.GLOBAL) {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            ) {
                Text(
                    text = "${regionMode.label} Dex",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * Draws one variant card. Focus, hover and the controller cursor are combined into a single
 * highlight state, and ownership for the current appearance mode sets the colours, labels and
 * sprite filter.
 */
@Composable
private fun NationalDexCard(
    variant: NationalDexVariant,
    mode: DexAppearanceMode,
    selected: Boolean,
    selectable: Boolean,
    controllerFocused: Boolean,
    enabled: Boolean,
    compact: Boolean,
    height: Dp,
    onClick: (NationalDexVariant) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tracks real focus on this card. It is keyed per item in the grid, so it stays with its
    // variant.
    var cardFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Keyboard focus, pointer hover and the controller cursor all count as the same highlight.
    val hasDesktopFocus = cardFocused || hovered || controllerFocused
    val ownedCount = ownedCountForAppearance(variant, mode)
    val owned = isOwnedForAppearance(variant, mode)
    // True only in SHINY mode when ownership holds for that mode. It selects the shiny sprite
    // below.
    val shinyGhost = mode == DexAppearanceMode.SHINY && owned
    // The policy maps ownership and highlight to the outline, sprite saturation and whether clicks
    // are accepted.
    val cardVisual = nationalDexCardVisualPolicy(owned, hasDesktopFocus)
    // Border priority: highlight at 3dp, then selected at 2dp, then the owned outline at 2dp,
    // otherwise a 1dp outline.
    val border = when {
        hasDesktopFocus -> BorderStroke(3.dp, MaterialTheme.renvaRoColors.focusRing)
        selected -> BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
        cardVisual.outline == NationalDexCardOutline.OWNED -> BorderStroke(2.dp, MaterialTheme.colorScheme.secondary)
        else -> BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    }
    // NORMAL mode reports the mode-specific count and mentions shiny copies when no normal copy is
    // owned. SHINY mode reports shinyCount. Any other mode uses the variant's overall ownedCount
    // plus shiny.
    val ownedLabel = when {
        mode == DexAppearanceMode.NORMAL && owned -> "$ownedCount normal owned"
        mode == DexAppearanceMode.NORMAL -> buildString {
            append("no normal copy owned")
            if (variant.shinyCount > 0) append(", ${variant.shinyCount} shiny owned")
        }
        mode == DexAppearanceMode.SHINY && owned -> "${variant.shinyCount} shiny owned"
        mode == DexAppearanceMode.SHINY -> "no shiny owned"
        owned -> buildString {
            append("${variant.ownedCount} owned")
            if (variant.shinyCount > 0) append(", ${variant.shinyCount} shiny")
        }
        else -> "missing"
    }
    // Unowned cards use the muted onSurfaceVariant colour for all their text.
    val contentColor = if (owned) {
        MaterialTheme.colorScheme.onSurface
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Sprites are desaturated when the visual policy asks for less than full saturation.
    val colorFilter = androidx.compose.runtime.remember(cardVisual.spriteSaturation) {
        // Saturation of 1 or above yields no filter, so the sprite draws untouched. Lower values,
        // down to 0 for greyscale, go through a ColorMatrix.
        if (cardVisual.spriteSaturation >= 1f) {
            null
        } else {
            ColorFilter.colorMatrix(ColorMatrix().apply {
                setToSaturation(cardVisual.spriteSaturation)
            })
        }
    }

    // Clicks require both the enabled argument and the policy's interactionEnabled. Hover tracking
    // follows enabled alone.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .onFocusChanged { cardFocused = it.isFocused }
            .hoverable(interactionSource, enabled = enabled)
            .semantics(mergeDescendants = false) {
                // Semantics are not merged, so the sprite images keep their own descriptions next
                // to the card's description.
                role = Role.Button
                contentDescription = "${variant.displayName}, $ownedLabel"
                // The selected state is exposed only for selectable cards, so non-selectable cards
                // report no selection at all.
                if (selectable) {
                    this.selected = selected
                }
                // Controller focus wins over selected in the spoken state. Otherwise the owned
                // label alone is announced.
                stateDescription = when {
                    controllerFocused -> "$ownedLabel, controller focus"
                    selected -> "$ownedLabel, selected"
                    else -> ownedLabel
                }
            }
            .clickable(
                enabled = enabled && cardVisual.interactionEnabled,
                onClick = { onClick(variant) },
            ),
        shape = RoundedCornerShape(if (compact) 11.dp else 14.dp),
        color = if (owned) MaterialTheme.renvaRoColors.cloudContainer else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = contentColor,
        tonalElevation = if (hasDesktopFocus) 6.dp else 1.dp,
        shadowElevation = 0.dp,
        border = border,
    ) {
        // The region label, the weighted sprite box, the number, the name and the count line stack
        // vertically. The sprite box takes whatever height is left.
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = variant.regionLabel,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // If shinyImageUrl is null, the normal sprite is shown even in shiny mode.
                if (shinyGhost && variant.shinyImageUrl != null) {
                    AsyncImage(
                        model = variant.shinyImageUrl,
                        contentDescription = "${variant.species.name} shiny sprite",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        colorFilter = colorFilter,
                    )
                } else {
                    AsyncImage(
                        model = variant.normalImageUrl,
                        contentDescription = "${variant.species.name} sprite",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        colorFilter = colorFilter,
                    )
                }
            }
            // Same four-digit padding as the readiness rows, so 7 shows as "#0007".
            Text(
                text = "#${variant.species.nationalDex.toString().padStart(4, '0')}",
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = variant.species.name,
                maxLines = if (compact) 1 else 2,
                style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
            )
            // Any unowned card shows "missing". NORMAL shows the uncapped mode count against the
            // target. SHINY and other modes cap each count at 1 with minOf, so a shinyCount of 3
            // shows as 1.
            Text(
                text = when {
                    !owned -> "missing"
                    mode == DexAppearanceMode.NORMAL -> "$ownedCount/$NATIONAL_DEX_NORMAL_TARGET_PER_SPECIES"
                    mode == DexAppearanceMode.SHINY -> "${minOf(1, variant.shinyCount)}/$NATIONAL_DEX_SHINY_TARGET_PER_SPECIES"
                    else -> "${minOf(1, variant.ownedCount)}/$NATIONAL_DEX_NORMAL_TARGET_PER_SPECIES | ${minOf(1, variant.shinyCount)}/$NATIONAL_DEX_SHINY_TARGET_PER_SPECIES"
                },
                style = MaterialTheme.typography.labelSmall,
                color = if (owned) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Shown when the filtered list is empty. The title and body come from the scan mode, and the
 * import guide is always offered.
 */
@Composable
private fun NationalDexEmptyState(
    scanMode: NationalDexScanMode,
    catalogImported: Boolean,
    onOpenImportGuide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Compact viewports pin the message to the top with a small offset. Wider ones centre it, with
    // the column capped at 520dp.
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = if (isCompactViewport(maxWidth)) Alignment.TopCenter else Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 520.dp)
                .padding(top = if (isCompactViewport(maxWidth)) 8.dp else 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = scanMode.emptyTitle,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // In ALL mode with no catalog imported, the generic empty text is replaced by a prompt
            // to import the source first.
            Text(
                text = if (
                    scanMode == NationalDexScanMode.ALL &&
                    !catalogImported
                ) {
                    "Import the required source you need to use to display your Dexons."
                } else {
                    scanMode.emptyBody
                },
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(onClick = onOpenImportGuide) {
                Text("Open import guide")
            }
        }
    }
}
