package z9.drivers.dormakaba.evo

/**
 * What DormakabaEvoApi.authenticate takes to reach one tenant of the API.
 */
data class DormakabaEvoCredentials(
    val apiKey: String,
    val tenantId: String,
    val clientId: String,
    val clientSecret: String,
)
