package dev.renvaro.android.sync

// Per-save prepare inputs: the raw file bytes and the logical bytes, each with its SHA-256,
// plus the save's envelope.
data class PreparedSource(
  val registration: RegisteredSave,
  val physicalBytes: ByteArray,
  val physicalSha256: String,
  val logicalBytes: ByteArray,
  val logicalSha256: String,
  val envelope: SaveEnvelope,
)
