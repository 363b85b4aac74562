/*
 * Runs the scheduled release check once against StandInServer and checks what it notifies. The
 * worker's SharedPreferences cache is seeded with the titles and latest episodes of an earlier
 * run, so only changes since then should be reported. The check is scheduled through
 * AnimeUpdateScheduler and the test driver then lets the periodic work run. The server is started
 * inside the test and stopped after it.
 */
package com.telriro.anindo.core.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.telriro.anindo.startStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServer

/** The periodic release check as the app schedules it, against the stand-in's ongoing list. */
@RunWith(RobolectricTestRunner::class)
class AnimeUpdateWorkerTest {

    @After fun stopStandIn() = StandInServer.stop()

    @Test fun aNewEpisodeAndANewTitleAreNotified() {
        startStandIn()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // What an earlier run saw: Hoshizora no Kishi at episode 7, Kaze no Tabibito as now, Neko Cafe Monogatari not yet.
        context.getSharedPreferences("anindo_anime_notify_cache", Context.MODE_PRIVATE).edit()
            .putString("seen_titles", """["Hoshizora no Kishi","Kaze no Tabibito"]""")
            .putString("seen_episodes", """{"Hoshizora no Kishi":"Episode 7","Kaze no Tabibito":"Episode 5"}""")
            .commit()

        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        AnimeUpdateScheduler.scheduleOrUpdate(context, true, 3)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(AnimeUpdateScheduler.WORK_NAME).get().single()
        // Periodic work runs only once both its constraints and its period delay count as met.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }

        val notices = shadowOf(context.getSystemService(NotificationManager::class.java))
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 seconds until two notifications exist; on timeout the
        // assertion below shows what arrived.
        while (notices.allNotifications.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // One for the episode after the cached Episode 7, one for the unseen title; Kaze no
        // Tabibito matches the cache and gives none.
        assertEquals(
            setOf(
                "Episode Baru: Hoshizora no Kishi" to "Episode 8 telah rilis di Anindo!",
                "Anime Baru Rilis" to "Neko Cafe Monogatari (Episode 10) kini tayang!"
            ),
            notices.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }.toSet()
        )
    }
}
