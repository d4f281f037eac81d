/*
 * Describes a save registered for sync, located by its document URI; lastAppliedHash defaults to
 * null.
 */
package dev.renvaro.android.sync

data class RegisteredSave(
  val gameSaveId: String,
  val gameCode: String,
  val displayName: String,
  val documentUri: String,
  val lastAppliedHash: String? = null,
)
