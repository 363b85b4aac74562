/*
 * Runs MainActivity under Robolectric against StandInServer. It checks the drawer's route sync,
 * the support dialog's goal, and the update dialog at start-up in both the offered case and the
 * up-to-date case. standIn starts the server before each test. stopStandIn shuts the server down
 * and calls AppUpdateManager.reset() afterwards; the manager is reached through static members, so
 * its state outlives each activity. start() launches the app and waits for a home feed title
 * before any drawer action.
 */
package com.telriro.anindo

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.telriro.anindo.core.provider.DynamicScraperRules
import com.telriro.anindo.core.util.AppUpdateManager
import com.telriro.anindo.core.util.UpdateDownloadState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import stubs.server.UpdatesHost

/** The drawer's route sync and update check, and the update dialog at start, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class DrawerAndUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppLauncher()
    /**
     * Base URL returned by startStandIn, used to build the expected address of the moved site.
     */
    private lateinit var base: String

    @Before fun standIn() {
        base = startStandIn()
    }

    @After fun stopStandIn() {
        StandInServer.stop()
        AppUpdateManager.reset()
    }

    private fun start() {
        app.launch()
        compose.waitForText("Hoshizora no Kishi")
    }

    @Test fun theRouteSyncReportsEachServerAndFollowsAMovedSite() {
        start()
        // The site moves after the first load, so only the drawer's route sync can pick up the new
        // path. The assertion then expects the samehadaku base_url rule to equal base plus the new
        // path.
        StandInServer.moveSite("samehadaku", "samehadaku-baru")
        compose.drawerItem("Check for OTA")
        compose.waitForText("Routing Server Berhasil Disinkronkan!\n• Server Alpha: Terhubung\n• Server Beta: Terhubung")
        assertEquals("$base/samehadaku-baru", DynamicScraperRules.getRule("samehadaku", "base_url"))
    }

    @Test fun theSupportDialogShowsTheGoalCachedFromTheSupportersApi() {
        // As the supporter wall leaves it: the API's answer in the cache
        runBlocking { AnindoApp.getInstance().supporterRepository.getSupporters() }
        start()
        compose.drawerItem("Support Anindo")
        compose.waitForText("Rp 60.000 dari Rp 100.000 (60%)")
    }

    @Test fun aNewerReleaseIsOfferedDownloadedAndHandedToTheInstaller() {
        UpdatesHost.publish("1.0.12" to 45)
        start()
        compose.waitForText("Pembaruan Tersedia (v1.0.12)")
        compose.onNodeWithText("Unduh & Pasang").performClick()
        compose.waitUntil(20_000) { AppUpdateManager.state.value is UpdateDownloadState.ReadyToInstall }
        assertEquals(204800L, (AppUpdateManager.state.value as UpdateDownloadState.ReadyToInstall).apkFile.length())

        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        val started = mutableListOf<Intent>()
        compose.waitUntil(20_000) {
            // Robolectric's nextStartedActivity hands out each recorded start intent once and then
            // null, so generateSequence drains everything pending into started. The wait ends once
            // any of them carries the APK MIME type.
            generateSequence { app.nextStartedActivity }.toCollection(started)
            started.any { it.type == "application/vnd.android.package-archive" }
        }
        // A late second hand-off comes with the dialog's next frames.
        compose.waitForIdle()
        generateSequence { app.nextStartedActivity }.toCollection(started)
        // single fails on zero or on more than one APK intent, so this requires exactly one
        // installer hand-off, made with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, started.single { it.type == "application/vnd.android.package-archive" }.action)
    }

    @Test fun theSameVersionOpensNoDialogAndTheDrawerSaysItIsUpToDate() {
        UpdatesHost.publish("1.0.11" to 44)
        start()
        compose.drawerItem("Check for Updates")
        compose.waitForText("Anindo sudah versi terbaru (v1.0.11)!")
        // Finding no node whose text contains the dialog title shows that no update dialog was
        // opened.
        assertEquals(0, compose.onAllNodesWithText("Pembaruan Tersedia", substring = true).fetchSemanticsNodes().size)
    }
}
