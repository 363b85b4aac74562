// Stand-in server (stubs/): stands in for the lk21 film site, in the shapes Lk21Provider reads: film lists (/film/,
// /populer/, /genre/<genre>/ with pages) as .idlx-kartu cards with the year in their footer, the series list
// (/latest-series/) as article.item-list cards with the year in the title, search (/?s=), film and series pages
// (.gmr-movie-data, .gmr-movie-genre; a series links its episodes as -episode-N pages), and the watch page (the film
// page itself, or an episode page) with a putarin player iframe and a server button (data-embed) for the player host.
package stubs.server

object Lk21Site : FilmSite("lk21", seriesDir = "series", seriesList = "latest-series") {
    override fun handle(req: Request): Reply? {
        lists(req)?.let { return it }
        val (_, slug, n) = req.path.route("/(.+)-episode-(\\d+)/") ?: return null
        return episodeOf("$slug-$n", name)?.let { (t, e) -> page(req, t, e) }
    }

    /** Films as div.idlx-kartu cards (image link, then the title), series as article.item-list cards. */
    override fun cards(req: Request, list: List<Title>) = html(list.joinToString("\n", """<main id="main">""", "</main>") { t ->
        val poster = """<a href="${pageUrl(req, t)}" rel="bookmark"><img src="${MediaHost.poster(req.root, t.slug)}" alt="${esc(t.title)}"></a>"""
        if (t.type == "Movie") """<div class="idlx-kartu">$poster<h3>${esc(t.title)}</h3><span class="idlx-nilai">${t.score}</span><div class="idlx-kaki"><span>${t.year}</span></div><span class="gmr-quality-item">HD</span></div>"""
        else """<article class="item-list">$poster<h2 class="entry-title"><a href="${pageUrl(req, t)}">${esc(t.title)} (${t.year})</a></h2><span class="gmr-rating-item">${t.score}</span></article>"""
    }, "Nonton Film")

    /** A film plays on its own page. */
    override fun page(req: Request, t: Title) = page(req, t, if (t.type == "Movie") 1 else null)

    /** A film or series page; with episode [n] it also plays that episode. */
    private fun page(req: Request, t: Title, n: Int?): Reply {
        val player = n?.let {
            """<div class="gmr-embed-responsive"><iframe src="${PutarinHost.embed(req.root, t.slug, it)}" allowfullscreen></iframe></div>
<ul class="gmr-player-nav"><li class="server-item"><a href="#" data-embed="${PlayerHost.player(req.root, t.slug, it)}">Cadangan</a></li></ul>"""
        }.orEmpty()
        val episodes = if (t.type == "Movie") "" else (1..t.episodes).joinToString("", """<div class="gmr-listseries">""", "</div>") {
            """<a href="${req.base}/${t.slug}-episode-$it/">Episode $it</a>"""
        }
        return html("""<h1 class="entry-title">Nonton ${esc(t.title)} (${t.year}) Sub Indo${n?.takeIf { t.type != "Movie" }?.let { " Episode $it" }.orEmpty()}</h1>
<div class="gmr-movie-data"><img src="${MediaHost.poster(req.root, t.slug)}" class="wp-post-image" alt="${esc(t.title)}">
<span class="gmr-rating-item">${t.score}</span><span class="gmr-quality-item">HD</span><span itemprop="dateCreated">${t.year}</span>
<div class="gmr-movie-genre">${t.genres.joinToString("") { """<a href="${req.base}/genre/${it.lowercase()}/">$it</a>""" }}</div></div>
<div class="entry-content"><p>${esc(t.synopsis)}</p></div>
$player
$episodes""", t.title)
    }
}
