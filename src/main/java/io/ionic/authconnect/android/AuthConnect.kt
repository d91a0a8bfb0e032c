/*
 * Fetches and parses a JSON discovery document, and appends query parameters to URLs.
 */
package io.ionic.authconnect.android

import android.net.Uri
import com.dynatrace.android.callback.Callback
import java.net.URL
import org.json.JSONObject

@Throws(AuthConnectErrors.ManifestError::class)
fun fetchManifest(discoveryURL: String, logger: Logger?): JSONObject {
    if (discoveryURL.isEmpty()) throw AuthConnectErrors.ManifestError("Discovery Url is empty")
    return try {
        val connection = URL(discoveryURL).openConnection().apply {
                    Callback.openConnection(this)
                    // Connect and read each time out after 3000 ms.
                    connectTimeout = 3000
                    readTimeout = 3000
        }
        // use closes the stream even if reading fails.
        val json = Callback.getInputStream(connection).use { it.reader().readText() }
        logger?.debug("Fetched Manifest", JSONObject(json))
        JSONObject(json)
    } catch (e: Exception) {
        // Any failure, including a malformed URL or invalid JSON, surfaces as ManifestError with
        // the cause's message.
        throw AuthConnectErrors.ManifestError("Could Not Fetch Manifest from Discovery Url: ${e.message}")
    }
}

fun buildURLParams(url: String, params: Map<String, String>): String {
    val builder = Uri.parse(url).buildUpon()
    for ((key, value) in params) {
        // Values are URL-encoded and appended after any query already in url.
        builder.appendQueryParameter(key, value)
    }
    return builder.toString()
}
