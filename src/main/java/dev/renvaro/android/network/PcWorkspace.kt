/*
 * Holds a cloud PC snapshot of games, vault entries and optional boxes; when boxes are given,
 * construction rejects duplicate box IDs or positions and any vault entry outside a valid,
 * unreserved, unshared slot.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcWorkspace(
    val pendingBatch: PcPendingBatch? = null,
    val games: List<PcGame>,
    val vault: List<PcVaultEntry>,
    val vaultBoxes: List<PcVaultBox> = emptyList(),
) {
    init {
        // With no boxes, no layout checks run, so vault entries may lack a box and slot.
        if (vaultBoxes.isNotEmpty()) {
            require(vaultBoxes.map { it.id }.distinct().size == vaultBoxes.size) { "Cloud PC box IDs must be unique." }
            require(vaultBoxes.map { it.position }.distinct().size == vaultBoxes.size) { "Cloud PC box positions must be unique." }
            val boxes = vaultBoxes.associateBy { it.id }
            require(vault.all { entry ->
                val box = entry.boxId?.let(boxes::get)
                val slot = entry.slot
                // With slotsPerBox 30, slots 0 through 29 pass unless listed as reserved.
                box != null && slot != null && slot in 0 until box.slotsPerBox && slot !in box.reservedSlots
            }) { "Every Cloud PC Pokémon must occupy a valid server-provided box slot." }
            require(vault.map { it.boxId to it.slot }.distinct().size == vault.size) { "Cloud PC Pokémon cannot share a box slot." }
        }
    }
}
