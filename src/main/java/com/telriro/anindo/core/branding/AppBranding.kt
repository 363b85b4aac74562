/*
 * Supplies the user-facing names, labels, folder names and messages that differ between the app's
 * content variants, all keyed on one flavor string. Each property works its value out again on
 * every read by switching on flavor. Any flavor other than korindo or movindo gets the Anindo
 * text. Several strings are built from appName or contentUnit, so changing one of those two also
 * changes the labels made from it.
 */
package com.telriro.anindo.core.branding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.ui.graphics.vector.ImageVector

object AppBranding {
    /**
     * The when blocks below match this value exactly, so a variant name must be lowercase to reach
     * its own branch.
     */
    val flavor: String
        get() = try {
            "anindo".lowercase()
        } catch (e: Throwable) {
            "anindo"
        }

    /**
     * Each flag compares the exact flavor text, so all three are false for an unknown flavor, even
     * though the when blocks still give that flavor the Anindo wording.
     */
    val isAnindo: Boolean get() = flavor == "anindo"
    val isKorindo: Boolean get() = flavor == "korindo"
    val isMovindo: Boolean get() = flavor == "movindo"

    val appName: String get() = when (flavor) {
        "korindo" -> "Korindo"
        "movindo" -> "Movindo"
        else -> "Anindo"
    }

    val appSubtitle: String get() = when (flavor) {
        "korindo" -> "Drama Korea Subtitle Indonesia"
        "movindo" -> "Film Bioskop Subtitle Indonesia"
        else -> "Anime Subtitle Indonesia"
    }

    val appTagline: String get() = when (flavor) {
        "korindo" -> "Streaming & Unduh Drama Korea Subtitle Indonesia Bebas Iklan"
        "movindo" -> "Streaming & Unduh Film Bioskop Subtitle Indonesia Bebas Iklan"
        else -> "Streaming & Unduh Anime Subtitle Indonesia Bebas Iklan"
    }

    val aboutDescription: String get() = when (flavor) {
        "korindo" -> "Korindo adalah aplikasi streaming & unduh drama Korea subtitle Indonesia yang cepat, bersih, dan bebas iklan dengan desain modern Material 3."
        "movindo" -> "Movindo adalah aplikasi streaming & unduh film bioskop subtitle Indonesia yang cepat, bersih, dan bebas iklan dengan desain modern Material 3."
        else -> "Anindo adalah aplikasi streaming & unduh anime subtitle Indonesia yang cepat, bersih, dan bebas iklan dengan desain modern Material 3."
    }

    val contentType: String get() = when (flavor) {
        "korindo" -> "Drama Korea"
        "movindo" -> "Film Bioskop"
        else -> "Anime"
    }

    val contentUnit: String get() = when (flavor) {
        "korindo" -> "Drama"
        "movindo" -> "Film"
        else -> "Anime"
    }

    val scheduleTitle: String get() = when (flavor) {
        "korindo" -> "Jadwal Rilis Drama"
        "movindo" -> "Box Office & Kategori Film"
        else -> "Jadwal Rilis Anime"
    }

    val scheduleSubtitle: String get() = when (flavor) {
        "korindo" -> "Slot siaran mingguan TV Korea"
        "movindo" -> "Koleksi Box Office & kurasi genre"
        else -> "Pembaruan episode mingguan"
    }

    /**
     * Only movindo swaps the schedule tab to a box-office label and a theater icon; korindo keeps
     * the calendar icon, as Anindo does.
     */
    val scheduleNavLabel: String get() = if (isMovindo) "Box Office" else "Jadwal"

    val scheduleNavIcon: ImageVector get() = if (isMovindo) Icons.Default.Theaters else Icons.Default.CalendarMonth

    val searchPlaceholder: String get() = when (flavor) {
        "korindo" -> "Cari judul drama Korea di semua server..."
        "movindo" -> "Cari judul film bioskop di semua server..."
        else -> "Cari judul anime di semua server..."
    }

    val searchEmptyMessage: String get() = when (flavor) {
        "korindo" -> "Ketik judul drakor untuk mulai mencari di semua provider server."
        "movindo" -> "Ketik judul film untuk mulai mencari di semua provider server."
        else -> "Ketik judul anime untuk mulai mencari di semua provider server."
    }

    val emptyOngoingTitle: String get() = when (flavor) {
        "korindo" -> "Tidak ada drama on-going"
        "movindo" -> "Tidak ada film terbaru"
        else -> "Tidak ada anime on-going"
    }

    val emptyCompletedTitle: String get() = when (flavor) {
        "korindo" -> "Tidak ada drama tamat"
        "movindo" -> "Tidak ada serial TV"
        else -> "Tidak ada anime tamat"
    }

    val feedOngoingLabel: String get() = when (flavor) {
        "korindo" -> "Sedang Tayang"
        "movindo" -> "Film Bioskop"
        else -> "Sedang Tayang"
    }

    val feedCompletedLabel: String get() = when (flavor) {
        "korindo" -> "Drama Tamat"
        "movindo" -> "Serial TV Lengkap"
        else -> "Anime Tamat"
    }

    /**
     * Equals appName for every flavor; for example, korindo gives Korindo both as the app name and
     * as the folder.
     */
    val downloadFolder: String get() = when (flavor) {
        "korindo" -> "Korindo"
        "movindo" -> "Movindo"
        else -> "Anindo"
    }

    /**
     * Derived from appName, so the default flavor gives Unduhan Anindo.
     */
    val downloadChannelName: String get() = "Unduhan $appName"

    /**
     * Gives each variant a backup prefix that contains its own flavor name.
     */
    val backupPrefix: String get() = when (flavor) {
        "korindo" -> "korindo_backup"
        "movindo" -> "movindo_backup"
        else -> "anindo_backup"
    }

    val notifyTestTitle: String get() = "🔔 Tes Notifikasi $appName"

    val operasionalGoalTitle: String get() = "Operasional Server $appName"

    val operasionalGoalDescription: String get() = "Biaya Operasional Server & Gateway $appName /bulan"

    /**
     * contentUnit is inserted unchanged here but lowercased in adFreeNotice; for example, movindo
     * gives Film in this label and film in the notice.
     */
    val densityGridLabel: String get() = "Kerapatan Grid Poster $contentUnit"

    val detailsTitle: String get() = "Detail $contentUnit"

    val adFreeNotice: String get() = "Suka nonton ${contentUnit.lowercase()} tanpa iklan?"

    /**
     * Anime tracking is tied to the Anindo variant only, so korindo and movindo report false.
     */
    val supportsAnimeTracking: Boolean get() = isAnindo

    /**
     * A function rather than a string, because the caller supplies the status; for example, status
     * Episode 5 gives "Episode 5 telah rilis di Anindo!" for the default flavor.
     */
    val notifyReleaseBody: (status: String) -> String get() = { status ->
        "$status telah rilis di $appName!"
    }
}
