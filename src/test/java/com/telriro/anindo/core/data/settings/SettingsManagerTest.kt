/*
 * Checks that SettingsManager values outlive the instance that wrote them, and that
 * resetToDefaults restores the defaults while keeping the host override.
 */
package com.telriro.anindo.core.data.settings

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsManagerTest {
    private fun newManager() = SettingsManager(ApplicationProvider.getApplicationContext())

    @Test fun settingsAreKeptAndResetLeavesTheHostOverride() {
        newManager().apply {
            setAppTheme("dark")
            setDefaultPlaybackSpeed(1.5f)
            setAnilistAuth("token", "viewer")
            setHostOverride("http://127.0.0.1:8080")
        }

        // A fresh manager on the same context sees the values, so they were persisted, not just
        // held in memory.
        val reread = newManager()
        assertEquals(listOf("dark", 1.5f, "viewer"), listOf(reread.appTheme.value, reread.defaultPlaybackSpeed.value, reread.anilistUsername.value))

        reread.resetToDefaults()
        val afterReset = newManager()
        // Defaults are the amoled theme, speed 1 and an empty token; the override set earlier
        // survives the reset.
        assertEquals(listOf("amoled", 1f, "", "http://127.0.0.1:8080"),
            listOf(afterReset.appTheme.value, afterReset.defaultPlaybackSpeed.value, afterReset.anilistToken.value, afterReset.hostOverride.value))
    }
}
