/*
 * Immutable value pairing a start index with upper and lower lists.
 */
package dev.renvaro.android.dex

import dev.renvaro.android.network.NationalDexVariant

data class DualNationalDexWindow(
  val startIndex: Int,
  val upper: List<NationalDexVariant>,
  val lower: List<NationalDexVariant>,
)
