// Stand-in server (stubs/): stands in for the supporters API https://supporters.example that SupporterRepository
// reads (`/supporters.example/api/supporters`). It renders the catalog's "supporters": the donation goal, with its
// collected amount and percentage summed from the supporters' donations, and the supporters newest first. The donation
// page (DonateHost) shows the same sums.
package stubs.server

import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers only the path /api/supporters, building its reply from the catalog's supporters section:
 * donations sorted newest first by created_at, each priced as quantity times the goal's unit
 * price, their sum as the current amount, the percentage capped at 100, and supporters counted by
 * distinct name.
 */
object SupportersHost : Site {
    override val name = "supporters.example"

    /** The catalog's donations, newest first. */
    fun donations(): List<JSONObject> = Catalog.section("supporters").getJSONArray("list")
        .let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        .sortedByDescending { it.getString("created_at") }

    /** What the donations came to: their units at the goal's unit price. */
    fun collected(): Double =
        donations().sumOf { it.getInt("quantity") * Catalog.section("supporters").getJSONObject("goal").getDouble("unit_price") }

    override fun handle(req: Request): Reply? {
        if (req.path.trimEnd('/') != "/api/supporters") return null
        val data = Catalog.section("supporters")
        val goal = data.getJSONObject("goal")
        val unitPrice = goal.getDouble("unit_price")
        val donations = donations()
        val collected = collected()
        val target = goal.getDouble("target_amount")
        val supporters = JSONArray()
        donations.forEachIndexed { i, d ->
            supporters.put(
                JSONObject()
                    .put("id", "trx-${d.getString("created_at").filter(Char::isDigit)}-$i")
                    .put("name", d.getString("name"))
                    .put("message", d.getString("message"))
                    .put("unit", goal.getString("unit_name"))
                    .put("quantity", d.getInt("quantity"))
                    .put("price", d.getInt("quantity") * unitPrice)
                    .put("created_at", d.getString("created_at"))
            )
        }
        return json(
            JSONObject()
                .put("status", "success")
                .put("creator", data.getString("creator"))
                .put("trakteer_url", data.getString("trakteer_url"))
                .put(
                    "goal", JSONObject()
                        .put("title", goal.getString("title"))
                        .put("description", goal.getString("description"))
                        .put("target_amount", target)
                        .put("current_amount", collected)
                        .put("percentage", minOf(100, (collected * 100 / target).toInt()))
                        .put("unit_name", goal.getString("unit_name"))
                        .put("unit_price", unitPrice)
                )
                .put("total_supporters", donations.map { it.getString("name") }.distinct().size)
                .put("supporters", supporters)
                .toString(2)
        )
    }
}
