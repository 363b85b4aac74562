package com.telriro.anindo.core.provider

/**
 * Resolves each provider's current domain. The routing server's rules carry every provider's
 * `base_url`, so a provider that moves to a new mirror domain is followed without an app update.
 */
object DynamicDomainResolver {

    /**
     * The base URL of [providerName], without a trailing slash. [force] downloads the rules again
     * first ("perbarui mirror domain"); so does a provider whose base URL is not known yet.
     */
    suspend fun resolve(providerName: String, force: Boolean = false): String {
        if (force || DynamicScraperRules.getRule(providerName, "base_url").isBlank()) {
            DynamicScraperRules.refreshRules(force)
        }
        return DynamicScraperRules.getRule(providerName, "base_url").trimEnd('/')
    }
}
