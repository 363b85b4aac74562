// Stand-in server (stubs/): stands in for the dramaserial drama site, in the shapes DramaSerialProvider reads: search
// (/?s=...&post_type[]=tv), the ongoing list (/genre/drama-serial-korea/) and the completed list (/drama-selesai/) with
// pages, as main#main article.item-list cards, and drama pages split WordPress-style into one page per episode
// (/<slug>/ is episode 1, /<slug>/<n>/ episode n; .page-links between them), each with details and an embed iframe
// of the player host.
package stubs.server

object DramaSerialSite : Site {
    override val name = "dramaserial"

    override fun rules() = mapOf("search_path" to "/?s={query}&post_type[]=post&post_type[]=tv")

    private fun titles() = Catalog.on(name)

    override fun handle(req: Request): Reply? {
        val p = req.path
        // post_type is ignored here; WordPress limits search results to the listed post types.
        if (p == "/" && req.query["s"] != null) return cards(req, Catalog.search(name, req.query.getValue("s")))
        // A page past the last yields an empty list with status 200, where WordPress answers 404.
        if (p.route("/genre/drama-serial-korea/(page/\\d+/)?") != null) return cards(req, Catalog.page(titles().filter { it.ongoing }, req.page))
        if (p.route("/drama-selesai/(page/\\d+/)?") != null) return cards(req, Catalog.page(titles().filter { !it.ongoing }, req.page))
        p.route("/([a-z0-9-]+)/(?:(\\d+)/)?")?.let { (_, slug, n) ->
            return episodeOf("$slug-${n.ifEmpty { "1" }}", name)?.let { (t, e) -> drama(req, t, e) }
        }
        return null
    }

    private fun cards(req: Request, list: List<Title>) = html(list.joinToString("\n", """<main id="main">""", "</main>") { t ->
        """<article class="item-list"><img src="${MediaHost.poster(req.root, t.slug)}" alt="${esc(t.title)}"><h2 class="entry-title"><a href="${req.base}/${t.slug}/">${esc(t.title)}</a></h2>
<span class="gmr-rating-item">${t.score}</span><span class="gmr-episode-item">Eps ${t.episodes}</span></article>"""
    }, "Drama Korea")

    private fun drama(req: Request, t: Title, n: Int): Reply {
        val pages = (1..t.episodes).joinToString(" ") {
            if (it == n) """<span class="post-page-numbers current">$it</span>"""
            else """<a href="${req.base}/${t.slug}/${if (it == 1) "" else "$it/"}" class="post-page-numbers">$it</a>"""
        }
        return html("""<h1 class="entry-title">${esc(t.title)}</h1>
<div class="gmr-movie-data"><img src="${MediaHost.poster(req.root, t.slug)}" class="wp-post-image" alt="${esc(t.title)}">
<span class="gmr-rating-item">${t.score}</span><span itemprop="dateCreated">${t.year}</span><span class="gmr-movie-status">Status: ${if (t.ongoing) "Ongoing" else "Completed"}</span>
<div class="gmr-movie-genre">${t.genres.joinToString("") { """<a href="${req.base}/genre/${it.lowercase()}/" rel="category tag">$it</a>""" }}</div></div>
<div class="entry-content"><p>${esc(t.synopsis)}</p>
<div class="gmr-embed-responsive"><iframe src="${PlayerHost.embed(req.root, t.slug, n)}" allowfullscreen></iframe></div>
<div class="page-links">Episode: $pages</div></div>""", t.title)
    }
}
