package com.telriro.anindo.core.notification

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the release check (AnimeUpdateWorker) by the notification settings.
 */
object AnimeUpdateScheduler {

    const val WORK_NAME = "anime_update_check"

    /**
     * When [enabled], one unique periodic AnimeUpdateWorker runs every [intervalHours] hours on a
     * connected network; calling again keeps that work and updates its interval. When not, the
     * work is cancelled.
     */
    fun scheduleOrUpdate(context: Context, enabled: Boolean, intervalHours: Int) {
        val workManager = WorkManager.getInstance(context)
        if (!enabled) {
            workManager.cancelUniqueWork(WORK_NAME)
            return
        }

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest = PeriodicWorkRequest.Builder(AnimeUpdateWorker::class.java, intervalHours.toLong(), TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()

        workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, workRequest)
    }
}
