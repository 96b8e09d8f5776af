package z9.config

/**
 * Settings of the dormakaba EVO callback publisher, read from the daemon's config.
 */
data class DormakabaEvoCallbackPublisherConfig(
    val webServerConfig: WebServerConfig = WebServerConfig(),
    val numExecutorThreads: Int? = null,
)
