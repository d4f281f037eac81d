/*
 * Checks two helpers: the text apiEnvironmentConfirmation produces when signed in and when signed
 * out, and that ApiEnvironment.opposite and fromDevelopmentEnabled round-trip every constant.
 */
package dev.renvaro.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiEnvironmentTest {
    @Test
    fun confirmationNamesTheTargetHostAndTheSignOut() {
        val signedIn = apiEnvironmentConfirmation(ApiEnvironment.DEVELOPMENT, signedIn = true)
        assertEquals("Switch to development API?", signedIn.title)
        assertEquals("Switch and sign out", signedIn.confirmLabel)
        assertTrue(signedIn.message.contains("will use dev-api.example. You will be signed out"))

        val signedOut = apiEnvironmentConfirmation(ApiEnvironment.PRODUCTION, signedIn = false)
        assertEquals("Switch API", signedOut.confirmLabel)
        assertTrue(signedOut.message.contains("will use app-api.example. You can sign in after"))
    }

    @Test
    fun oppositeFlipsAndTheSettingMapsBack() {
        // The loop covers every constant. fromDevelopmentEnabled takes only a Boolean, so it can
        // return at most two distinct environments, and a third constant would fail this check.
        for (environment in ApiEnvironment.values()) {
            assertEquals(environment, environment.opposite().opposite())
            assertEquals(environment, ApiEnvironment.fromDevelopmentEnabled(environment.usesDevelopmentApi))
        }
    }
}
