// Stand-in server (stubs/): stands in for the otakudesu provider site, in the shapes OtakudesuProvider reads: ongoing
// and completed lists with pages (.venz cards), search (ul.chivsrc), anime pages (.infozingle, .episodelist),
// episode pages with the default player iframe (#pembed), mirror options (.mirrorstream a[data-content]) resolved
// through two admin-ajax.php posts (a nonce, then the base64 embed), and download safelinks to Filedon/Pixeldrain.
package stubs.server

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object OtakudesuSite : Site {
    override val name = "otakudesu"

    override fun rules() = mapOf(
        "search_path" to "/?s={query}&post_type=anime",
        "ongoing_path" to "/ongoing-anime/",
        "completed_path" to "/complete-anime/",
        "episode_anchor" to "/episode/",
        "ajax_endpoint" to "/wp-admin/admin-ajax.php"
    )

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private val nonceAction = md5("otakudesu-nonce")
    private val mirrorAction = md5("otakudesu-mirror")
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val mirrors = mapOf("360p" to listOf("odcloud"), "480p" to listOf("odcloud", "yourupload"), "720p" to listOf("odcloud", "yourupload"))

    private fun titles() = Catalog.on(name)
    private fun animeUrl(req: Request, t: Title) = "${req.base}/anime/${t.slug}/"
    private fun episodeUrl(req: Request, t: Title, n: Int) = "${req.base}/episode/${t.slug}-episode-$n-sub-indo/"

    override fun handle(req: Request): Reply? {
        val p = req.path
        if (req.method == "POST") return if (p == rules()["ajax_endpoint"]) ajax(req) else null
        download(req, name)?.let { return it }
        if (p == "/" && req.query["s"] != null) return search(req, req.query.getValue("s"))
        if (p == "/" || p.route("/ongoing-anime/(page/\\d+/)?") != null) return list(req, true)
        if (p.route("/complete-anime/(page/\\d+/)?") != null) return list(req, false)
        p.route("/anime/([^/]+)/")?.let { (_, slug) -> return Catalog.find(slug, name)?.let { anime(req, it) } }
        p.route("/episode/(.+)-episode-(\\d+)-sub-indo/")?.let { (_, slug, n) ->
            return episodeOf("$slug-$n", name)?.let { (t, e) -> episode(req, t, e) }
        }
        p.route("/desustream/(.+)/")?.let { (_, key) ->
            return episodeOf(key, name)?.let { (t, e) ->
                html("""<video id="player" controls><source src="${MediaHost.mp4(req.root, t.slug, e)}" type="video/mp4"></video>""", "Desustream")
            }
        }
        p.route("/mirror/(.+)/([a-z]+)/(\\d+p)/")?.let { (_, key, server) ->
            return episodeOf(key, name)?.let { (t, e) -> mirrorPage(req, t, e, server) }
        }
        return null
    }

    private fun list(req: Request, ongoing: Boolean): Reply {
        val all = titles().filter { it.ongoing == ongoing }
        val path = if (ongoing) "ongoing-anime" else "complete-anime"
        val cards = Catalog.page(all, req.page).joinToString("\n") { t ->
            val epz = if (ongoing) "Episode ${t.episodes}" else "${t.episodes} Episode"
            val tipe = if (ongoing) t.day else t.score.toString()
            """<li><div class="detpost"><div class="epz"><i class="fa fa-play"></i> $epz</div>
<div class="epztipe"><i class="fa fa-star"></i> $tipe</div><div class="newnime">${t.year}</div>
<div class="thumb"><a href="${animeUrl(req, t)}"><div class="thumbz"><img src="${MediaHost.poster(req.root, t.slug)}" alt="${esc(t.title)}"><h2 class="jdlflm">${esc(t.title)}</h2></div></a></div></div></li>"""
        }
        val next = if (req.page < Catalog.pages(all)) """<a class="next page-numbers" href="${req.base}/$path/page/${req.page + 1}/">Berikutnya</a>""" else ""
        return html("""<div class="venz"><ul>
$cards
</ul></div><div class="pagination">$next</div>""", if (ongoing) "Ongoing Anime" else "Complete Anime")
    }

    private fun search(req: Request, q: String): Reply {
        val items = Catalog.search(name, q).joinToString("\n") { t ->
            """<li><img src="${MediaHost.poster(req.root, t.slug)}" alt="${esc(t.title)}"><h2><a href="${animeUrl(req, t)}">${esc(t.title)} Subtitle Indonesia</a></h2>
<div class="set"><b>Genres</b> : ${t.genres.joinToString(", ") { g -> """<a href="${req.base}/genres/${g.lowercase().replace(" ", "-")}/">$g</a>""" }}</div>
<div class="set"><b>Status</b> : ${if (t.ongoing) "Ongoing" else "Completed"}</div><div class="set"><b>Rating</b> : ${t.score}</div></li>"""
        }
        return html("""<ul class="chivsrc">
$items
</ul>""", "Hasil pencarian $q")
    }

    /** Episode rows, newest first, as the anime page and the episode page's list show them. */
    private fun episodeRows(req: Request, t: Title) = (t.episodes downTo 1).joinToString("\n") { n ->
        """<li><span><a href="${episodeUrl(req, t, n)}">${esc(t.title)} Episode $n Subtitle Indonesia</a></span><span class="zeebr">$n Jan</span></li>"""
    }

    private fun anime(req: Request, t: Title): Reply {
        val info = listOf(
            "Judul" to esc(t.title), "Skor" to t.score.toString(), "Tipe" to t.type,
            "Status" to if (t.ongoing) "Ongoing" else "Completed", "Total Episode" to t.episodes.toString(),
            "Durasi" to "24 min. per ep.", "Tanggal Rilis" to "Jan 05, ${t.year}",
            "Genre" to t.genres.joinToString(", ") { """<a href="${req.base}/genres/${it.lowercase().replace(" ", "-")}/">$it</a>""" }
        ).joinToString("") { (k, v) -> "<p><span><b>$k</b>: $v</span></p>" }
        val episodes = episodeRows(req, t)
        return html("""<div class="venser"><div class="fotoanime"><img src="${MediaHost.poster(req.root, t.slug)}" class="attachment-post-thumbnail" alt="${esc(t.title)}">
<div class="infozingle">$info</div>
<div class="sinopc"><p>${esc(t.synopsis)}</p></div></div>
<div class="episodelist"><div class="smokelister"><span class="monktit">${esc(t.title)} Episode List</span></div><ul>
$episodes
</ul></div></div>""", "${t.title} Subtitle Indonesia")
    }

    private fun episode(req: Request, t: Title, n: Int): Reply {
        val id = postId(t, n)
        val mirrorLists = mirrors.entries.joinToString("\n") { (q, servers) ->
            """<ul class="m$q"><span>Mirror $q</span>""" + servers.withIndex().joinToString("") { (i, server) ->
                val content = Base64.getEncoder().encodeToString("""{"id":$id,"i":$i,"q":"$q"}""".toByteArray())
                """<li><a href="#" data-content="$content">$server</a></li>"""
            } + "</ul>"
        }
        val downloads = listOf("360p", "480p", "720p").joinToString("\n") { q ->
            """<li><strong>Mp4 $q</strong><a href="${req.base}/dl/${t.slug}-$n/filedon/$q">Filedon</a> <a href="${req.base}/dl/${t.slug}-$n/pixeldrain/$q">Pixeldrain</a> <i>${q.dropLast(1).toInt() / 8} MB</i></li>"""
        }
        val ajax = "${req.base}${rules()["ajax_endpoint"]}"
        return html("""<div class="venser"><h1 class="posttl">${esc(t.title)} Episode $n Subtitle Indonesia</h1>
<div id="pembed"><div class="responsive-embed-stream"><iframe src="${req.base}/desustream/${t.slug}-$n/" width="100%" height="100%" allowfullscreen></iframe></div></div>
<div class="mirrorstream">
$mirrorLists
</div>
<div class="download"><h4>${esc(t.title)} Episode $n</h4><ul>
$downloads
</ul></div>
<div class="episodelist"><div class="smokelister"><span class="monktit">Episode lainnya</span></div><ul>
${episodeRows(req, t)}
</ul></div></div>
<script>
function loadMirror(e){ ${'$'}.ajax({url:"$ajax",type:"POST",data:{action:"$nonceAction"},success:function(t){
  ${'$'}.ajax({url:"$ajax",type:"POST",data:Object.assign(JSON.parse(atob(e)),{nonce:t.data,action:"$mirrorAction"}),success:function(r){ ${'$'}("#pembed").html(atob(r.data)); }}); }}); }
</script>""", "${t.title} Episode $n Subtitle Indonesia")
    }

    private fun ajax(req: Request): Reply {
        when (req.form["action"]) {
            nonceAction -> {
                val nonce = md5("${System.nanoTime()}").take(10)
                nonces.add(nonce)
                return json(JSONObject().put("data", nonce).toString())
            }
            mirrorAction -> {
                if (req.form["nonce"] !in nonces) return json("""{"data":""}""", 403)
                val (t, n) = episodeOfPost(req.form["id"]?.toIntOrNull(), name) ?: return json("0", 400)
                val q = req.form["q"].orEmpty()
                val server = mirrors[q]?.getOrNull(req.form["i"]?.toIntOrNull() ?: -1) ?: return json("0", 400)
                val embed = """<div class="responsive-embed-stream"><iframe src="${req.base}/mirror/${t.slug}-$n/$server/$q/" allowfullscreen></iframe></div>"""
                return json(JSONObject().put("data", Base64.getEncoder().encodeToString(embed.toByteArray())).toString())
            }
        }
        return json("0", 400)
    }

    private fun mirrorPage(req: Request, t: Title, n: Int, server: String): Reply? = when (server) {
        "odcloud" -> html("""<video id="odplayer" controls><source src="${MediaHost.hls(req.root, t.slug, n)}" type="application/x-mpegURL"></video>""", "odcloud")
        "yourupload" -> html("""<div id="player"></div><script>jwplayer("player").setup({file: "${MediaHost.mp4(req.root, t.slug, n)}", image: "${MediaHost.poster(req.root, t.slug)}"});</script>""", "YourUpload")
        else -> null
    }
}
