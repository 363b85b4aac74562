// Stand-in server (stubs/): stands in for the video embed hosts the drama and film sites put in their iframes.
// PlayerHost: `/player/v/<slug>-<n>` the player page (a SOURCES array with the episode's .mp4 and HLS playlist, and a
// <video> tag), `/player/e/<slug>-<n>` an embed page that only nests that player in an iframe. PutarinHost:
// `/putarin/embed/<slug>-<n>` whose player iframe src carries the playlist URL base64-encoded (URL-safe) as its last
// path segment, and that player, `/putarin/v/<encoded>`.
package stubs.server

import java.util.Base64

object PlayerHost : Site {
    override val name = "player"

    fun player(root: String, slug: String, n: Int) = "$root/$name/v/$slug-$n"
    fun embed(root: String, slug: String, n: Int) = "$root/$name/e/$slug-$n"

    override fun handle(req: Request): Reply? {
        val (_, kind, key) = req.path.route("/([ev])/(.+)") ?: return null
        val (t, n) = episodeOf(key) ?: return null
        if (kind == "e") return html("""<iframe src="${player(req.root, t.slug, n)}" allowfullscreen></iframe>""", t.title)
        val mp4 = MediaHost.mp4(req.root, t.slug, n)
        return html("""<div id="player"></div>
<script>const SOURCES = [{"link":"$mp4","label":"720p","type":"mp4"},{"link":"${MediaHost.hls(req.root, t.slug, n)}","label":"Auto","type":"hls"}];</script>
<video controls><source src="$mp4" type="video/mp4"></video>""", "${t.title} Episode $n")
    }
}

object PutarinHost : Site {
    override val name = "putarin"

    fun embed(root: String, slug: String, n: Int) = "$root/$name/embed/$slug-$n"

    override fun handle(req: Request): Reply? {
        req.path.route("/embed/(.+)")?.let { (_, key) ->
            val (t, n) = episodeOf(key) ?: return null
            val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(MediaHost.hls(req.root, t.slug, n).toByteArray())
            return html("""<iframe id="player" src="${req.base}/v/$encoded" allowfullscreen></iframe>""", "Putarin")
        }
        val (_, encoded) = req.path.route("/v/([A-Za-z0-9_-]+)") ?: return null
        val playlist = runCatching { String(Base64.getUrlDecoder().decode(encoded)) }.getOrNull() ?: return null
        return html("""<video controls><source src="${esc(playlist)}" type="application/x-mpegURL"></video>""", "Putarin")
    }
}
