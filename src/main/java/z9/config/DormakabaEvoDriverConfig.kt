package z9.config

/**
 * Settings of the dormakaba EVO driver, read from the daemon's config. The cloud's addresses have
 * no default: each site points them at its own service.
 */
data class DormakabaEvoDriverConfig(
    val baseUrl: String? = null,
    val baseOauthUrl: String? = null,
    val syncIntervalSecs: Int = 60,
    val mobileAppId: Int = 0,
    val numExecutorThreads: Int? = null,
)
