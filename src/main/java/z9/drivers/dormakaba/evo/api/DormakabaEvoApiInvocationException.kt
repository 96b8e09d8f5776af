package z9.drivers.dormakaba.evo.api

/**
 * A request that could not be sent or answered, such as an unreachable host.
 */
class DormakabaEvoApiInvocationException(e: Exception) : Exception(e)
