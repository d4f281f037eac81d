package dev.renvaro.android.security

import android.content.Context

/**
 * The signed-in session: token, account id and whether legacy rows still wait to be claimed. Kept
 * in the app's private preferences, which the data extraction rules leave out of backups and
 * device transfers.
 */
class TokenVault(context: Context) {
    private val preferences = context.getSharedPreferences("renvaro-session", Context.MODE_PRIVATE)

    fun get(): String? = preferences.getString(TOKEN_KEY, null)

    fun accountId(): String? = preferences.getString(ACCOUNT_ID_KEY, null)

    fun set(token: String) {
        preferences.edit().putString(TOKEN_KEY, token).apply()
    }

    fun setAccountId(id: String) {
        preferences.edit().putString(ACCOUNT_ID_KEY, id).apply()
    }

    fun isLegacyClaimPending(): Boolean = preferences.getBoolean(LEGACY_CLAIM_PENDING_KEY, false)

    fun setLegacyClaimPending(pending: Boolean) {
        preferences.edit().putBoolean(LEGACY_CLAIM_PENDING_KEY, pending).apply()
    }

    /** Signs out: the token, the account id and the pending claim all go. */
    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val TOKEN_KEY = "token"
        const val ACCOUNT_ID_KEY = "account-id"
        const val LEGACY_CLAIM_PENDING_KEY = "legacy-claim-pending"
    }
}
