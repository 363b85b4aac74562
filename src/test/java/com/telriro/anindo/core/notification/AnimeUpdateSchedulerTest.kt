/*
 * Checks that AnimeUpdateScheduler keeps one unique periodic work under WORK_NAME: enabling
 * enqueues it with the given hours as interval and a connected-network constraint, a later call
 * with other hours updates the same work, and disabling cancels it.
 */
package com.telriro.anindo.core.notification

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnimeUpdateSchedulerTest {

    @Test fun oneUniquePeriodicCheckIsUpdatedByLaterCallsAndCancelledWhenDisabled() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        fun work() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(AnimeUpdateScheduler.WORK_NAME).get().single()

        AnimeUpdateScheduler.scheduleOrUpdate(context, true, 3)
        val scheduled = work()
        assertEquals(listOf(WorkInfo.State.ENQUEUED, TimeUnit.HOURS.toMillis(3), NetworkType.CONNECTED),
            listOf(scheduled.state, scheduled.periodicityInfo!!.repeatIntervalMillis, scheduled.constraints.requiredNetworkType))

        AnimeUpdateScheduler.scheduleOrUpdate(context, true, 6)
        // The same id after the second call, so the work was updated, not replaced.
        assertEquals(listOf(scheduled.id, TimeUnit.HOURS.toMillis(6)), listOf(work().id, work().periodicityInfo!!.repeatIntervalMillis))

        AnimeUpdateScheduler.scheduleOrUpdate(context, false, 6)
        // The cancelled work is still listed under the name, so single() still holds.
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }
}
