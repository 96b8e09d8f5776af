// Stand-in for the z9 daemon platform (not part of this project): requests a health-check URL.
package z9.tools

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

object Z9HealthCheck {
    /** Throws unless a GET of url answers 200. */
    @JvmStatic
    fun healthCheck(url: String) {
        val request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build()
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding())
        if (response.statusCode() != 200) {
            throw Exception("health check failed: $url: ${response.statusCode()}")
        }
    }
}
