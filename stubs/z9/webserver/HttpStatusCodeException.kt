// Stand-in for the z9 daemon platform (not part of this project): an HTTP error status.
package z9.webserver

class HttpStatusCodeException(
    val statusCode: Int,
    val description: String,
    val body: String?,
) : Exception("$statusCode $description")
