/*
 * Draws the Pokémon overview panel: a header row, a divider, then either an empty prompt or the
 * focused Pokémon's hero and details. PokemonOverviewPanel measures its own space with
 * BoxWithConstraints and uses two small predicates to choose between a side-by-side row and one
 * stacked scrolling column. Two scroll states are seeded from the given offsets and watched with
 * snapshotFlow. Their values pass through DetailScrollCollector and MoveScrollCollector to the
 * newest callbacks. OverviewDetails lists only the facts that are present, then a fixed six-row
 * IV/EV table, and OverviewMoves draws one row per move.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import dev.renvaro.android.ui.theme.renvaRoColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.workspace.displayName

/**
 * A null pokemon still shows the header, with a null title. The scroll offsets start both
 * scrolls where the store last saw them, and every change is reported back through the
 * collectors.
 */
@Composable
internal fun PokemonOverviewPanel(
    pokemon: PcPokemon?,
    locationLabel: String?,
    onClose: () -> Unit,
    onOpenActions: (() -> Unit)?,
    modifier: Modifier,
    compactLandscape: Boolean,
    detailScrollOffset: Int,
    moveScrollOffset: Int,
    onDetailScroll: (Int) -> Unit,
    onMoveScroll: (Int) -> Unit,
    actionMenuContent: @Composable () -> Unit
) {
    // rememberScrollState uses its initial value only when the state is first created, so later
    // changes to detailScrollOffset do not move a scroll that already exists.
    val detailScrollState = rememberScrollState(detailScrollOffset)
    val moveScrollState = rememberScrollState(moveScrollOffset)
    // rememberUpdatedState keeps the newest lambda, so the long-running effects below call the
    // current callback without being restarted when the caller passes a new one.
    val currentDetailScrollCallback = rememberUpdatedState(onDetailScroll)
    val currentMoveScrollCallback = rememberUpdatedState(onMoveScroll)
    // Each effect is keyed only on its scroll state object, so collection restarts only if that
    // instance changes. snapshotFlow emits the current offset first and then each distinct new
    // value.
    LaunchedEffect(detailScrollState) { snapshotFlow { detailScrollState.value }.collect(DetailScrollCollector(currentDetailScrollCallback)) }
    LaunchedEffect(moveScrollState) { snapshotFlow { moveScrollState.value }.collect(MoveScrollCollector(currentMoveScrollCallback)) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null title falls back to the "Pokémon Overview" text inside OverviewHeader.
        OverviewHeader(
            title = pokemon?.displayName,
            onClose = onClose,
            onOpenActions = onOpenActions,
            compactLandscape = compactLandscape
        )
        HorizontalDivider(color = MaterialTheme.renvaRoColors.divider.copy(alpha = 0.58f))

        // weight(1f) lets the empty prompt or the content take all the height left under the
        // header and divider.
        if (pokemon == null) {
            EmptyOverview(modifier = Modifier.weight(1f))
        } else {
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = if (compactLandscape) 8.dp else 12.dp, vertical = if (compactLandscape) 6.dp else 10.dp)
            ) {
                // Layout choice depends on the space actually available to the panel
                val wideLayout = useWideOverviewLayout(
                    maxWidth = maxWidth.value.toInt(),
                    maxHeight = maxHeight.value.toInt(),
                    compactLandscape = compactLandscape
                )
                // useWideOverviewLayout is true whenever compactLandscape is, so this flag equals
                // compactLandscape. For example, a 700dp-wide panel that is not compact gives wide
                // = true but compactMoveColumn = false.
                val compactMoveColumn = useCompactOverviewMoveColumn(
                    wideLayout = wideLayout,
                    compactLandscape = compactLandscape
                )
                // In the wide layout only the details column scrolls, while the hero keeps the
                // full height of the row.
                if (wideLayout) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(if (compactLandscape) 8.dp else 12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The hero width is clamped to 210–250dp in compact landscape and to
                        // 230–294dp otherwise, and the details take whatever width is left.
                        PokemonIdentityHero(
                            pokemon = pokemon,
                            locationLabel = locationLabel,
                            moveScrollState = moveScrollState,
                            modifier = Modifier
                                .widthIn(
                                    min = if (compactLandscape) 210.dp else 230.dp,
                                    max = if (compactLandscape) 250.dp else 294.dp
                                )
                                .fillMaxHeight(),
                            compactLandscape = compactLandscape,
                            compactMoveColumn = compactMoveColumn,
                            actionMenuContent = actionMenuContent
                        )
                        // The moves are listed at the top of the details except when the compact
                        // move column is used, so they are never shown in both places.
                        OverviewDetails(
                            pokemon = pokemon,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .verticalScroll(detailScrollState),
                            topMovesLayout = !compactMoveColumn
                        )
                    }
                } else {
                    // In the narrow layout the hero and details share detailScrollState, so they
                    // scroll together and restore the same offset as the details column in the
                    // wide layout.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(detailScrollState),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        PokemonIdentityHero(
                            pokemon = pokemon,
                            locationLabel = locationLabel,
                            moveScrollState = moveScrollState,
                            modifier = Modifier.fillMaxWidth(),
                            actionMenuContent = actionMenuContent
                        )
                        // With the default topMovesLayout = true, the moves always head the
                        // details here.
                        OverviewDetails(pokemon = pokemon)
                    }
                }
            }
        }
    }
}

// Title row of the overview: the Pokémon's name, the actions button when a Pokémon is focused,
// and close.
@Composable
private fun OverviewHeader(title: String?, onClose: () -> Unit, onOpenActions: (() -> Unit)?, compactLandscape: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = if (compactLandscape) 8.dp else 12.dp, vertical = if (compactLandscape) 2.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width not used by the icons, and a long name is cut
        // to one line with an ellipsis so the buttons stay at the end.
        Text(
            title ?: "Pokémon Overview",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The actions button appears only when a handler is supplied. Close is always shown.
        if (onOpenActions != null) {
            IconButton(onClick = onOpenActions) { Icon(Icons.Default.MoreVert, contentDescription = "Pokémon actions") }
        }
        IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close Pokémon Overview") }
    }
}

/**
 * Placeholder shown in place of the hero and details while no Pokémon is selected.
 */
@Composable
private fun EmptyOverview(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(
            "Select a Pokémon to see its overview.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

// Hero and details side by side in compact landscape or from 600dp wide.
private fun useWideOverviewLayout(maxWidth: Int, maxHeight: Int, compactLandscape: Boolean): Boolean =
    compactLandscape || maxWidth >= 600

// In the compact landscape side-by-side layout the moves sit in the hero column.
private fun useCompactOverviewMoveColumn(wideLayout: Boolean, compactLandscape: Boolean): Boolean =
    wideLayout && compactLandscape

// Details of the overview: the moves (unless the hero shows them), then identity, origin and the
// IV/EV table.
@Composable
private fun OverviewDetails(pokemon: PcPokemon, modifier: Modifier = Modifier, topMovesLayout: Boolean = true) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (topMovesLayout) OverviewMoves(pokemon)
        // listOfNotNull drops every null pair, so optional facts simply vanish. Nature and Ability
        // always produce a row. The held item prefers its name, then falls back to the id only
        // when it is above 0 (for example 12 gives "Item #12"), and otherwise the row is omitted.
        // The trainer row becomes "Name · 12345" when an id exists. Inside the Met lambda, it is
        // the location name, so level 5 gives "Route 1 · Lv. 5". The rows appear in the order
        // listed.
        listOfNotNull(
            "Nature" to readableValue(pokemon.nature),
            "Ability" to pokemon.ability,
            (pokemon.heldItemName ?: pokemon.heldItem.takeIf { it > 0 }?.let { "Item #$it" })?.let { "Held item" to it },
            pokemon.originalTrainerName?.let { name -> "Original trainer" to (pokemon.originalTrainerId?.let { "$name · $it" } ?: name) },
            pokemon.metLocationName?.let { "Met" to (pokemon.metLevel?.let { level -> "$it · Lv. $level" } ?: it) },
            pokemon.ballName?.let { "Ball" to it },
            pokemon.originGame?.let { "Origin game" to it },
            pokemon.language?.let { "Language" to it },
            pokemon.friendship?.let { "Friendship" to it.toString() },
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth()) {
                // The label takes the spare width, which pushes the value to the right edge of the
                // row.
                Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
            }
        }
        HorizontalDivider(color = MaterialTheme.renvaRoColors.divider.copy(alpha = 0.58f))
        // The fixed 44dp IV and EV cells line up with the same widths in the stat rows below,
        // forming columns.
        Row(Modifier.fillMaxWidth()) {
            Text("Stat", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            Text("IV", Modifier.size(width = 44.dp, height = 20.dp), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            Text("EV", Modifier.size(width = 44.dp, height = 20.dp), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        }
        // The six stats always appear in this order, each pairing the IV and EV for the same stat.
        listOf(
            StatOverview("HP", pokemon.ivs.hp, pokemon.evs.hp),
            StatOverview("Attack", pokemon.ivs.attack, pokemon.evs.attack),
            StatOverview("Defense", pokemon.ivs.defense, pokemon.evs.defense),
            StatOverview("Sp. Atk", pokemon.ivs.specialAttack, pokemon.evs.specialAttack),
            StatOverview("Sp. Def", pokemon.ivs.specialDefense, pokemon.evs.specialDefense),
            StatOverview("Speed", pokemon.ivs.speed, pokemon.evs.speed),
        ).forEach { stat ->
            Row(Modifier.fillMaxWidth()) {
                Text(stat.label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(stat.iv.toString(), Modifier.size(width = 44.dp, height = 20.dp))
                Text(stat.ev.toString(), Modifier.size(width = 44.dp, height = 20.dp))
            }
        }
    }
}

// The Pokémon's moves, one row each with type and PP.
@Composable
internal fun OverviewMoves(pokemon: PcPokemon) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Moves", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        // An empty list shows "No moves". The forEach below then draws nothing.
        if (pokemon.moves.isEmpty()) {
            Text("No moves", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        pokemon.moves.forEach { move ->
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f),
            ) {
                Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The move name gets the flexible width and is ellipsized, so the type and PP
                    // labels on its right are never pushed out.
                    Text(move.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The type label is drawn only when the move has a type. Otherwise the spacer
                    // follows the name directly.
                    move.type?.let { Text(readableValue(it), style = MaterialTheme.typography.labelSmall) }
                    Spacer(Modifier.size(8.dp))
                    Text("PP ${move.pp}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
