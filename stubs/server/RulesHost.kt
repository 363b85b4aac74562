// Stand-in server (stubs/): stands in for the routing server https://scraper-rules.example that DynamicScraperRules
// reads. `/scraper-rules.example/<flavor>/rules.json` holds each provider site's scraper rules, with `base_url`
// pointing back at the stand-in (`http://<Host header>/<site's segment>`), so providers need no host rewrite.
package stubs.server

import org.json.JSONObject

object RulesHost : Site {
    override val name = "scraper-rules.example"

    override fun handle(req: Request): Reply? {
        req.path.route("/[a-z]+/rules\\.json") ?: return null
        val root = JSONObject()
        for (site in StandInServer.sites.filter { it.rules().isNotEmpty() }) {
            val rules = JSONObject(site.rules())
            rules.put("base_url", "${req.root}/${StandInServer.segmentOf(site.name)}")
            root.put(site.name, rules)
        }
        return json(root.toString(2))
    }
}
