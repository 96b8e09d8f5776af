// Stand-in for the z9 daemon platform (not part of this project): the daemon's config.
package z9.config

data class DaemonConfig(
    var dormakabaEvoCallbackPublisherConfig: DormakabaEvoCallbackPublisherConfig? = null,
    var dormakabaEvoDriverConfig: DormakabaEvoDriverConfig? = null,
)

data class WebServerConfig(
    val listenPort: Int = 0,
    val useHttps: Boolean = false,
    val keystoreConfig: KeystoreConfig? = null,
)

data class KeystoreConfig(
    val keystore: String?,
    val keystorePassword: String?,
)
