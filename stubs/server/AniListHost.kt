// Stand-in server (stubs/): stands in for the AniList GraphQL API https://graphql.anilist.co that SyncManager calls
// (POST `/graphql.anilist.co/` with a JSON {query, variables} and a bearer token). It answers the three queries the
// app sends: Viewer (the account the token names), Media(search:) (the catalog's first title holding every word of
// the search) and SaveMediaListEntry (the progress and status put on the account's list, kept for tests).
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

object AniListHost : TrackerHost("graphql.anilist.co") {
    override fun handle(req: Request): Reply? {
        if (req.method != "POST" || req.path != "/") return null
        val body = runCatching { JSONObject(req.body) }.getOrNull() ?: return error(400, "Invalid JSON")
        val query = body.optString("query")
        val vars = body.optJSONObject("variables") ?: JSONObject()
        val user = account(req)
        // Queries are told apart only by a name appearing in the query text, checked in this
        // order, and each reply has fixed fields whatever the query selects; the AniList API
        // parses the GraphQL document and returns just the fields asked for.
        return when {
            "Viewer" in query -> user?.let { data("Viewer", JSONObject().put("id", it.getInt("id")).put("name", it.getString("name"))) }
                ?: error(401, "Invalid token")
            "SaveMediaListEntry" in query -> {
                if (user == null) return error(401, "Invalid token")
                val title = byId(vars.optInt("mediaId")) ?: return error(404, "Not Found.")
                val status = Regex("status:\\s*(\\w+)").find(query)?.groupValues?.get(1) ?: vars.optString("status").ifEmpty { null }
                val entry = save(user.getString("name"), title, if (vars.has("progress")) vars.getInt("progress") else null, status)
                data(
                    "SaveMediaListEntry",
                    JSONObject().put("id", user.getInt("id") * 1000 + idOf(title)).put("progress", entry.episodes).put("status", entry.status)
                )
            }
            "Media" in query -> Catalog.search(null, vars.optString("search")).firstOrNull()
                ?.let { data("Media", JSONObject().put("id", idOf(it)).put("episodes", it.episodes)) }
                ?: error(404, "Not Found.")
            else -> error(400, "Unknown query")
        }
    }

    private fun data(field: String, value: JSONObject) = json(JSONObject().put("data", JSONObject().put(field, value)).toString())

    private fun error(status: Int, message: String) = json(
        JSONObject().put("errors", JSONArray().put(JSONObject().put("message", message).put("status", status)))
            .put("data", JSONObject.NULL).toString(),
        status
    )
}
