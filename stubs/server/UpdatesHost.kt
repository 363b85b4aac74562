// Stand-in server (stubs/): stands in for the update server https://updates.example that UpdateChecker and
// AppUpdateManager read. `/updates.example/<flavor>/version.json` announces the latest release (the catalog's
// "release", unless a test publishes another), and `/updates.example/<flavor>/<flavor>-v<version>.apk` serves that
// release's update file: bytes derived from the version, of the size the catalog gives.
package stubs.server

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Serves version JSON for any lowercase flavor and, only for the announced version name, an update
 * file of the catalog's size made of SHA-256 digests of version and block index; publish overrides
 * the catalog's release until given null.
 */
object UpdatesHost : Site {
    override val name = "updates.example"

    @Volatile private var published: Pair<String, Int>? = null

    /** Announces [version] (name to code) instead of the catalog's release; null goes back to the catalog's. */
    fun publish(version: Pair<String, Int>?) {
        published = version
    }

    private fun release(): Pair<String, Int> =
        published ?: Catalog.section("release").let { it.getString("version_name") to it.getInt("version_code") }

    override fun handle(req: Request): Reply? {
        val (name, code) = release()
        req.path.route("/([a-z]+)/version\\.json")?.let { (_, flavor) ->
            val notes = Catalog.section("release").getString("notes")
            return json(
                JSONObject()
                    .put("version_name", name)
                    .put("version_code", code)
                    .put("title", "${flavor.replaceFirstChar { it.uppercase() }} v$name")
                    .put("notes", notes)
                    .put("download_url", "${req.base}/$flavor/$flavor-v$name.apk")
                    .put("shortlink", "${req.base}/$flavor/")
                    .toString(2)
            )
        }
        val (_, _, version) = req.path.route("/([a-z]+)/\\1-v([0-9.]+)\\.apk") ?: return null
        return if (version == name) Reply(200, "application/vnd.android.package-archive", updateFile(name)) else null
    }

    /** The update file of [version]: the catalog's size in bytes, each block a digest of the version and its index. */
    private fun updateFile(version: String): ByteArray {
        val size = Catalog.section("release").getInt("file_size")
        val digest = MessageDigest.getInstance("SHA-256")
        val out = ByteArrayOutputStream(size)
        var block = 0
        while (out.size() < size) out.write(digest.digest("$version/${block++}".toByteArray()))
        return out.toByteArray().copyOf(size)
    }
}
