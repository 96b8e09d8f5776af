/*
 * Wraps a set of Dormakaba Evo credentials as controller state.
 */
package z9.drivers.dormakaba.evo

data class DormakabaEvoControllerStateExtension(
    val credentials: DormakabaEvoCredentials,
)
