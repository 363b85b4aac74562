// Stand-in server (stubs/): stands in for the dramaid drama site, in the shapes DramaidProvider reads: search
// (/cari.html?q=, .movie-list-card cards), the ongoing list whose cards come from the ongoing AJAX post (the list page
// only carries its token_now), the completed list (/completed-drama/, .listupd), drama pages (/nonton/<slug>/: details,
// the link/token/meta script vars, the #modalPilihEpisode episode buttons), the episode API
// (/myapi/episode_detail.php: JSON with the episode's thumbnail path and premium stream), the watch-lite/watch-max pages
// (an iframe whose url parameter carries the HLS playlist base64-encoded), the CDN files behind the thumbnails, and
// the weekly schedule (/jadwal.html).
package stubs.server

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

object DramaidSite : Site {
    override val name = "dramaid"

    override fun rules() = mapOf("search_path" to "/cari.html?q={query}")

    private val days = listOf("Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu")

    private fun titles() = Catalog.on(name)
    private fun dramaUrl(req: Request, t: Title) = "${req.base}/nonton/${t.slug}/"
    private fun token(key: String) = MessageDigest.getInstance("MD5").digest("dramaid:$key".toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
    private fun meta(t: Title) = postId(t, 0).toString()

    override fun handle(req: Request): Reply? {
        val p = req.path
        if (req.method == "POST") return when (p) {
            "/ajax/drama/ongoing.php" -> req.form["page"]?.toIntOrNull()?.takeIf { req.form["token"] == token("ongoing-$it") }
                ?.let { cards(req, Catalog.page(titles().filter { t -> t.ongoing }, it)) } ?: html("", status = 403)
            "/myapi/episode_detail.php" -> episodeDetail(req)
            else -> null
        }
        if (p == "/cari.html") return cards(req, Catalog.search(name, req.query["q"].orEmpty()))
        p.route("/drama-ongoing/(?:page/(\\d+)/)?")?.let { (_, n) ->
            return html("""<div class="listupd" id="ongoing-list"></div><script>var token_now = "${token("ongoing-${n.ifEmpty { "1" }}")}";</script>""", "Drama Ongoing")
        }
        if (p.route("/completed-drama/(page/\\d+/)?") != null) return cards(req, Catalog.page(titles().filter { !it.ongoing }, req.page))
        p.route("/nonton/([^/]+)/")?.let { (_, slug) -> return Catalog.find(slug, name)?.let { drama(req, it) } }
        p.route("/watch-(lite|max)/([^/]+)/(\\d+)")?.let { (_, _, slug, n) ->
            val (t, e) = episodeOf("$slug-$n", name) ?: return null
            val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(MediaHost.hls(req.root, t.slug, e).toByteArray())
            return html("""<div class="player-frame"><iframe src="${req.base}/player.php?url=$encoded" allowfullscreen></iframe></div>""", "${t.title} Episode $e")
        }
        p.route("/files/(.+)")?.let { (_, key) -> return MediaHost.handle(Request(req.method, "/$key.mp4", req.query, req.form, req.headers, req.root, req.root + "/media")) }
        if (p == "/jadwal.html") return schedule(req)
        return null
    }

    private fun card(req: Request, t: Title) = """<article class="movie-list-card"><a class="movie-list-card__media" href="${dramaUrl(req, t)}"><img src="${MediaHost.poster(req.root, t.slug)}" alt="${esc(t.title)}"></a>
<h2 class="movie-list-card__title" title="${esc(t.title)}">${esc(t.title)}</h2><span class="badge">${if (t.ongoing) "Ep ${t.episodes}" else "Tamat"}</span><span class="rating">${t.score}</span></article>"""

    private fun cards(req: Request, list: List<Title>) = html(list.joinToString("\n", """<div class="listupd">""", "</div>") { card(req, it) }, "Drama Korea")

    private fun drama(req: Request, t: Title): Reply {
        val buttons = (1..t.episodes).joinToString("") { """<button class="episode-pick-item" data-episode="$it" data-ep-label="Episode $it">$it</button>""" }
        return html("""<h1 class="entry-title">${esc(t.title)}</h1>
<div class="thumb"><img src="${MediaHost.poster(req.root, t.slug)}" alt="${esc(t.title)}"></div>
<span class="rating">${t.score}</span><span class="year">${t.year}</span><span class="status">Status: ${if (t.ongoing) "Ongoing" else "Completed"}</span>
<div class="genre-info">${t.genres.joinToString("") { """<a href="${req.base}/genre/${it.lowercase()}/">$it</a>""" }}</div>
<div class="entry-content"><p>${esc(t.synopsis)}</p></div>
<div class="modal" id="modalPilihEpisode">$buttons</div>
<script>var link = '${t.slug}'; var token = '${token(t.slug)}'; var meta = '${meta(t)}';</script>""", t.title)
    }

    private fun episodeDetail(req: Request): Reply {
        val t = titles().firstOrNull { meta(it) == req.form["meta"] && token(it.slug) == req.form["token"] }
        val n = req.form["episode"]?.toIntOrNull()
        if (t == null || n == null || n !in 1..t.episodes) return json("""{"status":0}""")
        return json(JSONObject().put("status", 1).put("img", "${req.base}/images/${t.slug}-$n.jpg")
            .put("streaming_premium", MediaHost.mp4(req.root, t.slug, n)).toString())
    }

    private fun schedule(req: Request): Reply = html(days.joinToString("\n") { day ->
        val cards = titles().filter { it.ongoing && it.day == day }.joinToString("") { t ->
            """<a class="jdw-card" href="${dramaUrl(req, t)}"><img src="${MediaHost.poster(req.root, t.slug)}" alt=""><p class="jdw-card-title">${esc(t.title)}</p>
<span class="jdw-card-time-badge">${t.time}</span><span class="jdw-card-ep-progress">Ep ${t.episodes}</span></a>"""
        }
        """<div class="jdw-day"><div class="jdw-day-label">$day</div><div class="jdw-day-cards">$cards</div></div>"""
    }, "Jadwal Drama")
}
