// Stand-in server (stubs/): stands in for the samehadaku provider site, in the shapes SamehadakuProvider reads: the
// latest list (/anime-terbaru/, .post-show cards), the anime list filtered by status (/daftar-anime-2/?status=,
// .animepost cards) and search (/?s=) with pages, anime pages (.infoanime, .spe, .lstepsiode), episode pages with
// server options answered by the player_ajax post, the player iframe, and download rows (Filedon/Pixeldrain safelinks).
package stubs.server

object SamehadakuSite : Site {
    override val name = "samehadaku"

    override fun rules() = mapOf(
        "search_path" to "/?s={query}",
        "ongoing_path" to "/anime-terbaru/",
        "completed_path" to "/daftar-anime-2/?status=Completed&order=latest"
    )

    private val servers = listOf("Premium 720p", "Premium 1080p", "VIP 1080p")

    private fun titles() = Catalog.on(name)
    private fun animeUrl(req: Request, t: Title) = "${req.base}/anime/${t.slug}/"
    private fun episodeUrl(req: Request, t: Title, n: Int) = "${req.base}/${t.slug}-episode-$n/"

    override fun handle(req: Request): Reply? {
        val p = req.path
        if (req.method == "POST") return if (p == "/wp-admin/admin-ajax.php") playerAjax(req) else null
        download(req, name)?.let { return it }
        if (p == "/" && req.query["s"] != null) return cards(req, Catalog.search(name, req.query.getValue("s")), "Hasil pencarian")
        if (p == "/" || p.route("/anime-terbaru/(page/\\d+/)?") != null) return latest(req)
        if (p.route("/daftar-anime-2/(page/\\d+/)?") != null) {
            val status = req.query["status"].orEmpty().lowercase()
            val list = titles().filter { status.isEmpty() || (if (it.ongoing) "currently airing" else "completed") == status }
            val sorted = when (req.query["order"]) {
                "latest" -> list.sortedByDescending { it.year }
                "title" -> list.sortedBy { it.title }
                else -> list
            }
            return cards(req, Catalog.page(sorted, req.page), "Daftar Anime")
        }
        p.route("/anime/([^/]+)/")?.let { (_, slug) -> return Catalog.find(slug, name)?.let { anime(req, it) } }
        p.route("/(.+)-episode-(\\d+)/")?.let { (_, slug, n) -> return episodeOf("$slug-$n", name)?.let { (t, e) -> episode(req, t, e) } }
        return null
    }

    private fun latest(req: Request): Reply {
        val items = Catalog.page(titles().filter { it.ongoing }, req.page).joinToString("\n") { t ->
            """<li itemscope><div class="thumb"><a href="${animeUrl(req, t)}" title="${esc(t.title)}"><img src="${MediaHost.poster(req.root, t.slug)}" class="npws" alt="${esc(t.title)}"></a></div>
<div class="dtla"><h2 class="entry-title"><a href="${animeUrl(req, t)}">${esc(t.title)}</a></h2><span><i class="dashicons dashicons-controls-play"></i> Episode <author>${t.episodes}</author></span><span>Rilis: ${t.day}</span></div></li>"""
        }
        return html("""<div class="post-show"><ul>
$items
</ul></div>""", "Anime Terbaru")
    }

    private fun cards(req: Request, list: List<Title>, heading: String): Reply {
        val items = list.joinToString("\n") { t ->
            """<div class="animepost"><div class="animposx"><a href="${animeUrl(req, t)}" title="${esc(t.title)}">
<div class="content-thumb"><div class="type ${t.type}">${t.type}</div><div class="score"><i class="fa fa-star"></i> ${t.score}</div><img src="${MediaHost.poster(req.root, t.slug)}" class="anmsa" alt="${esc(t.title)}"></div>
<div class="data"><div class="title"><h2>${esc(t.title)}</h2></div><span class="status">${if (t.ongoing) "Ongoing" else "Completed"}</span></div></a></div></div>"""
        }
        return html("""<div class="relat">
$items
</div>""", heading)
    }

    /** Episode rows, newest first, as the anime page and the episode page's list show them. */
    private fun episodeRows(req: Request, t: Title) = (t.episodes downTo 1).joinToString("\n") { n ->
        """<li><div class="epsright"><span class="eps"><a href="${episodeUrl(req, t, n)}">$n</a></span></div>
<div class="epsleft"><span class="lchx"><a href="${episodeUrl(req, t, n)}">${esc(t.title)} Episode $n</a></span><span class="date">$n Januari ${t.year}</span></div></li>"""
    }

    private fun anime(req: Request, t: Title): Reply {
        val episodes = episodeRows(req, t)
        return html("""<div class="infoanime"><h1 class="entry-title">Nonton Anime ${esc(t.title)}</h1>
<div class="thumb"><img src="${MediaHost.poster(req.root, t.slug)}" itemprop="image" alt="${esc(t.title)}"></div>
<div class="rating-area"><span class="rating"><strong>${t.score}</strong></span></div>
<div class="infox"><div class="genre-info">${t.genres.joinToString("") { """<a href="${req.base}/genre/${it.lowercase().replace(" ", "-")}/">$it</a>""" }}</div>
<div class="desc"><div class="entry-content entry-content-single" itemprop="description"><p>${esc(t.synopsis)}</p></div></div></div></div>
<div class="anim-senct"><div class="right-senc"><div class="spe">
<span><b>Status:</b> ${if (t.ongoing) "Currently Airing" else "Completed"}</span><span><b>Type:</b> ${t.type}</span>
<span><b>Total Episode:</b> ${t.episodes}</span><span><b>Rilis:</b> Jan 5, ${t.year}</span></div></div></div>
<div class="lstepsiode listeps"><ul>
$episodes
</ul></div>""", "Nonton Anime ${t.title} Sub Indo")
    }

    private fun episode(req: Request, t: Title, n: Int): Reply {
        val options = servers.withIndex().joinToString("") { (i, s) ->
            """<li><div id="player-option-${i + 1}" class="east_player_option" data-post="${postId(t, n)}" data-nume="${i + 1}" data-type="schtml"><span>$s</span></div></li>"""
        }
        val rows = listOf("480p", "720p").joinToString("\n") { q ->
            """<li><strong>$q</strong><span><a href="${req.base}/dl/${t.slug}-$n/filedon/$q">Filedon</a></span><span><a href="${req.base}/dl/${t.slug}-$n/pixeldrain/$q">Pixeldrain</a></span></li>"""
        }
        return html("""<h1 class="entry-title">${esc(t.title)} Episode $n Sub Indo</h1>
<div class="player-area"><div class="player-embed" id="pembed"><iframe src="${MediaHost.hls(req.root, t.slug, n)}" frameborder="0" allowfullscreen></iframe></div></div>
<div id="server"><ul>$options</ul></div>
<div class="download-eps"><p><b>MP4</b></p><ul>
$rows
</ul></div>
<div class="episodelst"><ul>
${episodeRows(req, t)}
</ul></div>""", "${t.title} Episode $n Sub Indo")
    }

    private fun playerAjax(req: Request): Reply {
        val f = req.form
        val episode = episodeOfPost(f["post"]?.toIntOrNull(), name)
        val nume = f["nume"]?.toIntOrNull() ?: 0
        if (f["action"] != "player_ajax" || episode == null || nume !in 1..servers.size || f["type"] != "schtml") {
            return html("0", status = 400)
        }
        val (t, n) = episode
        return html("""<iframe src="${MediaHost.mp4(req.root, t.slug, n)}" frameborder="0" allowfullscreen></iframe>""")
    }
}
