/*
 * Shared helpers for the Robolectric UI tests. startStandIn prepares the server and routing rules
 * before any launch. AppLauncher opens activities and closes them all after each test. The
 * ComposeTestRule and ActivityScenario extensions wait for text, open drawer entries, and find the
 * video player in the view tree.
 */
package com.telriro.anindo

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import com.telriro.anindo.core.provider.DynamicScraperRules
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.server.StandInServer

/** Starts the stand-in server, points the app at it and loads its routing rules, as a test does before MainActivity starts. */
fun startStandIn(): String {
    // With port 0 the server gets a free port. The returned base URL carries that port, so callers
    // must use the return value rather than a fixed address.
    val base = StandInServer.start(port = 0)
    AnindoApp.getInstance().settingsManager.setHostOverride(base)
    // runBlocking makes the forced rule refresh finish before this returns, so the rules come from
    // the host override just set.
    runBlocking { DynamicScraperRules.refreshRules(force = true) }
    return base
}

/** Launches MainActivity as the launcher does, and closes it when the test ends. */
class AppLauncher : ExternalResource() {
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    override fun after() = scenarios.forEach { it.close() }
}

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Opens the drawer with the home's top-left button and picks [item]. */
fun ComposeTestRule.drawerItem(item: String) {
    // Index 0 is the first node with the Button role in the tree. This assumes the home's drawer
    // button comes first.
    onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[0].performClick()
    onNodeWithText(item).performClick()
}

/** The PlayerView the activity shows, if one shows. */
fun ActivityScenario<MainActivity>.playerView(): PlayerView? {
    // Searches depth first: a PlayerView is returned as is, a ViewGroup tries its children in
    // order, and any other view yields null.
    fun find(v: View): PlayerView? = v as? PlayerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var found: PlayerView? = null
    // onActivity runs the block and returns after it, so found is already set when it is returned.
    onActivity { found = find(it.window.decorView) }
    return found
}

/** The player of the PlayerView the activity shows, if one shows. */
fun ActivityScenario<MainActivity>.player(): Player? = playerView()?.player
