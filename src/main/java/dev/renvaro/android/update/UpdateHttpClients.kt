/*
 * Bundles two separate OkHttp clients, exposed as manifest and apkDownload.
 */
package dev.renvaro.android.update

import okhttp3.OkHttpClient

data class UpdateHttpClients(
    val manifest: OkHttpClient,
    val apkDownload: OkHttpClient,
)
