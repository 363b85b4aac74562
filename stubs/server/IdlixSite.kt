// Stand-in server (stubs/): stands in for the idlix film site, in the shapes IdlixProvider reads: film lists (/film/,
// /populer/, /genre/<genre>/ with pages) and the series list (/series/) as a.idlx-kartu cards, search (/?s=), film and
// series pages (.idlx-poster-detail, .idlx-sinopsis; a film links its watch page /nonton/<slug>/, a series its
// episodes /nonton/<slug>/eps-N/), and watch pages with a putarin player iframe and an embed iframe of the player host.
package stubs.server

object IdlixSite : FilmSite("idlix", seriesDir = "serial", seriesList = "series") {
    override fun handle(req: Request): Reply? {
        lists(req)?.let { return it }
        val (_, slug, n) = req.path.route("/nonton/([^/]+)/(?:eps-(\\d+)/)?") ?: return null
        return episodeOf("$slug-${n.ifEmpty { "1" }}", name)?.let { (t, e) -> watch(req, t, e) }
    }

    override fun cards(req: Request, list: List<Title>) = html(list.joinToString("\n") { t ->
        """<a class="idlx-kartu" href="${pageUrl(req, t)}"><img src="${MediaHost.poster(req.root, t.slug)}" alt="${esc(t.title)}">
<div class="idlx-judul">${esc(t.title)}</div><div class="idlx-kaki"><span>${t.year}</span></div><span class="idlx-nilai">${t.score}</span></a>"""
    }, "Nonton Film")

    override fun page(req: Request, t: Title): Reply {
        val watch = if (t.type == "Movie") """<a class="idlx-tonton" href="${req.base}/nonton/${t.slug}/">Tonton</a>"""
        else (1..t.episodes).joinToString("", """<ul class="episodes">""", "</ul>") { """<li><a href="${req.base}/nonton/${t.slug}/eps-$it/">Episode $it</a></li>""" }
        return html("""<div class="idlx-poster-detail"><img src="${MediaHost.poster(req.root, t.slug)}" alt="${esc(t.title)}"></div>
<h1>${esc(t.title)}</h1><span class="idlx-nilai">${t.score}</span><span itemprop="dateCreated">${t.year}</span>
<div class="idlx-genre">${t.genres.joinToString("") { """<a href="${req.base}/genre/${it.lowercase()}/">$it</a>""" }}</div>
<div class="idlx-sinopsis">${esc(t.synopsis)}</div>
$watch""", t.title)
    }

    private fun watch(req: Request, t: Title, n: Int) = html("""<h1>${esc(t.title)}</h1>
<div class="idlx-player"><iframe src="${PutarinHost.embed(req.root, t.slug, n)}" allowfullscreen></iframe>
<iframe src="${PlayerHost.embed(req.root, t.slug, n)}" allowfullscreen></iframe></div>""", t.title)
}
