// Stand-in server (stubs/): stands in for the MyAnimeList API https://api.myanimelist.net/v2 that SyncManager calls
// with a bearer token: `GET /v2/users/@me` (the account the token names), `GET /v2/anime?q=&limit=` (the catalog's
// titles holding every word of q) and `PUT /v2/anime/<id>/my_list_status` (the status and episodes watched put on
// the account's list, kept for tests).
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

object MyAnimeListHost : TrackerHost("api.myanimelist.net") {
    override fun handle(req: Request): Reply? {
        val user = account(req) ?: return json(JSONObject().put("error", "invalid_token").toString(), 401)
        if (req.method == "GET" && req.path == "/v2/users/@me") {
            return json(JSONObject().put("id", user.getInt("id")).put("name", user.getString("name")).toString())
        }
        if (req.method == "GET" && req.path == "/v2/anime") {
            val limit = req.query["limit"]?.toIntOrNull() ?: 100
            val found = JSONArray()
            Catalog.search(null, req.query["q"].orEmpty()).take(limit).forEach {
                // Nodes hold only id and title, and paging stays empty; the MyAnimeList API adds
                // main_picture by default and a paging.next link when more results remain.
                found.put(JSONObject().put("node", JSONObject().put("id", idOf(it)).put("title", it.title)))
            }
            return json(JSONObject().put("data", found).put("paging", JSONObject()).toString())
        }
        val (_, id) = req.path.route("/v2/anime/(\\d+)/my_list_status") ?: return null
        if (req.method != "PUT") return null
        val title = byId(id.toInt()) ?: return json(JSONObject().put("error", "not_found").toString(), 404)
        val entry = save(user.getString("name"), title, req.form["num_watched_episodes"]?.toIntOrNull(), req.form["status"])
        return json(
            JSONObject().put("status", entry.status).put("score", 0).put("num_episodes_watched", entry.episodes)
                .put("is_rewatching", false).toString()
        )
    }
}
