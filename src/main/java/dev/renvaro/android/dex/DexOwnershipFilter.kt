/*
 * Three ownership filter values: ALL, OWNED and MISSING.
 */
package dev.renvaro.android.dex

enum class DexOwnershipFilter { ALL, OWNED, MISSING }
