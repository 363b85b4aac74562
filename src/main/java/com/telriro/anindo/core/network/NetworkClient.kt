package com.telriro.anindo.core.network

import com.telriro.anindo.AnindoApp
import java.io.IOException
import java.net.InetAddress
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * The one HTTP client of the app: providers, trackers, images and the player go through it.
 * It resolves names by the DNS-over-HTTPS choice in settings, sends a browser User-Agent and,
 * when the host override is set, sends every request to that server instead.
 */
object NetworkClient {

    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    // The DoH servers are reached by their fixed addresses, so no system lookup is needed first.
    private val dohResolvers: Map<String, Dns> by lazy {
        val bootstrap = OkHttpClient()
        fun doh(url: String, vararg ips: String): Dns = DnsOverHttps.Builder()
            .client(bootstrap)
            .url(url.toHttpUrl())
            .bootstrapDnsHosts(ips.map { InetAddress.getByName(it) })
            .build()
        mapOf(
            "google" to doh("https://dns.google/dns-query", "8.8.8.8", "8.8.4.4"),
            "cloudflare" to doh("https://cloudflare-dns.com/dns-query", "1.1.1.1", "1.0.0.1")
        )
    }

    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // The setting is read on every lookup, so a new choice applies without a new client.
            // If it cannot be read (the app is not up), the system resolver is used.
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    val provider = try { AnindoApp.getInstance().settingsManager.dohProvider.value } catch (e: Throwable) { "system" }
                    return (dohResolvers[provider] ?: Dns.SYSTEM).lookup(hostname)
                }
            })
            .addInterceptor { chain ->
                val request = chain.request()
                val base = (try { AnindoApp.getInstance().settingsManager.hostOverride.value } catch (e: Throwable) { "" }).trimEnd('/')
                val url = request.url
                // scheme://host[:port]/path?query becomes <base>/host/path?query: the stand-in
                // serves each outside host under its own name. Redirects that OkHttp follows are
                // not rewritten, so the stand-in's Location headers point at its own base.
                if (base.isBlank() || url.toString().startsWith(base)) {
                    chain.proceed(request)
                } else {
                    val query = url.encodedQuery?.let { "?$it" } ?: ""
                    chain.proceed(request.newBuilder().url("$base/${url.host}${url.encodedPath}$query").build())
                }
            }
            .addInterceptor { chain ->
                // Callers that send their own User-Agent keep it.
                val request = chain.request()
                chain.proceed(
                    if (request.header("User-Agent") != null) request
                    else request.newBuilder().header("User-Agent", USER_AGENT).build()
                )
            }
            .addInterceptor(HlsManifestSanitizerInterceptor())
            .build()
    }

    /**
     * Blocking GET that returns the body text. A blank referer sends none. Throws on a network
     * error or a non-2xx answer, so callers can fall back.
     */
    fun get(url: String, referer: String? = null, headers: Map<String, String> = emptyMap()): String {
        val builder = Request.Builder().url(url)
        if (!referer.isNullOrBlank()) builder.header("Referer", referer)
        headers.forEach { (name, value) -> builder.header(name, value) }
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Gagal memuat $url (HTTP ${response.code})")
            return response.body?.string().orEmpty()
        }
    }
}
