// Stand-in server (stubs/): stands in for the file hosts behind the providers' download links. Filedon
// (`/filedon.co/view/<id>`: a page whose Inertia-style data-page payload carries props.embed_url, plus a <video>
// tag; `/filedon.co/file/<id>` redirects to the media) and Pixeldrain (`/pixeldrain.com/u/<id>` page,
// `/pixeldrain.com/api/file/<id>` the file). A file id names an episode: "<slug>-<n>-<quality>" on Filedon,
// "<slug without dashes>e<n>" on Pixeldrain. The sites' safelinks (`<site>/dl/...`) redirect here via [download].
package stubs.server

/** A provider's download safelink `/dl/<slug>-<n>/<hoster>/<quality>`: redirects to that hoster's page for the episode. */
fun download(req: Request, site: String): Reply? {
    val (_, key, hoster, quality) = req.path.route("/dl/(.+)/([a-z]+)/(\\d+p)/?") ?: return null
    val (title, n) = episodeOf(key, site) ?: return null
    return when (hoster) {
        "filedon" -> redirect("${req.root}/${FiledonHost.name}/view/${title.slug}-$n-$quality")
        "pixeldrain" -> redirect("${req.root}/${PixeldrainHost.name}/u/${PixeldrainHost.id(title.slug, n)}")
        else -> null
    }
}

object FiledonHost : Site {
    override val name = "filedon.co"

    override fun handle(req: Request): Reply? {
        req.path.route("/file/(.+)-\\d+p")?.let { (_, key) ->
            val (title, n) = episodeOf(key) ?: return null
            return redirect(MediaHost.mp4(req.root, title.slug, n))
        }
        val (_, key, quality) = req.path.route("/view/(.+)-(\\d+p)") ?: return null
        val (title, n) = episodeOf(key) ?: return null
        val page = """{"component":"File/View","props":{"name":"${title.slug}-$n-$quality.mp4","embed_url":"${req.base}/file/$key-$quality"},"url":"/view/$key-$quality"}"""
        return html(
            """<div id="app" data-page="${esc(page)}"></div>
<video controls><source src="${MediaHost.mp4(req.root, title.slug, n)}" type="video/mp4"></video>""",
            "${title.title} Episode $n $quality - Filedon"
        )
    }
}

object PixeldrainHost : Site {
    override val name = "pixeldrain.com"

    /**
     * Ids here are built from the slug and the episode number, where Pixeldrain gives each upload
     * a random id.
     */
    fun id(slug: String, n: Int) = slug.replace("-", "") + "e$n"

    private fun episode(id: String): Pair<Title, Int>? {
        val (_, slug, n) = id.route("([a-z0-9]+)e(\\d+)") ?: return null
        val title = Catalog.titles.firstOrNull { it.slug.replace("-", "") == slug } ?: return null
        return episodeOf("${title.slug}-$n")
    }

    override fun handle(req: Request): Reply? {
        req.path.route("/api/file/([a-z0-9]+)")?.let { (_, id) ->
            val (title, n) = episode(id) ?: return null
            // The ?download parameter is ignored, so no attachment Content-Disposition is sent;
            // Pixeldrain sends a download header when that parameter is present.
            return MediaHost.handle(Request(req.method, "/${title.slug}-$n.mp4", req.query, req.form, req.headers, req.root, req.root + "/media"))
        }
        val (_, id) = req.path.route("/u/([a-z0-9]+)") ?: return null
        val (title, n) = episode(id) ?: return null
        return html("""<h1>${esc(title.title)} Episode $n</h1><a href="${req.base}/api/file/$id?download">Download</a>""", "Pixeldrain")
    }
}
