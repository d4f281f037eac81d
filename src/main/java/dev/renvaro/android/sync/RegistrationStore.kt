package dev.renvaro.android.sync

// Storage for the registered saves taking part in sync.
internal interface RegistrationStore {
  /** Registrations that are linked and enabled. */
  suspend fun linkedAndEnabled(): List<RegisteredSave>

  /** Records that a sync result was applied to the given save. */
  suspend fun markApplied(gameSaveId: String, sourceHash: String, outputHash: String, backupPath: String)
}
