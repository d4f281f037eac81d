/*
 * Holds a vault box editor's state: its mode, an optional box id (null unless given), and the
 * name.
 */
package dev.renvaro.android.workspace

data class VaultBoxEditor(
    val mode: VaultBoxEditorMode,
    val boxId: String? = null,
    val name: String,
)
