package com.telriro.anindo.core.data.repository

import com.telriro.anindo.AnindoApp
import com.telriro.anindo.core.data.local.AppDatabase
import com.telriro.anindo.core.data.local.dao.AnimeDao
import com.telriro.anindo.core.data.local.entity.AnimeEntity
import com.telriro.anindo.core.data.local.entity.DownloadEntity
import com.telriro.anindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.AnimeWatchProgress
import com.telriro.anindo.core.model.DailySchedule
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.provider.BaseProvider
import com.telriro.anindo.core.provider.DayOrderComparator
import com.telriro.anindo.core.provider.ProviderRegistry
import com.telriro.anindo.core.util.Resource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ============================================================
//  Universal Anime Repository
//  Uses ProviderRegistry to fetch data from all active providers
// ============================================================

class AnimeRepository(private val database: AppDatabase) {

    internal val animeDao: AnimeDao = database.animeDao()
    private val episodeProgressDao = database.episodeProgressDao()
    private val downloadDao = database.downloadDao()

    /** Memory caches of the home feed: the ongoing list (null until first loaded) and the completed list. */
    internal var rawCachedOngoing: List<Anime>? = null
    internal var rawCachedCompleted: List<Anime> = emptyList()

    /** Runs the fire-and-forget enrichment, which outlives the flow that starts it. */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── The pieces' own helpers (AnimeRepositoryGetOngoingAnime, AnimeRepositoryCompletedFlow) ──

    internal suspend fun localCachedOngoing(): List<Anime> = loadLocalOngoing(this)

    internal suspend fun localCachedCompleted(): List<Anime> = localCompletedAnime()

    internal suspend fun listFromProvider(provider: BaseProvider): List<Anime> = mergeOngoingAnime(provider)

    internal suspend fun altCombinedFrom(provider: BaseProvider): List<Anime> =
        coroutineScope { OngoingAltCombined(provider)(this) }

    internal suspend fun persistOngoing(list: List<Anime>) = AnimeRepositoryOngoingSync(list, this)()

    internal fun launchBackgroundEnrichment(list: List<Anime>, provider: BaseProvider) {
        backgroundScope.launch { AnimeRepositoryBackgroundEnrichment(list, this@AnimeRepository, provider)() }
    }

    internal suspend fun allCachedOngoing(): List<AnimeEntity> = OngoingAllCached(this)()

    internal suspend fun fetchCompleted(provider: BaseProvider?): List<Anime> = completedAnimeList(provider)

    internal suspend fun fetchAltCombined(provider: BaseProvider): List<Anime> =
        coroutineScope { CompletedAltCombiner(provider)(this) }

    internal suspend fun syncCompletedToLocal(list: List<Anime>) = CompletedAnimeUpdater(list, this).run()

    // ── Home feed ──

    /** Ongoing anime: the cached list first, then the primary provider's pages, else the others'. */
    fun getOngoingAnime(forceRefresh: Boolean = false): Flow<Resource<List<Anime>>> =
        flow { emitOngoingAnime(this@AnimeRepository, forceRefresh) }

    /** Completed anime ("Tamat"): the cached list first, then the providers' pages. */
    fun getCompletedAnime(forceRefresh: Boolean = false): Flow<Resource<List<Anime>>> =
        flow { AnimeRepositoryCompletedFlow(forceRefresh, this@AnimeRepository)(this) }

    suspend fun fetchMoreOngoing(page: Int): List<Anime> = fetchMoreOngoingPage(page)

    suspend fun fetchMoreCompleted(page: Int): List<Anime> = fetchMoreCompletedPage(page)

    // ── Details, episodes and streams ──

    /** Details and episodes of one anime, from its provider (episodes from another when it has none). */
    fun getAnimeDetails(animeUrl: String, providerName: String, animeId: String): Flow<Resource<Pair<Anime?, List<Episode>>>> =
        flow { emitAnimeDetails(this, providerName, animeUrl, animeId) }

    /** The stored anime, by id and else by URL, to show before the network answers. */
    suspend fun getCachedAnime(animeId: String, animeUrl: String): Anime? =
        (animeId.takeIf { it.isNotBlank() }?.let { animeDao.getAnimeById(it) } ?: animeDao.getAnimeByUrl(animeUrl))?.toAnime()

    suspend fun getStreamCandidates(episode: Episode, providerName: String): List<StreamCandidate> =
        AnimeRepositoryGetStreamCandidates(episode, providerName)()

    suspend fun resolveStream(episode: Episode, providerName: String): StreamResult? =
        resolveEpisodeStream(episode, providerName)

    suspend fun resolveDownloadStream(episode: Episode, providerName: String): StreamResult? =
        resolveDownloadStreamFrom(providerName, episode)

    /** The whole episode list for the player's queue; [currentEpUrl] stays with the caller. */
    suspend fun resolveFullEpisodeQueue(
        animeId: String,
        animeTitle: String,
        currentEpUrl: String,
        initialProvider: String
    ): Pair<String, List<Episode>> = fetchFullEpisodeQueue(animeId, animeTitle, initialProvider)

    // ── Bookmarks ──

    fun isBookmarked(animeId: String): Flow<Boolean> = IsBookmarkedFlow(animeDao.observeAnimeById(animeId))

    /** Flips the stored anime's bookmark; an anime not stored yet is saved bookmarked. */
    suspend fun toggleBookmark(anime: Anime) {
        val existing = animeDao.getAnimeById(anime.computedId) ?: animeDao.getAnimeByUrl(anime.url)
        animeDao.upsertAnime(
            existing?.copy(isBookmarked = !existing.isBookmarked, lastUpdated = System.currentTimeMillis())
                ?: AnimeEntity.fromAnime(anime, isBookmarked = true)
        )
    }

    fun getBookmarkedAnime(): Flow<List<Anime>> = BookmarkedAnimeFlow(animeDao.observeBookmarkedAnime())

    // ── Watch progress and history ──

    fun observeWatchProgressMap(): Flow<Map<String, AnimeWatchProgress>> =
        ObserveWatchProgressMapFlow(episodeProgressDao.observeAllProgress())

    fun observeEpisodeProgressMap(): Flow<Map<String, EpisodeProgressEntity>> =
        ObserveEpisodeProgressMapFlow(episodeProgressDao.observeAllProgress())

    suspend fun getEpisodeProgress(episodeUrl: String): EpisodeProgressEntity? = episodeProgressDao.getProgress(episodeUrl)

    /**
     * Saves where the viewer stopped. An episode counts as watched from 95% on (the share the library
     * counts as finished), so a save at its end (position = duration) marks it watched.
     */
    suspend fun saveEpisodeProgress(
        animeId: String,
        animeTitle: String,
        animePosterUrl: String,
        episodeUrl: String,
        episodeTitle: String,
        episodeNumber: String,
        positionMs: Long,
        durationMs: Long
    ) = episodeProgressDao.upsertProgress(
        EpisodeProgressEntity(
            episodeUrl = episodeUrl,
            animeId = animeId,
            animeTitle = animeTitle,
            animePosterUrl = animePosterUrl,
            episodeTitle = episodeTitle,
            episodeNumber = episodeNumber,
            playbackPositionMs = positionMs,
            durationMs = durationMs,
            isCompleted = durationMs > 0 && positionMs >= durationMs * 0.95,
            lastWatchedAt = System.currentTimeMillis()
        )
    )

    /** The 50 most recently watched episodes, newest first. */
    fun getRecentHistory(): Flow<List<EpisodeProgressEntity>> = episodeProgressDao.observeRecentHistory()

    suspend fun deleteHistory(episodeUrl: String) = episodeProgressDao.deleteProgress(episodeUrl)

    suspend fun deleteHistoryList(episodeUrls: List<String>) = episodeProgressDao.deleteProgressList(episodeUrls)

    suspend fun clearHistory() = episodeProgressDao.clearHistory()

    /** Drops history rows keyed by a stream URL instead of an episode page. */
    suspend fun cleanupCorruptedHistory() = episodeProgressDao.cleanupCorruptedStreamHistory()

    // ── Downloads ──

    fun getAllDownloads(): Flow<List<DownloadEntity>> = downloadDao.getAllDownloads()

    /** Cancels the download's work and deletes its file and row, as the download manager does. */
    suspend fun deleteDownload(id: String, filePath: String) =
        AnindoApp.getInstance().downloadManager.deleteDownload(id, filePath)

    // ── Weekly schedule ──

    /**
     * The week's releases, Senin to Minggu, from the first of the flavor's providers that serves a
     * schedule; each entry's poster follows the stored anime as the background enrichment fills it.
     * The schedule is fetched anew on every call, so a forced refresh needs no cache to skip. An empty
     * list means no provider serves one.
     */
    fun observeWeeklySchedule(forceRefresh: Boolean = false): Flow<List<DailySchedule>> = flow {
        val schedule = Ref.ObjectRef<List<DailySchedule>>()
        schedule.element = emptyList()
        for (provider in ProviderRegistry.all()) {
            val days = try { provider.getSchedule() } catch (e: Exception) { emptyList() }
            if (days.any { it.animeList.isNotEmpty() }) {
                schedule.element = days.sortedWith(DayOrderComparator(SCHEDULE_DAY_ORDER))
                backgroundScope.launch {
                    AnimeRepositoryBackgroundEnrichmentForSchedule(days.flatMap { it.animeList }, this@AnimeRepository, provider)()
                }
                break
            }
        }
        animeDao.observeAllAnime().collect(WeeklyScheduleCollector(schedule, this))
    }

    /**
     * Cari anime berdasarkan query dari semua provider
     */
    fun searchAnime(query: String): Flow<Resource<List<Anime>>> = flow {
        // A blank query returns an empty success at once, with no Loading state and no provider
        // call.
        if (query.isBlank()) {
            emit(Resource.Success(emptyList()))
            return@flow
        }
        emit(Resource.Loading)
        try {
            val results = ProviderRegistry.searchAll(query)
            // No results is reported as an Error with a message, not as an empty Success.
            if (results.isEmpty()) {
                emit(Resource.Error("Tidak ada anime yang ditemukan untuk '$query'"))
            } else {
                emit(Resource.Success(results))
            }
        } catch (e: Exception) {
            // localizedMessage can be null, so a generic message is used instead.
            emit(Resource.Error(e.localizedMessage ?: "Terjadi kesalahan saat mencari", e))
        }
    }

    /**
     * Resolve stream URL untuk episode
     */
    suspend fun resolveStreamForEpisodeUrl(
        episodeUrl: String,
        episodeTitle: String,
        preferredProvider: String? = null
    ): StreamResult = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, so callers may invoke it from the main thread.
        ProviderRegistry.resolveStreamForEpisodeUrl(
            episodeUrl, episodeTitle, preferredProvider
        )
    }
}

/** Day names as the providers' schedules give them, lower-cased, Monday first. */
private val SCHEDULE_DAY_ORDER = listOf("senin", "selasa", "rabu", "kamis", "jumat", "sabtu", "minggu")
