/*
 * Checks the home feed end to end against StandInServer. It covers the ongoing and completed tabs,
 * paging, pull-to-refresh, the error state with retry, and search across two providers. Expected
 * titles come from Catalog for the otakudesu site, filtered by their ongoing flag, so the tests
 * follow whatever the catalog holds instead of fixed strings. The server starts before each test
 * and stops after it.
 */
package com.telriro.anindo

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.telriro.anindo.ui.screens.ongoing.OngoingUiState
import com.telriro.anindo.ui.screens.ongoing.OngoingViewModel
import kotlinx.coroutines.Dispatchers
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

/** The home feed as the app starts it: MainActivity from the manifest, the real repository, the stand-in sites behind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HomeFeedTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val app = AppLauncher()

    @Before fun standIn() {
        startStandIn()
    }

    @After fun stopStandIn() = StandInServer.stop()

    /**
     * Catalog order is kept, so titles(ongoing = true)[3] is the fourth ongoing title of the
     * otakudesu site.
     */
    private fun titles(ongoing: Boolean) = Catalog.on("otakudesu").filter { it.ongoing == ongoing }.map { it.title }

    /**
     * True when at least one node shows exactly this text. Unlike waitForText, it checks once and
     * does not wait.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun theHomeFeedShowsTheStandInsOngoingTitlesAndTheCompletedTab() {
        app.launch()
        titles(ongoing = true).forEach { compose.waitForText(it) }

        compose.onNodeWithText("Anime Tamat").performClick()
        titles(ongoing = false).forEach { compose.waitForText(it) }
    }

    @Test fun scrollingToTheEndLoadsTheNextPage() {
        // One title a page: the feed loads pages 1-3 at first, so the fourth title comes only with "load more".
        Catalog.pageSize = 1
        app.launch()
        compose.waitForText(titles(ongoing = true)[3])
    }

    @Test fun pullToRefreshSpinsUntilTheReloadIsDone() {
        app.launch()
        compose.waitForText(titles(ongoing = true)[0])
        // A separate OngoingViewModel, not the screen's own, so its state can be read directly.
        // The wait below expects it to reach Success without any call from the test before it is
        // refreshed.
        val feed = OngoingViewModel()
        // The conditions read no screen, so the main thread is let run between checks.
        compose.waitUntil(20_000) { compose.waitForIdle(); feed.uiState.value is OngoingUiState.Success }
        feed.refreshOngoing()
        // Read right after the call, so isRefreshing must already be true by the time
        // refreshOngoing returns.
        assertEquals(true, feed.isRefreshing.value)
        compose.waitUntil(20_000) { compose.waitForIdle(); !feed.isRefreshing.value }
    }

    @Test fun theErrorStateRetriesOnceTheSitesAreBack() {
        // Emptying the database first leaves nothing stored to show while both sites are down.
        runBlocking(Dispatchers.IO) { AnindoApp.getInstance().database.clearAllTables() }
        listOf("otakudesu", "samehadaku").forEach { StandInServer.setDown(it) }
        app.launch()
        compose.waitForText("Coba Lagi")
        assertEquals(false, shows(titles(ongoing = true)[0]))

        // setDown(it, false) brings both sites back, so the retry has to fetch the feed again from
        // the server.
        listOf("otakudesu", "samehadaku").forEach { StandInServer.setDown(it, false) }
        compose.onNodeWithText("Coba Lagi").performClick()
        compose.waitForText(titles(ongoing = true)[0])
    }

    @Test fun theSearchBarFindsTitlesAcrossProviders() {
        app.launch()
        compose.waitForText(titles(ongoing = true)[0])
        // The header row's second button opens the search bar.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[1].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("kishi")
        compose.waitForText("Rating Tertinggi")
        // Found on both sites, and nothing else
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Hoshizora no Kishi").fetchSemanticsNodes().size == 2 }
        // A title that does not match the query must be absent, which shows the results are
        // filtered and not just listed.
        assertEquals(false, shows("Kaze no Tabibito"))
    }
}
