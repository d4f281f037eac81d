/*
 * Bulk selection for one pane and storage key, with optional anchor slot, extent slot and action
 * index, all null by default.
 */
package dev.renvaro.android.workspace

data class BulkSelection(
    val pane: WorkspacePane,
    val storageKey: String,
    val anchorSlot: Int? = null,
    val extentSlot: Int? = null,
    val selectedActionIndex: Int? = null,
)
