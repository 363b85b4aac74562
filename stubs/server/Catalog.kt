// Stand-in server (stubs/): reads stubs/server/catalog.json, the one data file every page of the stand-in sites is
// rendered from (titles, episodes, schedule days, which sites carry them; the latest release; the supporters; the
// trackers' accounts). It stands in for the sites' own catalogs.
package stubs.server

import java.io.File
import org.json.JSONObject

data class Title(
    val slug: String,
    val title: String,
    val status: String,
    val type: String,
    val genres: List<String>,
    val synopsis: String,
    val score: Double,
    val year: Int,
    val poster: String,
    val episodes: Int,
    val day: String,
    val time: String,
    val sites: List<String>
) {
    val ongoing: Boolean get() = status == "ongoing"
}

object Catalog {
    /** The stub data folder; `-Dstandin.dir=` moves it, the default is stubs/ under the working directory. */
    val dir = File(System.getProperty("standin.dir") ?: "stubs")

    private val root by lazy { JSONObject(File(dir, "server/catalog.json").readText()) }

    /** Titles per list page: the data file's, unless a test sets another (StandInServer.reset() restores it). */
    @Volatile var pageSize: Int = 0
        get() = if (field > 0) field else root.getInt("page_size")

    /** The data file's object under [key] (the release, the donation goal). */
    fun section(key: String): JSONObject = root.getJSONObject(key)

    val titles: List<Title> by lazy {
        val list = root.getJSONArray("titles")
        (0 until list.length()).map { i ->
            val o = list.getJSONObject(i)
            fun strings(key: String) = o.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }
            Title(
                o.getString("slug"), o.getString("title"), o.getString("status"), o.getString("type"),
                strings("genres"), o.getString("synopsis"), o.getDouble("score"), o.getInt("year"),
                o.getString("poster"), o.getInt("episodes"), o.getString("day"), o.getString("time"), strings("sites")
            )
        }
    }

    /** The titles [site] carries (all titles when [site] is null). */
    fun on(site: String?): List<Title> = titles.filter { site == null || site in it.sites }

    fun find(slug: String, site: String? = null): Title? = on(site).firstOrNull { it.slug == slug }

    /** Titles on [site] (any site when null) whose title holds every word of [query], ignoring case. */
    fun search(site: String?, query: String): List<Title> {
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        return on(site).filter { t -> words.all { t.title.lowercase().contains(it) } }
    }

    /** Page [page] (from 1) of [list]; empty past the last page. */
    fun <T> page(list: List<T>, page: Int): List<T> = list.drop((page - 1).coerceAtLeast(0) * pageSize).take(pageSize)

    fun pages(list: List<*>): Int = maxOf(1, (list.size + pageSize - 1) / pageSize)

    fun file(name: String): File = File(dir, "media/$name")
}
