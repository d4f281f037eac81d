/*
 * Holds an event catalog for one game and rejects, when constructed, any instance with a bad
 * snapshot hash, a blank or over-long version, or a half-set or negative destination.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class EventCatalog(
  val game: EventCatalogGame,
  val snapshotHash: String,
  val catalogVersion: String,
  val destinationBox: Int? = null,
  val destinationSlot: Int? = null,
  val events: List<EventDistribution>
) {
  init {
    require(EventSha256.matches(snapshotHash)) { "A lowercase SHA-256 snapshot hash is required." }
    require(catalogVersion.isNotBlank() && catalogVersion.length <= 512) {
      "A bounded event catalog version is required."
    }
    // Box 3 with a null slot gives false == true and throws IllegalArgumentException.
    require((destinationBox == null) == (destinationSlot == null)) {
      "An event destination must include both a Box and slot, or neither."
    }
    // Zero passes; each check runs only when its value is set.
    destinationBox?.let { require(it >= 0) { "An event Box cannot be negative." } }
    destinationSlot?.let { require(it >= 0) { "An event slot cannot be negative." } }
  }
}
