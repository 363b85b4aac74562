package com.telriro.anindo.ui.screens.schedule

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.telriro.anindo.AnindoApp
import com.telriro.anindo.AppLauncher
import com.telriro.anindo.core.branding.AppBranding
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.drawerItem
import com.telriro.anindo.startStandIn
import com.telriro.anindo.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.Catalog
import stubs.server.StandInServer

/**
 * The week's releases from the app's start. otakudesu serves no schedule; samehadaku spreads its ongoing page 1
 * over the week, one title a day from Senin with seven titles a page, so every day, today too, has its tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ScheduleScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppLauncher()
    private lateinit var base: String

    private val days = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")
    /**
     * These are the titles expected per day, in the order the server spreads them: index 0 is
     * Senin's and index 6 is Minggu's.
     */
    private val week = Catalog.on("samehadaku").filter { it.ongoing }.take(7)
    /**
     * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting one gives the index
     * into days and week; a Sunday gives 6, Minggu.
     */
    private val today = LocalDate.now().dayOfWeek.value - 1

    @Before fun standIn() {
        base = startStandIn()
        // Seven titles a page makes page 1 hold exactly one title for each day; it is set before
        // any test launches the app.
        Catalog.pageSize = 7
    }

    @After fun stopStandIn() = StandInServer.stop()

    /**
     * Exact text match over all nodes, so a test can assert absence as well as presence without
     * the lookup failing.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openDay(day: Int) {
        // Matching the text together with a click action picks the tab rather than another node
        // showing the day name; it is scrolled into view first in case the tab row runs past the
        // screen.
        compose.onNode(hasText(days[day]) and hasClickAction()).performScrollTo().performClick()
        compose.waitForText(week[day].title)
    }

    private fun marks() = compose.onAllNodesWithContentDescription("Tersimpan").fetchSemanticsNodes().size

    @Test fun eachDayShowsItsTitlesTodayFirst() {
        app.launch()
        compose.onNodeWithText(AppBranding.scheduleNavLabel).performClick()
        compose.waitForText(week[today].title)
        compose.onNode(hasText(days[today]) and hasClickAction()).assertIsSelected()
        for (day in days.indices) {
            openDay(day)
            // Filtering the whole week by what is on screen must leave only this day's title, so
            // no other day's title shows under this tab.
            assertEquals(listOf(week[day].title), week.map { it.title }.filter(::shows))
        }
    }

    @Test fun fromTheDrawerABookmarkIsMarkedTheSearchNarrowsTheDayAndATapOpensThePlayer() {
        app.launch()
        compose.waitForText(Catalog.on("otakudesu").first().title)
        compose.drawerItem("Routine")
        compose.waitForText(week[today].title)
        openDay(0)
        // Bookmarked while its day shows: the row gets its mark, and the chosen day stays.
        val saved = Anime(week[0].title, "$base/samehadaku/anime/${week[0].slug}/", provider = "samehadaku")
        val repository = AnindoApp.getInstance().repository
        // Bookmarked after the week's background poster fill has stored its row, which that write would overwrite.
        val dao = AnindoApp.getInstance().database.animeDao()
        compose.waitUntil(20_000) { runBlocking { dao.getAnimeByUrl(saved.url) }?.posterUrl?.isNotEmpty() == true }
        runBlocking { repository.toggleBookmark(saved) }
        // The wait holds for up to 20 seconds until exactly one row, Senin's, carries the mark.
        compose.waitUntil(20_000) { marks() == 1 }
        compose.waitForIdle()
        assertEquals(true, shows(week[0].title))
        openDay(1)
        // Selasa's tab lists only the other title, so no row there carries the mark.
        assertEquals(0, marks())
        // Toggling again removes the bookmark before the search checks.
        runBlocking { repository.toggleBookmark(saved) }

        val search = compose.onNode(hasSetTextAction())
        // The last word of Selasa's title in capitals must still match, so the search ignores case
        // and matches part of a title.
        search.performTextReplacement(week[1].title.split(" ").last().uppercase())
        compose.waitForIdle()
        assertEquals(true, shows(week[1].title))
        // Senin's title finds nothing while Selasa's tab is open, so the search narrows only the
        // day shown.
        search.performTextReplacement(week[0].title)
        compose.waitForText("Tidak ada judul yang cocok")
        assertEquals(false, shows(week[1].title))
        search.performTextReplacement("")

        compose.onNodeWithText(week[1].title).performClick()
        compose.waitForText(week[1].synopsis)
    }

    @Test fun berandaAfterTheDrawersScheduleShowsTheHomeFeed() {
        app.launch()
        compose.waitForText("Anime Tamat")
        compose.drawerItem("Routine")
        compose.waitForText(week[today].title)
        // Anime Tamat is a home-feed section, and its disappearance shows that the schedule has
        // replaced the home screen.
        compose.waitUntil(20_000) { !shows("Anime Tamat") }
        compose.onNodeWithText("Beranda").performClick()
        compose.waitForText("Anime Tamat")
    }

    @Test fun withTheSiteDownTheErrorShowsAndRetryLoadsTheWeek() {
        // The site is marked down before launch, so the first schedule load fails.
        StandInServer.setDown("samehadaku")
        app.launch()
        compose.onNodeWithText(AppBranding.scheduleNavLabel).performClick()
        compose.waitForText("${AppBranding.scheduleTitle} tidak tersedia atau gagal dimuat.")

        StandInServer.setDown("samehadaku", false)
        compose.onNodeWithText("Coba Lagi").performClick()
        // A retry is a forced load, which keeps the tab at hand (the first) rather than moving to today.
        compose.waitForText(week[0].title)
    }
}
