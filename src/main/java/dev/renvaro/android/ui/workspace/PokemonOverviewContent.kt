package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.ScrollState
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
import dev.renvaro.android.ui.theme.getRenvaRoColors
import dev.renvaro.android.workspace.getDisplayName

/**
 * Usable as a composable lambda. A null pokemon still shows the header, with a null title.
 */
internal class PokemonOverviewContent(
    private val pokemon: PcPokemon?,
    private val onClose: () -> Unit,
    private val onOpenActions: () -> Unit,
    private val compactLandscape: Boolean,
    private val detailScrollState: ScrollState,
    private val locationLabel: String?,
    private val moveScrollState: ScrollState,
    private val actionMenuContent: @Composable () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            OverviewHeader(
                title = pokemon?.getDisplayName(),
                onClose = onClose,
                onOpenActions = onOpenActions,
                compactLandscape = compactLandscape
            )
            // The divider is kept fixed between the header and the body in both the empty and the
            // filled state.
            HorizontalDivider(color = MaterialTheme.getRenvaRoColors().divider.copy(alpha = 0.58f))

            if (pokemon == null) {
                // weight(1f) fills the height left under the header and divider.
                EmptyOverview(modifier = Modifier.weight(1f))
            } else {
                // Dp values are truncated to whole numbers before the layout decision, e.g.
                // 359.7dp counts as 359.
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
                    // Derived from wideLayout, so it must be computed after it.
                    val compactMoveColumn = useCompactOverviewMoveColumn(
                        wideLayout = wideLayout,
                        compactLandscape = compactLandscape
                    )
                    // The wide layout has the hero and the details side by side, and only the
                    // details scroll. The narrow layout stacks both in one column that scrolls as
                    // a whole. detailScrollState drives whichever scroll is present.
                    if (wideLayout) {
                        Row(
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(if (compactLandscape) 8.dp else 12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The hero width is bounded to 210–250dp in compact landscape and
                            // 230–294dp otherwise. The details get the rest of the width.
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
                            // topMovesLayout is always the inverse of compactMoveColumn.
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
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(detailScrollState),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // compactLandscape and compactMoveColumn are not passed here, so the
                            // hero's defaults apply.
                            PokemonIdentityHero(
                                pokemon = pokemon,
                                locationLabel = locationLabel,
                                moveScrollState = moveScrollState,
                                modifier = Modifier.fillMaxWidth(),
                                actionMenuContent = actionMenuContent
                            )
                            // No scroll modifier here, because the parent Column already scrolls
                            // vertically with detailScrollState.
                            OverviewDetails(pokemon = pokemon)
                        }
                    }
                }
            }
        }
    }
}
