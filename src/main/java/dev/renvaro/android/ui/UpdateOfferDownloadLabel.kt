/*
 * Chooses the download button text from the update state and prompt context, and draws it inside a
 * row.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.renvaro.android.AppUpdatePromptContext

@Composable
internal fun RowScope.UpdateOfferDownloadLabel(downloading: Boolean, checking: Boolean, context: AppUpdatePromptContext) {
    Text(
        when {
            downloading -> "Please wait"
            checking -> "Checking…"
            context == AppUpdatePromptContext.BEFORE_SYNC -> "Update first"
            else -> "Download update"
        }
    )
}
