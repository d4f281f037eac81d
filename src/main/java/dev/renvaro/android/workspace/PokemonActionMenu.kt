/*
 * Pairs a Pokémon selection with a selected index that defaults to zero.
 */
package dev.renvaro.android.workspace

data class PokemonActionMenu(
    val source: PokemonSelection,
    val selectedIndex: Int = 0,
)
