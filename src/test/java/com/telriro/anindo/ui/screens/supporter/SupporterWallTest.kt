package com.telriro.anindo.ui.screens.supporter

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.AppLauncher
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.drawerItem
import com.telriro.anindo.startStandIn
import com.telriro.anindo.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServer
import stubs.server.SupportersHost

/** The supporter wall from the app's start: the supporters API, its cache and the donation page behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SupporterWallTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppLauncher()

    private val notice = "Menampilkan data tersimpan terakhir (Mode Offline)"
    /**
     * A getter, so the preferences are fetched from the current application context on each use;
     * their name depends on the flavour.
     */
    private val cache get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("${AppBranding.flavor}_trakteer_cache", Context.MODE_PRIVATE)

    @Before fun standIn() {
        startStandIn()
        // commit rather than apply, so the cache is empty on disk before the app starts reading
        // it.
        cache.edit().clear().commit()
    }

    @After fun stopStandIn() {
        StandInServer.stop()
        cache.edit().clear().commit()
    }

    private fun start() {
        app.launch()
        compose.waitForText("Hoshizora no Kishi")
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun theWallListsTheStandInsSupportersAndGoalAndGoesBack() {
        start()
        compose.drawerItem("Supporter Wall")
        compose.waitForText("Rp 60.000 dari Rp 100.000 (60%)")
        compose.waitForText("2 Pendukung")
        SupportersHost.donations().forEach { compose.waitForText(it.getString("message")) }
        check(!shows(notice))

        compose.onNodeWithContentDescription("Kembali").performClick()
        compose.waitForText("Hoshizora no Kishi")
        // The supporter count is gone once the home screen is back.
        check(!shows("2 Pendukung"))
    }

    @Test fun withTheApiDownTheWallShowsTheCachedDataAndItsNoticeUntilARetryReachesIt() {
        // As an earlier visit leaves it: the API's answer in the cache
        runBlocking { AnindoApp.getInstance().supporterRepository.getSupporters() }
        StandInServer.setDown("supporters.example")
        start()
        compose.drawerItem("Support Anindo")
        compose.onNodeWithText("Lihat Supporter Wall").performClick()
        // The notice shows because the wall fell back to the answer cached above.
        compose.waitForText(notice)
        compose.waitForText("Rp 60.000 dari Rp 100.000 (60%)")
        SupportersHost.donations().forEach { compose.waitForText(it.getString("message")) }

        StandInServer.setDown("supporters.example", isDown = false)
        compose.onNodeWithText("Coba Lagi").performClick()
        // The notice goes once the retry's fresh answer replaces the cached one.
        compose.waitUntil(20_000) { !shows(notice) }
        compose.waitForText("2 Pendukung")
    }

    @Test fun withNothingCachedAndTheApiDownTheDonationPageFillsTheGoal() {
        StandInServer.setDown("supporters.example")
        start()
        compose.drawerItem("Supporter Wall")
        compose.waitForText("Rp 60.000 dari Rp 100.000 (60%)")
        // With neither cache nor API there are no supporters to list, yet the goal still fills.
        compose.waitForText("Belum ada pendukung.")
    }
}
