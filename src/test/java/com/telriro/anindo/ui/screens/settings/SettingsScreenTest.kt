package com.telriro.anindo.ui.screens.settings

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.AppLauncher
import com.telriro.anindo.MainActivity
import com.telriro.anindo.drawerItem
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.notification.AnimeUpdateScheduler
import com.telriro.anindo.startStandIn
import com.telriro.anindo.waitForText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.Catalog
import stubs.server.StandInServer
import stubs.server.UpdatesHost

/** The settings screen reached from the drawer, its rows acting on the app and on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppLauncher()
    private val settings = AnindoApp.getInstance().settingsManager
    private val db = AnindoApp.getInstance().database
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun standIn() {
        startStandIn()
        // The clear runs on the IO dispatcher because Room refuses clearAllTables on the main
        // thread, which is where a Robolectric test runs.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    @After fun restore() {
        StandInServer.stop()
        settings.resetToDefaults()
    }

    private fun openSettings() {
        scenario = app.launch()
        // This home-feed title is awaited so that the drawer opens only after the first load.
        compose.waitForText("Hoshizora no Kishi")
        compose.drawerItem("Settings")
        compose.waitForText("Pengaturan")
    }

    /** Scrolls the settings list to the row titled [title]. */
    private fun row(title: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))

    private fun tap(title: String) {
        row(title)
        // The row is scrolled to before the click; waitForIdle lets any dialog or state change
        // settle before the caller checks.
        compose.onNodeWithText(title).performClick()
        compose.waitForIdle()
    }

    /**
     * Reads the colour a Text was laid out with: the GetTextLayoutResult action fills the list,
     * and the style colour comes from its first entry. The unmerged tree is needed to reach the
     * text node itself.
     */
    private fun textColor(text: String) = mutableListOf<TextLayoutResult>().also { results ->
        row(text)
        compose.onNodeWithText(text, useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
    }.first().layoutInput.style.color

    /** Answers the document picker the last row opened with [uri]. */
    private fun pick(uri: Uri) {
        // Robolectric records the picker launch instead of showing it, and the latest
        // started-for-result intent is answered with RESULT_OK and the uri, as if that document
        // had been chosen.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** Waits for the toast [text], letting the main looper run what the background work posts back to it. */
    private fun waitForToast(text: String) = compose.waitUntil(10_000) {
        // Idling the main looper runs what background work posted, toasts included; without it the
        // latest toast text would not change inside the wait.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test fun theThemeRecomposesDarkAndGridColumnsChangeTheHomeGrid() {
        settings.setAppTheme("light")
        openSettings()
        // Under the light theme this text is dark, with luminance below one half; after Gelap is
        // chosen, the same text turns light.
        assertTrue(textColor("Tema Aplikasi").luminance() < 0.5f)
        tap("Tema Aplikasi")
        compose.onNodeWithText("Gelap").performClick()
        compose.waitForText("Tema Gelap (Dark)")
        assertTrue(textColor("Tema Aplikasi").luminance() > 0.5f)

        tap("Kerapatan Grid Poster")
        compose.onNodeWithText("4 Kolom").performClick()
        compose.onNodeWithContentDescription("Kembali").performClick()
        // With four columns, the first four ongoing titles of the home feed share one row, so
        // their tops must be equal; onLast is used where a title shows more than once.
        val firstRow = Catalog.on("otakudesu").filter { it.ongoing }.take(4).map { t ->
            compose.waitForText(t.title)
            compose.onAllNodesWithText(t.title).onLast().getBoundsInRoot().top
        }
        assertEquals(1, firstRow.distinct().size)
    }

    @Test fun exportThenImportRoundTripsBookmarksHistoryAndSettings() {
        val bookmark = AnimeEntity("bk-1", "Kaze no Tabibito", "", "8.0", "TV", "Ongoing", "", "Action", "otakudesu", "https://x/kaze", isBookmarked = true, lastUpdated = 1L)
        val watched = EpisodeProgressEntity("https://x/kaze-3", "bk-1", "Kaze no Tabibito", "", "Episode 3", "3", 60_000, 1_440_000, false, 2L)
        runBlocking { db.animeDao().upsertAnime(bookmark); db.episodeProgressDao().upsertProgress(watched) }
        // The value is 30 at export and 5 before import, so reading 30 at the end proves that
        // import restored the settings.
        settings.setSeekInterval(30)
        // A document the picker hands back: what the app writes there is read back on import.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/backup.json")
        val written = ByteArrayOutputStream()
        // Robolectric's resolver serves the streams registered for the uri: the output stream
        // captures the export, and the same bytes are registered as input before the import.
        val resolver = shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
        resolver.registerOutputStream(document, written)
        openSettings()

        tap("Cadangkan Data (Ekspor JSON)")
        pick(document)
        waitForToast("Data berhasil dicadangkan")

        // The tables are emptied between export and import, so the checks below can pass only
        // through the restore.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        settings.setSeekInterval(5)
        resolver.registerInputStream(document, ByteArrayInputStream(written.toByteArray()))
        tap("Pulihkan Data (Impor JSON)")
        pick(document)
        waitForToast("Dipulihkan: 1 bookmark, 1 riwayat, dan pengaturan")
        runBlocking {
            // Whole entities are compared, so every field, lastUpdated included, must survive the
            // round trip.
            assertEquals(listOf(bookmark), db.animeDao().getBookmarkedAnimeList())
            assertEquals(listOf(watched), db.episodeProgressDao().getAllProgressList())
        }
        assertEquals(30, settings.seekIntervalSeconds.value)
    }

    @Test fun theTestNotificationPostsAndBothTogglesOffCancelThePeriodicCheck() {
        openSettings()
        tap("Uji Coba Notifikasi (Test)")
        // Robolectric's NotificationManager shadow keeps every posted notification, and only the
        // test notification is expected.
        val posted = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf(AppBranding.notifyTestTitle), posted.map { shadowOf(it).contentTitle.toString() })

        val work = WorkManager.getInstance(ApplicationProvider.getApplicationContext())
        // single() fails unless exactly one work entry exists under that unique name.
        fun state() = work.getWorkInfosForUniqueWork(AnimeUpdateScheduler.WORK_NAME).get().single().state
        assertEquals(WorkInfo.State.ENQUEUED, state())
        tap("Notifikasi Episode Baru")
        // With only one toggle off, the periodic check stays enqueued; turning both off cancels
        // it.
        assertEquals(WorkInfo.State.ENQUEUED, state())
        tap("Notifikasi Anime Baru")
        assertEquals(WorkInfo.State.CANCELLED, state())
    }

    @Test fun clearHistoryEmptiesTheHistoryAndResetRestoresTheDefaults() {
        runBlocking { db.episodeProgressDao().upsertProgress(EpisodeProgressEntity("https://x/ep-1", "a", "A", "", "Episode 1", "1", 1, 2, false, 3L)) }
        settings.setGridColumns(3)
        settings.setDohProvider("google")
        openSettings()

        tap("Hapus Seluruh Riwayat Tontonan")
        compose.onNodeWithText("Hapus").performClick()
        // The table is polled until empty, because the clear finishes after the dialog closes.
        compose.waitUntil(10_000) { runBlocking { db.episodeProgressDao().getAllProgressList() }.isEmpty() }

        tap("Reset Pengaturan ke Awal")
        compose.onNodeWithText("Reset").performClick()
        // The defaults are 0 grid columns, which the row shows as adaptive, and cloudflare.
        assertEquals(listOf(0, "cloudflare"), listOf(settings.gridColumns.value, settings.dohProvider.value))
        row("Kerapatan Grid Poster")
        compose.waitForText("Adaptif (Otomatis sesuai lebar layar)")
    }

    @Test fun anAniListTokenIsVerifiedAndTheUpdateCheckFindsTheNewerRelease() {
        openSettings()
        tap("Sinkronisasi AniList")
        compose.onNode(hasSetTextAction()).performTextInput("anilist-token-raka")
        compose.onNodeWithText("Simpan").performClick()
        compose.waitForText("Terhubung: RakaNonton")

        // The check at start has run against the catalog's own release by now.
        compose.waitUntil(10_000) { StandInServer.requests.any { it.first.endsWith("version.json") } }
        // Publishing a newer release after the start-up check means that only the manual check can
        // find it.
        UpdatesHost.publish("1.0.12" to 45)
        tap("Periksa Pembaruan Aplikasi")
        // A substring match is used because the message carries more text around the version.
        compose.waitForText("Versi baru v1.0.12 tersedia", substring = true)
        compose.onNodeWithText("Unduh").performClick()
        compose.waitForText("Pembaruan Tersedia (v1.0.12)")
    }
}
