@file:JvmName("SecondaryDisplayHostKt")

package dev.renvaro.android.display

/**
 * True only when the host snapshot is unchanged and the selection, if any, isn't the host display.
 */
internal fun presentationSnapshotIsStable(
    initial: PresentationHostSnapshot,
    latest: PresentationHostSnapshot,
    selectedDisplayId: Int?,
): Boolean = initial == latest &&
    (selectedDisplayId == null || selectedDisplayId != latest.displayId)
