package io.adn.sdk.internal.data.api.remote

import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP to the ad server. The server's base URL is the setting [SERVER_URL_PROPERTY] (a system
 * property); without it, nothing is sent to the server.
 */
class RemoteDataSource {

    /** The ad server's base URL, or null when none is set. */
    fun serverUrl(): String? = System.getProperty(SERVER_URL_PROPERTY)?.trimEnd('/')

    /**
     * Every failure, a non-2xx code included, comes back as a failed Result and is never thrown.
     */
    fun get(url: String): Result<ByteArray> = request(url, "GET", null)

    fun postJson(url: String, body: String): Result<ByteArray> = request(url, "POST", body)

    private fun request(url: String, method: String, body: String?): Result<ByteArray> = runCatching {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Sent as UTF-8. Content-Type is set only when there is a body.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // An error response's body is not read. The message carries the code and the URL.
            if (code !in 200..299) throw java.io.IOException("HTTP $code for $url")
            // The whole response is read into memory.
            connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs on success and on failure.
            connection.disconnect()
        }
    }

    companion object {
        const val SERVER_URL_PROPERTY = "adn.server.url"
        private const val TIMEOUT_MS = 10_000
    }
}
