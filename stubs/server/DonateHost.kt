// Stand-in server (stubs/): stands in for the donation page https://donate.example that SupporterRepository reads
// when the supporters API and its cache fail (`/donate.example/<creator>`). The page carries the creator's active goal
// and unit in its `data-page` attribute, HTML-escaped JSON, with the amount received summed from the catalog's
// supporters as the API sums it.
package stubs.server

import org.json.JSONObject

object DonateHost : Site {
    override val name = "donate.example"

    override fun handle(req: Request): Reply? {
        val data = Catalog.section("supporters")
        if (req.path.trim('/') != data.getString("creator")) return null
        val goal = data.getJSONObject("goal")
        val page = JSONObject().put(
            "props", JSONObject().put(
                "creator", JSONObject().put(
                    "data", JSONObject()
                        .put(
                            "active_goal", JSONObject().put(
                                "data", JSONObject()
                                    .put("title", goal.getString("title"))
                                    .put("description", goal.getString("description"))
                                    .put("target_price", goal.getDouble("target_amount"))
                                    .put("total_received", SupportersHost.collected())
                            )
                        )
                        .put(
                            "active_unit", JSONObject().put(
                                "data", JSONObject().put("name", goal.getString("unit_name")).put("price", goal.getDouble("unit_price"))
                            )
                        )
                )
            )
        )
        return html("<div id=\"app\" data-page=\"${esc(page.toString())}\"></div>", title = data.getString("creator"))
    }
}
