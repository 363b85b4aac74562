// Stand-in server (stubs/): stands in for the streaming and image hosts. Serves the small real media files made once
// with ffmpeg (stubs/media: sample.mp4, hls/index.m3u8 with its .ts segments) for every episode the catalog has, and
// the poster image for every title: `/media/<slug>-<n>.mp4`, `/media/<slug>-<n>/index.m3u8` (+ segments),
// `/media/poster/<slug>.png`. Byte ranges are honoured, as players and downloaders ask for them.
package stubs.server

object MediaHost : Site {
    override val name = "media"

    /** URLs of episode [n] of [slug]: the .mp4 and the HLS playlist. */
    fun mp4(root: String, slug: String, n: Int) = "$root/media/$slug-$n.mp4"
    fun hls(root: String, slug: String, n: Int) = "$root/media/$slug-$n/index.m3u8"
    fun poster(root: String, slug: String) = "$root/media/poster/$slug.png"

    override fun handle(req: Request): Reply? {
        val p = req.path
        p.route("/poster/(.+)\\.png")?.let { (_, slug) -> return Catalog.find(slug)?.let { file(req, it.poster, "image/png") } }
        p.route("/(.+)\\.mp4")?.let { (_, key) -> return episodeOf(key)?.let { file(req, "sample.mp4", "video/mp4") } }
        p.route("/(.+)/index\\.m3u8")?.let { (_, key) ->
            return episodeOf(key)?.let { file(req, "hls/index.m3u8", "application/vnd.apple.mpegurl") }
        }
        p.route("/(.+)/(seg\\d+\\.ts)")?.let { (_, key, seg) ->
            if (episodeOf(key) == null || !Catalog.file("hls/$seg").isFile) return null
            return file(req, "hls/$seg", "video/mp2t")
        }
        return null
    }

    private fun file(req: Request, name: String, type: String): Reply {
        val bytes = Catalog.file(name).readBytes()
        // A suffix range such as bytes=-500 does not match, so the whole file comes back with 200,
        // whereas HTTP range rules send the last 500 bytes with 206.
        val range = req.header("Range")?.route("bytes=(\\d+)-(\\d*)") ?: return Reply(200, type, bytes, mapOf("Accept-Ranges" to "bytes"))
        val start = range[1].toInt()
        val end = (range[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
        if (start > end) return Reply(416, type, ByteArray(0), mapOf("Content-Range" to "bytes */${bytes.size}"))
        return Reply(206, type, bytes.copyOfRange(start, end + 1), mapOf("Content-Range" to "bytes $start-$end/${bytes.size}", "Accept-Ranges" to "bytes"))
    }
}
