/*
 * Lists the three bulk actions: MOVE_TO_CLOUD, RELEASE and DONE.
 */
package dev.renvaro.android.workspace

enum class BulkPokemonAction {
    MOVE_TO_CLOUD,
    RELEASE,
    DONE
}
