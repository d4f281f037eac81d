/*
 * Labels the dismiss button, which reads as continuing to Sync All before a sync and as "Later"
 * otherwise.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.renvaro.android.AppUpdatePromptContext

@Composable
internal fun RowScope.UpdateOfferLaterLabel(context: AppUpdatePromptContext) {
    Text(if (context == AppUpdatePromptContext.BEFORE_SYNC) "Continue to Sync All" else "Later")
}
