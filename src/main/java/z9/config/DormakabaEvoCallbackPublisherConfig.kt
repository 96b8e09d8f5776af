package z9.config

/**
 * Settings of the dormakaba EVO callback publisher, read from the daemon's config.
 */
data class DormakabaEvoCallbackPublisherConfig(
    val webServerConfig: WebServerConfig = WebServerConfig(),
    val numExecutorThreads: Int? = null,
    /** The key the cloud sends with each callback (the webhook's callbackApiKey); none: every callback is refused. */
    val callbackApiKey: String? = null,
)
