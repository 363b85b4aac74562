// Stand-in server (stubs/): one local HTTP server on 127.0.0.1 that stands in for every outside host the app calls
// (provider sites, the routing server with rules.json, file hosts, media). The first path segment picks the site:
// `/<provider>/...` for provider sites, `/<host>/...` for outside hosts reached through the app's host-override
// setting, `/media/...` for the media files. Tests start it in-process; `main` starts it on a given port.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object StandInServer {
    /** Every site the stand-in serves; a new site is one more line here and one file of its own. */
    val sites: List<Site> = listOf(
        RulesHost, MediaHost, FiledonHost, PixeldrainHost, UpdatesHost, SupportersHost, DonateHost, PlayerHost, PutarinHost,
        AniListHost, MyAnimeListHost,
        OtakudesuSite, SamehadakuSite, Lk21Site, IdlixSite, DramaidSite, DramaSerialSite, NodrakorSite
    )

    private val segments = ConcurrentHashMap<String, String>()
    private val down = ConcurrentHashMap.newKeySet<String>()
    private val failing = ConcurrentHashMap.newKeySet<Regex>()

    /** Every request served since the last [reset]: its path and its headers (names in lower case). */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private var server: HttpServer? = null

    /** `http://127.0.0.1:<port>` of the running server. */
    lateinit var baseUrl: String
        private set

    /** Starts the server on [port] (0 picks a free one) and returns its base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        stop()
        reset()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        s.createContext("/") { ex -> ex.use { serve(it) } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Takes [site] down (every request to it answers 503) or brings it back up. */
    fun setDown(site: String, isDown: Boolean = true) {
        if (isDown) down.add(site) else down.remove(site)
    }

    /** Makes every request whose path matches [pathPattern] fail (503), as a server that stopped serving a file. */
    fun failPath(pathPattern: String) {
        failing.add(Regex(pathPattern))
    }

    /**
     * Moves [site] to the new first path segment [segment], as a provider moving to a new domain: its old
     * segment stops answering and rules.json names the new base_url.
     */
    fun moveSite(site: String, segment: String) {
        segments[site] = segment
    }

    /** The site's current first path segment. */
    fun segmentOf(site: String): String = segments[site] ?: site

    /**
     * Every site back up, at its own segment, serving every path; the catalog's page size and release; the request log
     * and the trackers' lists emptied.
     */
    fun reset() {
        down.clear()
        failing.clear()
        segments.clear()
        requests.clear()
        Catalog.pageSize = 0
        UpdatesHost.publish(null)
        AniListHost.lists.clear()
        MyAnimeListHost.lists.clear()
    }

    private fun serve(ex: HttpExchange) {
        val rawPath = ex.requestURI.rawPath
        val segment = URLDecoder.decode(rawPath.removePrefix("/").substringBefore('/'), "UTF-8")
        val site = sites.firstOrNull { segmentOf(it.name) == segment }
        val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
        val root = "http://" + (headers["host"] ?: "127.0.0.1:${ex.localAddress.port}")
        requests.add(rawPath to headers)
        val reply = when {
            site == null -> null
            site.name in down || failing.any { it.matches(rawPath) } -> html("<h1>503 Service Unavailable</h1>", status = 503)
            else -> {
                val path = URLDecoder.decode(rawPath.removePrefix("/$segment").ifEmpty { "/" }, "UTF-8")
                val body = if (ex.requestMethod == "POST" || ex.requestMethod == "PUT") ex.requestBody.readBytes().decodeToString() else ""
                val form = if (headers["content-type"].orEmpty().contains("json")) emptyMap() else params(body)
                val req = Request(ex.requestMethod, path, params(ex.requestURI.rawQuery), form, headers, root, "$root/$segment", body)
                site.handle(req)
            }
        } ?: html("<h1>404 Not Found</h1>", status = 404)
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", reply.type)
        if (ex.requestMethod == "HEAD" || reply.body.isEmpty()) {
            if (ex.requestMethod == "HEAD") ex.responseHeaders.add("Content-Length", reply.body.size.toString())
            ex.sendResponseHeaders(reply.status, -1)
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
            ex.responseBody.write(reply.body)
        }
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}

/** Starts the stand-in on the port given as the first argument (default 8080) and serves until stopped. */
fun main(args: Array<String>) {
    val url = StandInServer.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in server at $url (rules: $url/scraper-rules.example/anindo/rules.json)")
    Thread.currentThread().join()
}
