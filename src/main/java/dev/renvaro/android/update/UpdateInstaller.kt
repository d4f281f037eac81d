/*
 * Builds the Android pieces needed to install an APK file. canRequestInstall reports whether this
 * app may request package installs, and permissionIntent opens the unknown-app-sources settings
 * screen for this package so the user can grant that. installerIntent wraps the file in a
 * FileProvider content URI and returns an ACTION_VIEW intent for the package installer.
 */
package dev.renvaro.android.update

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object UpdateInstaller {
    fun canRequestInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    fun installerIntent(
        context: Context,
        apk: File,
    ): Intent {
        // This authority must match a FileProvider declared for the app, or getUriForFile throws.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, apk)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Putting the URI in clipData makes the read grant below also apply to the receiving
            // installer.
            clipData = ClipData.newRawUri("RenvaRo update", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
