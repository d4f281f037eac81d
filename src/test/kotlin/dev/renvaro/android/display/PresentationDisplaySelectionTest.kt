/*
 * Checks the pure decisions behind the lower screen: which display gets it, and how the two-panel
 * handheld is recognized from its maker, model, panel sizes and refresh rate. It also checks
 * whether the app relaunches on the top panel or reconciles onto the lower one. The handoff
 * functions guard the display move so it starts only when allowed. The registry confirms a begun
 * request only against the display the app reports it is now on.
 */
package dev.renvaro.android.display

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which display gets the lower screen. */
class PresentationDisplaySelectionTest {
    /**
     * Candidates default to available and trusted, so each case flips only the property under
     * test.
     */
    private fun candidate(id: Int, available: Boolean = true, trusted: Boolean = true) =
        PresentationDisplayCandidate(id, available, trusted)

    @Test
    fun noSecondDisplayMeansNoPresentation() {
        assertNull(selectPresentationDisplayId(emptyList(), hostDisplayId = 0, activeDisplayId = null))
        // The host display itself never counts, nor an unavailable or untrusted one.
        assertNull(selectPresentationDisplayId(listOf(candidate(0), candidate(2, available = false), candidate(3, trusted = false)), 0, null))
    }

    @Test
    fun exactlyOneUsableDisplayIsChosenAndTwoAreAmbiguous() {
        assertEquals(2, selectPresentationDisplayId(listOf(candidate(2)), hostDisplayId = 0, activeDisplayId = null))
        // Two usable displays give null even when one of them is already active.
        assertNull(selectPresentationDisplayId(listOf(candidate(2), candidate(3)), hostDisplayId = 0, activeDisplayId = 2))
    }

    @Test
    fun theThorPairIsTheAynThorWithItsTwoPanelsInEitherOrientation() {
        // The maker match ignores case and surrounding spaces, and the portrait 1080 by 1920 panel
        // still pairs with the 1240 by 1080 panel.
        assertTrue(isAynThorDisplayPair(" ayn ", "AYN Thor", 1080, 1920, 1240, 1080, 59.94f))
        assertFalse(isAynThorDisplayPair("AYN", "Odin 2", 1920, 1080, 1240, 1080, 60f))
        // Two equal 1920 by 1080 panels are not the pair; the next case is rejected for its 120
        // refresh rate alone.
        assertFalse(isAynThorDisplayPair("AYN", "Thor", 1920, 1080, 1920, 1080, 60f))
        assertFalse(isAynThorDisplayPair("AYN", "Thor", 1920, 1080, 1240, 1080, 120f))
    }

    @Test
    fun thorRecoveryMovesTheAppToTheTopPanelOnlyWhenItOpenedOnTheLowerOne() {
        // The top panel is display 0 at 120, and the lower panel is display 2 at 60.
        val top = ThorDisplayCandidate(0, true, true, 1080, 1920, 120f)
        val lower = ThorDisplayCandidate(2, true, true, 1240, 1080, 60f)
        // Hosted on the lower panel, the app is relaunched on the default top display, 0.
        assertEquals(
            ThorDisplayRecoveryDecision(ThorDisplayRecoveryAction.RELAUNCH_ON_DEFAULT_TOP, 0),
            decideThorDisplayRecovery("AYN", "Thor", hostDisplayId = 2, defaultDisplayId = 0, candidates = listOf(top, lower)),
        )
        // Already on the top panel, the decision is to reconcile onto the lower panel, 2.
        assertEquals(
            ThorDisplayRecoveryDecision(ThorDisplayRecoveryAction.FORCE_RECONCILE, 2),
            decideThorDisplayRecovery("AYN", "Thor", hostDisplayId = 0, defaultDisplayId = 0, candidates = listOf(top, lower)),
        )
        assertEquals(ThorDisplayRecoveryAction.NONE, decideThorDisplayRecovery("Google", "Pixel", 2, 0, listOf(top, lower)).action)
        // A single panel gives no action even when the maker and model match.
        assertEquals(ThorDisplayRecoveryAction.NONE, decideThorDisplayRecovery("AYN", "Thor", 0, 0, listOf(top)).action)
    }

    @Test
    fun aHandoffStartsOnceAutomaticallyAndNeverWhileOneIsPending() {
        assertTrue(shouldStartThorDisplayHandoff(false, false, null, 0))
        assertFalse(shouldStartThorDisplayHandoff(false, true, null, 0))
        assertTrue(shouldStartThorDisplayHandoff(true, true, null, 0))
        assertFalse(shouldStartThorDisplayHandoff(true, false, 0, 0))
        val registry = ThorDisplayHandoffRegistry<Any>()
        val source = Any()
        val request = registry.begin(source, targetDisplayId = 0)
        // Confirmation only succeeds when the current display equals the target. It then hands
        // back the source to finish, and a second confirmation of the same request fails.
        assertFalse(registry.confirm(request, Any(), currentDisplayId = 2).confirmed)
        assertEquals(source, registry.confirm(request, Any(), currentDisplayId = 0).sourceToFinish)
        assertFalse(registry.confirm(request, Any(), currentDisplayId = 0).confirmed)
    }
}
