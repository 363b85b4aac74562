// Stand-in server (stubs/): stands in for the nodrakor drama site, in the shapes NodrakorProvider reads: search (/?s=),
// the ongoing list (/drama-korea-terbaru/) and the completed list (/completed/) with pages, as article cards with a
// .poster link, drama pages (/drama/<slug>/: details and the ul.episodios list) and episode pages
// (/<slug>-episode-N/) with the player host's page in a .player-embed iframe.
package stubs.server

object NodrakorSite : Site {
    override val name = "nodrakor"

    override fun rules() = mapOf("search_path" to "/?s={query}")

    private fun titles() = Catalog.on(name)
    private fun dramaUrl(req: Request, t: Title) = "${req.base}/drama/${t.slug}/"

    override fun handle(req: Request): Reply? {
        val p = req.path
        if (p == "/" && req.query["s"] != null) return cards(req, Catalog.search(name, req.query.getValue("s")))
        if (p.route("/drama-korea-terbaru/(page/\\d+/)?") != null) return cards(req, Catalog.page(titles().filter { it.ongoing }, req.page))
        if (p.route("/completed/(page/\\d+/)?") != null) return cards(req, Catalog.page(titles().filter { !it.ongoing }, req.page))
        p.route("/drama/([^/]+)/")?.let { (_, slug) -> return Catalog.find(slug, name)?.let { drama(req, it) } }
        p.route("/(.+)-episode-(\\d+)/")?.let { (_, slug, n) ->
            return episodeOf("$slug-$n", name)?.let { (t, e) ->
                html("""<h1 class="entry-title">${esc(t.title)} Episode $e</h1>
<div class="player-embed"><iframe src="${PlayerHost.player(req.root, t.slug, e)}" allowfullscreen></iframe></div>""", t.title)
            }
        }
        return null
    }

    private fun cards(req: Request, list: List<Title>) = html(list.joinToString("\n", """<div class="items">""", "</div>") { t ->
        """<article class="item"><div class="poster"><a href="${dramaUrl(req, t)}" title="${esc(t.title)}"><img src="${MediaHost.poster(req.root, t.slug)}" alt=""></a></div>
<h2 class="title">${esc(t.title)}</h2><span class="rating">${t.score}</span></article>"""
    }, "Drama Korea")

    private fun drama(req: Request, t: Title) = html("""<h1 class="entry-title">${esc(t.title)}</h1>
<div class="poster"><img src="${MediaHost.poster(req.root, t.slug)}" itemprop="image" alt=""></div>
<span class="rating">${t.score}</span><span class="year">${t.year}</span><span class="status">${if (t.ongoing) "Ongoing" else "Completed"}</span>
<div class="genre">${t.genres.joinToString("") { """<a href="${req.base}/genre/${it.lowercase()}/">$it</a>""" }}</div>
<div class="entry-content"><p>${esc(t.synopsis)}</p></div>
<ul class="episodios">${(1..t.episodes).joinToString("") { """<li><a href="${req.base}/${t.slug}-episode-$it/">Episode $it</a></li>""" }}</ul>""", t.title)
}
