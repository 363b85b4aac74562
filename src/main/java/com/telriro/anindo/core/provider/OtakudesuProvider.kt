package com.telriro.anindo.core.provider

import android.util.Base64
import android.util.Log
import com.telriro.anindo.core.model.Anime
import com.telriro.anindo.core.model.Episode
import com.telriro.anindo.core.model.StreamCandidate
import com.telriro.anindo.core.model.StreamResult
import com.telriro.anindo.core.network.NetworkClient
import com.telriro.anindo.core.provider.extractor.MediaStreamExtractor
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * The primary provider. Its paths come from the otakudesu scraper rules; each stream candidate is
 * resolved lazily: the default player, the mirrors (two AJAX posts) and the Filedon/Pixeldrain
 * download links.
 */
class OtakudesuProvider : BaseProvider() {
    override val name = "otakudesu"
    override val displayName = "Server Alpha"

    override suspend fun getBaseUrl(forceRefresh: Boolean): String {
        return DynamicDomainResolver.resolve(name, forceRefresh)
    }

    private fun rule(key: String) = DynamicScraperRules.getRule(name, key)

    override suspend fun getOngoing(page: Int): List<Anime> = listPage(rule("ongoing_path"), page, ongoing = true)

    override suspend fun getCompleted(page: Int): List<Anime> = listPage(rule("completed_path"), page, ongoing = false)

    /** The cards of a list page: the episode badge (.epz) and, on the completed list, the score (.epztipe). */
    private suspend fun listPage(path: String, page: Int, ongoing: Boolean): List<Anime> = withContext(Dispatchers.IO) {
        val base = getBaseUrl()
        val doc = Jsoup.parse(NetworkClient.get(base + DynamicScraperRules.pagedPath(path, page), base), base)
        doc.select(".venz ul li").mapNotNull { el ->
            val a = el.selectFirst(".thumb a") ?: return@mapNotNull null
            val episodes = el.selectFirst(".epz")?.text()?.trim()
            Anime(
                title = el.selectFirst("h2.jdlflm")?.text()?.trim() ?: a.attr("title"),
                url = a.attr("abs:href"),
                posterUrl = extractPosterUrl(el.selectFirst("img"), base),
                provider = name,
                status = if (ongoing) episodes else "Completed",
                rating = if (ongoing) null else el.selectFirst(".epztipe")?.text()?.trim(),
                totalEpisodes = if (ongoing) 0 else Regex("\\d+").find(episodes.orEmpty())?.value?.toInt() ?: 0
            )
        }.filter { it.title.isNotBlank() }.distinctBy { it.url }
    }

    override suspend fun search(query: String): List<Anime> = withContext(Dispatchers.IO) {
        val base = getBaseUrl()
        val url = base + rule("search_path").replace("{query}", URLEncoder.encode(query, "UTF-8"))
        val doc = Jsoup.parse(NetworkClient.get(url, base), base)
        doc.select("ul.chivsrc li").mapNotNull { el ->
            val a = el.selectFirst("h2 a") ?: return@mapNotNull null
            // Rows read "Genres : a, b", "Status : Ongoing", "Rating : 8.12"
            val set = el.select(".set").associate { it.text().substringBefore(":").trim() to it.text().substringAfter(":").trim() }
            Anime(
                title = a.text().trim(),
                url = a.attr("abs:href"),
                posterUrl = extractPosterUrl(el.selectFirst("img"), base),
                provider = name,
                status = set["Status"],
                rating = set["Rating"],
                genres = set["Genres"]?.split(",")?.map { it.trim() }.orEmpty()
            )
        }
    }

    override suspend fun getAnimeDetails(animeUrl: String): Anime? = withContext(Dispatchers.IO) {
        val base = getBaseUrl()
        val doc = Jsoup.parse(NetworkClient.get(animeUrl, base), base)
        // Rows read "Judul: …", "Skor: …", "Tipe: …", "Status: …", "Total Episode: …", "Genre: …"
        val info = doc.select(".infozingle p span").associate { it.text().substringBefore(":").trim() to it.text().substringAfter(":").trim() }
        val title = info["Judul"] ?: return@withContext null
        Anime(
            title = title,
            url = animeUrl,
            posterUrl = extractPosterUrl(doc.selectFirst(".fotoanime img"), base),
            provider = name,
            type = info["Tipe"],
            status = info["Status"],
            synopsis = doc.select(".sinopc p").joinToString("\n\n") { it.text().trim() }.ifBlank { null },
            rating = info["Skor"],
            genres = info["Genre"]?.split(",")?.map { it.trim() }.orEmpty(),
            year = info["Tanggal Rilis"]?.let { Regex("\\d{4}").find(it)?.value },
            totalEpisodes = info["Total Episode"]?.toIntOrNull() ?: 0,
            duration = info["Durasi"]
        )
    }

    override suspend fun getEpisodes(animeUrl: String): List<Episode> = withContext(Dispatchers.IO) {
        val base = getBaseUrl()
        val doc = Jsoup.parse(NetworkClient.get(animeUrl, base), base)
        doc.select(".episodelist ul li a[href*='${rule("episode_anchor")}']").map { a ->
            val number = Regex("(?i)episode\\s*(\\d+(?:\\.\\d+)?)").find(a.text())?.groupValues?.get(1)
            Episode(title = a.text().trim(), epNum = number?.toFloatOrNull() ?: 0f, url = a.attr("abs:href"))
        }.distinctBy { it.url }.sortedWith(EpisodeNumberComparator())
    }

    override suspend fun extractStreams(episode: Episode): List<StreamCandidate> = withContext(Dispatchers.IO) {
        val base = getBaseUrl()
        val html = NetworkClient.get(episode.url, base)
        val doc = Jsoup.parse(html, base)
        val list = mutableListOf<StreamCandidate>()

        // 1. The default player: a direct file, or a player page read for its media
        doc.selectFirst("#pembed iframe, .responsive-embed-stream iframe")?.attr("abs:src")?.takeIf { it.isNotBlank() }?.let { src ->
            val isPutarin = src.contains("putarin") || src.contains("puterin")
            list.add(StreamCandidate("Desustream", "Auto", src.contains(".m3u8")) {
                if (!isPutarin && isDirectMediaUrl(src)) episodeStream(src, episode)
                else DefaultPlayerStreamCall(isPutarin, src, this@OtakudesuProvider, episode, src.contains("desustream"))()
            })
        }

        // 2. Mirrors per quality; the page's script names the two AJAX actions (nonce, embed)
        val actions = Regex("action\\s*:\\s*\"([^\"]+)\"").findAll(html).map { it.groupValues[1] }.toList()
        for (group in doc.select(".mirrorstream ul")) {
            val quality = group.className().removePrefix("m")
            for (a in group.select("a[data-content]")) {
                val server = a.text().trim()
                list.add(StreamCandidate("Mirror $quality $server", quality, false) {
                    MirrorStreamCall(this@OtakudesuProvider, base, episode, a.attr("data-content"), server, actions)()
                })
            }
        }

        // 3. Download links: Filedon and Pixeldrain files per quality
        for (li in doc.select(".download ul li")) {
            val quality = Regex("\\d{3,4}p").find(li.selectFirst("strong")?.text().orEmpty())?.value ?: continue
            for (a in li.select("a[href]")) {
                val href = a.attr("abs:href")
                when {
                    a.text().contains("Filedon", true) ->
                        list.add(StreamCandidate("Filedon $quality", quality, false) { FiledonStreamCall(this@OtakudesuProvider, href)() })
                    a.text().contains("Pixeldrain", true) || a.text().contains("Pdrain", true) ->
                        list.add(StreamCandidate("Pixeldrain $quality", quality, false) { PixeldrainStreamCall(this@OtakudesuProvider, href)() })
                }
            }
        }
        list.sortedWith(StreamCandidateComparator())
    }

    fun isDirectMediaUrl(url: String): Boolean = MediaStreamExtractor.isDirectMediaUrl(url)

    /** The media a player page plays: its <video> source, else a quoted .m3u8/.mp4 link (as in a player setup). */
    fun extractDirectMediaFromHtml(html: String): String? =
        Jsoup.parse(html).select("video source[src], video[src]").map { it.attr("src") }.firstOrNull { isDirectMediaUrl(it) }
            ?: Regex("[\"'](https?://[^\"']+\\.(?:m3u8|mp4)[^\"']*)[\"']").findAll(html).map { it.groupValues[1] }.firstOrNull { isDirectMediaUrl(it) }

    /** Download link → the Filedon page it redirects to → the page's embed URL → the file that redirects to. */
    suspend fun resolveFiledon(href: String): StreamResult? = withContext(Dispatchers.IO) {
        val page = CurlRedirect(href)() ?: return@withContext null
        val embed = CurlRedirect(page)() ?: return@withContext null
        redirectStream(embed, getBaseUrl())
    }

    /** Download link → pixeldrain.com/u/<id> → the file of that id. */
    suspend fun resolvePixeldrain(href: String): StreamResult? = withContext(Dispatchers.IO) {
        val id = CurlRedirect(href)()?.substringAfter("pixeldrain.com/u/", "")?.substringBefore('/')?.substringBefore('?')
        if (id.isNullOrBlank()) null else directMp4Stream("https://pixeldrain.com/api/file/$id", getBaseUrl())
    }

    /**
     * A mirror: a nonce from the first action, then the embed (base64 HTML) of the mirror that
     * [dataContent] (base64 JSON of its id, index and quality) names from the second, then the
     * media of the embedded player.
     */
    suspend fun resolveMirrorStream(base: String, epUrl: String, dataContent: String, serverName: String?, actions: List<String>): StreamResult? =
        withContext(Dispatchers.IO) {
            try {
                val ajax = base + rule("ajax_endpoint")
                val nonce = JSONObject(post(ajax, epUrl, mapOf("action" to actions[0]))).getString("data")
                val mirror = JSONObject(String(Base64.decode(dataContent, Base64.DEFAULT)))
                val form = mirror.keys().asSequence().associateWith { mirror.get(it).toString() } + mapOf("nonce" to nonce, "action" to actions[1])
                val embed = String(Base64.decode(JSONObject(post(ajax, epUrl, form)).getString("data"), Base64.DEFAULT))
                val src = Jsoup.parse(embed, base).selectFirst("iframe")?.attr("abs:src").orEmpty()
                val media = if (isDirectMediaUrl(src)) src else extractDirectMediaFromHtml(NetworkClient.get(src, epUrl))
                media?.let { decodedStream(it, base, it.contains(".m3u8")) }
            } catch (e: Exception) {
                Log.e("AnindoStream", "mirror $serverName error for $epUrl: ${e.message}")
                null
            }
        }

    private fun post(url: String, referer: String, form: Map<String, String>): String {
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        val request = Request.Builder().url(url).post(body)
            .header("Referer", referer)
            .header("X-Requested-With", "XMLHttpRequest")
            .build()
        return NetworkClient.client.newCall(request).execute().use { it.body?.string().orEmpty() }
    }
}
