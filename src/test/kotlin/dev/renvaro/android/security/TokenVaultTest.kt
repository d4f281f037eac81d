/*
 * Checks that TokenVault keeps the session token, account id and legacy claim flag across new
 * instances built on the same Context, and that clear removes all three. Each check reads through
 * a fresh instance, so it sees what was stored rather than fields of one object.
 */
package dev.renvaro.android.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenVaultTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun theSessionSurvivesANewInstanceAndClearEmptiesIt() {
        TokenVault(context).apply {
            set("token-1")
            setAccountId("account-1")
            setLegacyClaimPending(true)
        }

        val reopened = TokenVault(context)
        assertEquals("token-1", reopened.get())
        assertEquals("account-1", reopened.accountId())
        assertTrue(reopened.isLegacyClaimPending())

        reopened.clear()
        // A third instance confirms the clear was stored; the flag then reads false rather than
        // staying set.
        val afterSignOut = TokenVault(context)
        assertNull(afterSignOut.get())
        assertNull(afterSignOut.accountId())
        assertFalse(afterSignOut.isLegacyClaimPending())
    }
}
