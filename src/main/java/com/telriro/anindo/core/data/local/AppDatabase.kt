/*
 * Declares the Room database over three tables (anime, episode progress and downloads) and hands
 * out a single, lazily opened instance whose DAOs the rest of the data layer uses.
 */
package com.telriro.anindo.core.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.telriro.anindo.core.data.local.dao.AnimeDao
import com.telriro.anindo.core.data.local.dao.DownloadDao
import com.telriro.anindo.core.data.local.dao.EpisodeProgressDao
import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.data.local.entity.DownloadEntity
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity

/** The app's Room database; AppDatabase_Impl holds the schema and builds the DAOs. */
@Database(
    entities = [AnimeEntity::class, EpisodeProgressEntity::class, DownloadEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * Schema version 1 with no exported schema; the builder below registers no migrations.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun animeDao(): AnimeDao
    abstract fun episodeProgressDao(): EpisodeProgressDao
    abstract fun downloadDao(): DownloadDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** One database per process, opened on the application context. */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Double-checked locking: once the database is open, the volatile read skips the
                // lock. The second check inside the lock stops two threads that both saw null from
                // building two databases.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "anindo_database")
                    .build()
                    .also { instance = it }
            }
    }
}
