/*
 * Base class whose class-level hooks start one StandInServer per test class on a free port and
 * keep its URL in base for subclasses. Before each test the server's switches are reset, the app's
 * host override is pointed at base, and scraper rules are refreshed. This order matters: the rules
 * can only be refreshed after the host override points at the server.
 */
package com.telriro.anindo.core.provider

import com.telriro.anindo.AnindoApp
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import stubs.server.StandInServer

/** Provider tests against the stand-in server: started once per class, the app and the rules pointed at it before each test. */
abstract class StandInTest {
    companion object {
        lateinit var base: String
            private set

        @BeforeClass @JvmStatic fun startStandIn() { base = StandInServer.start(port = 0) }

        @AfterClass @JvmStatic fun stopStandIn() = StandInServer.stop()
    }

    @Before fun loadRules() = runBlocking {
        StandInServer.reset()
        AnindoApp.getInstance().settingsManager.setHostOverride(base)
        DynamicScraperRules.refreshRules(force = true)
    }
}
