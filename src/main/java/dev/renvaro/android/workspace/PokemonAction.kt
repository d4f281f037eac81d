package dev.renvaro.android.workspace

/**
 * Names the five actions that a PokemonActionOption can carry.
 */
enum class PokemonAction {
    MOVE,
    RELEARN,
    EVOLVE,
    RELEASE,
    CLOSE,
}
