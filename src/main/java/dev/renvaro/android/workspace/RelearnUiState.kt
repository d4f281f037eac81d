/*
 * Tracks a game Pokémon's relearn move options, chosen move ids and cursor.
 */
package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcRelearnMove

data class RelearnUiState(
    val source: PokemonSelection.Game,
    val options: List<PcRelearnMove>,
    val selectedMoveIds: List<Int>,
    val cursorIndex: Int = 0,
) {
    /**
     * With 3 options, cursor index 3 is apply and 4 is cancel.
     */
    val applyIndex: Int get() = options.size
    val cancelIndex: Int get() = options.size + 1
}
