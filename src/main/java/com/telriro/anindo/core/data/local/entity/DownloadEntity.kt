package com.telriro.anindo.core.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One episode download. status starts as "QUEUED"; progress is 0..100; localFilePath stays ""
 * until the file is written.
 */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val id: String,
    val animeId: String,
    val animeTitle: String,
    val animeBannerUrl: String?,
    val episodeTitle: String,
    val episodeUrl: String,
    val videoUrl: String,
    val quality: String,
    val status: String,
    val progress: Int,
    val localFilePath: String = ""
)
