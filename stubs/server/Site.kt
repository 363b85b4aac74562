// Stand-in server (stubs/): the common shape of the sites it serves. Each provider site or outside host the app
// calls is one Site, in its own file, mounted under its own first path segment of the stand-in.
package stubs.server

import java.net.URLEncoder

/** One site (provider site or outside host) the stand-in serves under the first path segment [name]. */
interface Site {
    /** The site's name: its default first path segment, and its key in rules.json for provider sites. */
    val name: String

    /** The scraper rules this site publishes in rules.json besides `base_url`; empty for hosts that are no provider. */
    fun rules(): Map<String, String> = emptyMap()

    /** Answers [req], or null when the site has no such page (404). */
    fun handle(req: Request): Reply?
}

/**
 * One request as a site sees it: [path] is the path after the site's segment ("/" at least), [root] the
 * stand-in's own `http://host:port` from the Host header, [base] the site's base (`root/segment`), [body] the
 * POST or PUT body as sent ([form] holds it parsed, unless it is JSON).
 */
class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val form: Map<String, String>,
    val headers: Map<String, String>,
    val root: String,
    val base: String,
    val body: String = ""
) {
    fun header(name: String): String? = headers[name.lowercase()]
    val page: Int get() = Regex("/page/(\\d+)/?$").find(path.substringBefore('?'))?.groupValues?.get(1)?.toInt() ?: 1
}

class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

fun html(body: String, title: String = "", status: Int = 200) = Reply(
    status, "text/html; charset=utf-8",
    "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body>\n$body\n</body></html>".toByteArray()
)

fun json(text: String, status: Int = 200) = Reply(status, "application/json; charset=utf-8", text.toByteArray())

fun redirect(location: String) = Reply(302, "text/html; charset=utf-8", ByteArray(0), mapOf("Location" to location))

fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

/** The groups of [pattern] when it matches the whole string, else null. */
fun String.route(pattern: String): List<String>? = Regex(pattern).matchEntire(this)?.groupValues

/** Splits "slug-N" (an episode key used in media and player paths) into the title and episode number it names. */
fun episodeOf(key: String, site: String? = null): Pair<Title, Int>? {
    val (slug, n) = key.route("(.+)-(\\d+)")?.drop(1) ?: return null
    val title = Catalog.find(slug, site) ?: return null
    val ep = n.toInt()
    return if (ep in 1..title.episodes) title to ep else null
}

/**
 * A film site (lk21, idlix): films at `/film/<slug>/`, series at `/<seriesDir>/<slug>/`, and the pages both list them
 * on, each rendered by the site's own [cards] and [page].
 */
abstract class FilmSite(final override val name: String, private val seriesDir: String, private val seriesList: String) : Site {
    override fun rules() = mapOf("search_path" to "/?s={query}")

    protected fun films() = Catalog.on(name).filter { it.type == "Movie" }
    protected fun pageUrl(req: Request, t: Title) = "${req.base}/${if (t.type == "Movie") "film" else seriesDir}/${t.slug}/"

    protected abstract fun cards(req: Request, list: List<Title>): Reply
    protected abstract fun page(req: Request, t: Title): Reply

    /**
     * Search (/?s=), one page of films (`/` and `/film/` newest first, `/populer/` best rated first, `/genre/<genre>/`),
     * of series (`/<seriesList>/`), and the film and series pages; null for the site's other paths.
     */
    protected fun lists(req: Request): Reply? {
        val p = req.path
        if (p == "/" && req.query["s"] != null) return cards(req, Catalog.search(name, req.query.getValue("s")))
        val list = when {
            p == "/" || p.route("/film/(page/\\d+/)?") != null -> films().sortedByDescending { it.year }
            p.route("/populer/(page/\\d+/)?") != null -> films().sortedByDescending { it.score }
            p.route("/$seriesList/(page/\\d+/)?") != null -> Catalog.on(name) - films().toSet()
            else -> p.route("/genre/([^/]+)/(page/\\d+/)?")?.let { (_, genre) -> films().filter { t -> t.genres.any { it.lowercase() == genre } } }
        }
        if (list != null) return cards(req, Catalog.page(list, req.page))
        val (_, kind, slug) = p.route("/(film|$seriesDir)/([^/]+)/") ?: return null
        return Catalog.find(slug, name)?.takeIf { (it.type == "Movie") == (kind == "film") }?.let { page(req, it) }
    }
}

/** A WordPress-style post id naming episode [n] of [t]; [episodeOfPost] reads it back. */
fun postId(t: Title, n: Int) = (Catalog.titles.indexOf(t) + 1) * 1000 + n

fun episodeOfPost(id: Int?, site: String): Pair<Title, Int>? =
    Catalog.titles.getOrNull((id ?: 0) / 1000 - 1)?.let { episodeOf("${it.slug}-${id!! % 1000}", site) }

/** One title on an account's tracker list: the episodes watched and the list status, as last sent. */
data class ListEntry(val episodes: Int, val status: String)

/**
 * A tracker (AniList, MyAnimeList): its accounts are the catalog's "trackers" under the host's [name], each named by
 * the token it accepts; its anime are the catalog's titles, found by title, id = place in the catalog + 1; each
 * account's list is kept in [lists] until [StandInServer.reset], so a test can read back what the app set.
 */
abstract class TrackerHost(final override val name: String) : Site {
    /** User name to (title slug to its entry). */
    val lists = java.util.concurrent.ConcurrentHashMap<String, MutableMap<String, ListEntry>>()

    /** The account whose token the request sends as its bearer, or null when there is none or no such token. */
    protected fun account(req: Request): org.json.JSONObject? {
        val token = req.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val accounts = Catalog.section("trackers").getJSONArray(name)
        return (0 until accounts.length()).map { accounts.getJSONObject(it) }.firstOrNull { it.getString("token") == token }
    }

    protected fun idOf(t: Title) = Catalog.titles.indexOf(t) + 1

    protected fun byId(id: Int?): Title? = Catalog.titles.getOrNull((id ?: 0) - 1)

    /** Puts [t] on [user]'s list with [episodes] watched and [status]; a missing value keeps the one set before. */
    protected fun save(user: String, t: Title, episodes: Int?, status: String?): ListEntry {
        val list = lists.getOrPut(user) { java.util.concurrent.ConcurrentHashMap() }
        val entry = ListEntry(episodes ?: list[t.slug]?.episodes ?: 0, status ?: list[t.slug]?.status ?: "")
        list[t.slug] = entry
        return entry
    }
}
