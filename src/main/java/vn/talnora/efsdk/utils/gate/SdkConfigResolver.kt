/*
 * Chooses a service domain, accepts a domain only if it parses as an https URI with a host, and
 * builds ResolvedSdkConfig with defaults filled in.
 */
package vn.talnora.efsdk.utils.gate

import java.net.URI

import vn.talnora.efsdk.mvc.model.response.SdkConfigData

object SdkConfigResolver {

    fun resolveDomain(
        paramDomain: String?,
        bundleId: String,
        lookup: Map<String, Map<String, String>>
    ): String? {
        // A non-blank parameter wins and is returned trimmed; otherwise the bundle's "domain"
        // entry is used.
        paramDomain?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return lookup[bundleId]?.get("domain")?.takeIf { it.isNotEmpty() }
    }

    fun validatedHttpsDomain(domain: String?): String? {
        if (domain.isNullOrEmpty()) return null
        return try {
            val uri = URI(domain)
            val host = uri.host.orEmpty()
            val scheme = uri.scheme?.lowercase()
            // Scheme matching ignores case, the input is returned unchanged, and a string URI
            // rejects yields null.
            if (scheme != "https" || host.isEmpty()) null else domain
        } catch (_: Exception) {
            null
        }
    }

    fun resolved(from: SdkConfigData?): ResolvedSdkConfig? {
        if (from == null) return null
        // A zero or negative minAge becomes DEFAULT_MIN_AGE; a missing enableGuest becomes false,
        // but a missing enable18Plus becomes true.
        return ResolvedSdkConfig(
            appId = from.appId,
            adnxAppId = from.adnxAppId,
            privacyUrl = from.privacyUrl,
            registerForm = RegisterForm.fromRaw(from.registerForm),
            verificationMode = VerificationMode.fromRaw(from.verificationMode),
            enableGuest = from.enableGuest ?: false,
            minAge = from.minAge?.takeIf { it > 0 } ?: ValidationRules.DEFAULT_MIN_AGE,
            enable18Plus = from.enable18Plus ?: true,
            minAppVersion = from.minAppVersion,
            theme = from.theme
        )
    }
}
