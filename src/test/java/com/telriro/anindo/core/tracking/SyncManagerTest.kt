/*
 * Checks token verification against the server's tracking hosts. A token that verifies is trimmed
 * and saved along with the user name it returns. A later token that fails verification leaves the
 * saved token and name untouched. The @After hook unlinks both accounts so later tests in the
 * process start without them.
 */
package com.telriro.anindo.core.tracking

import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.provider.StandInTest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncManagerTest : StandInTest() {
    private val settings = AnindoApp.getInstance().settingsManager

    @After fun unlink() {
        settings.setAnilistAuth("", "")
        settings.setMalAuth("", "")
    }

    @Test fun aRejectedTokenLeavesTheLinkedAccountAndMyAnimeListNamesItsUser() = runBlocking {
        // The surrounding space and trailing newline are stripped before the token is checked and
        // stored, as the saved token asserted below shows.
        assertEquals("RakaNonton", SyncManager.verifyAndSaveAniListToken(" anilist-token-raka\n").getOrThrow())
        assertTrue(SyncManager.verifyAndSaveAniListToken("expired").isFailure)
        assertEquals("anilist-token-raka" to "RakaNonton", settings.anilistToken.value to settings.anilistUsername.value)

        assertEquals("SintaWatch", SyncManager.verifyAndSaveMalToken("mal-token-sinta").getOrThrow())
        assertEquals("mal-token-sinta" to "SintaWatch", settings.malToken.value to settings.malUsername.value)
    }
}
