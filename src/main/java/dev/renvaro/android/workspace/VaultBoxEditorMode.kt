/*
 * Two modes a VaultBoxEditor can hold: creating a box or renaming one.
 */
package dev.renvaro.android.workspace

enum class VaultBoxEditorMode {
    CREATE,
    RENAME,
}
