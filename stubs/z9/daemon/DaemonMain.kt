// Stand-in for the z9 daemon's start (the daemon can't be had here): it does the daemon's part for
// the two drivers and no more: settings, loading each driver by class name, run, and exit.
package z9.daemon

import java.lang.reflect.InvocationTargetException
import z9.config.DaemonConfig
import z9.config.DormakabaEvoCallbackPublisherConfig
import z9.config.DormakabaEvoDriverConfig
import z9.drivers.DriverBase

/** Args: [lock-cloud base URL], default http://localhost:8089 (the lock-cloud stand-in's default). */
fun main(args: Array<String>) {
    val cloudUrl = args.getOrElse(0) { "http://localhost:8089" }
    val daemonGlobals = Z9DaemonGlobals(
        DaemonConfig(
            dormakabaEvoCallbackPublisherConfig = DormakabaEvoCallbackPublisherConfig(),
            dormakabaEvoDriverConfig = DormakabaEvoDriverConfig(baseUrl = cloudUrl, baseOauthUrl = cloudUrl),
        )
    )
    val threadGroup = ThreadGroup("drivers")
    val drivers = listOf("z9.drivers.dormakaba.evo.DormakabaEvoCallbackPublisher", "z9.drivers.dormakaba.evo.DormakabaEvoDriver").map { className ->
        val driver = Class.forName(className).getDeclaredConstructor().newInstance() as DriverBase
        try {
            driver.javaClass.getMethod("run", Z9DaemonGlobals::class.java, ThreadGroup::class.java).invoke(driver, daemonGlobals, threadGroup)
            println("$className: started")
        } catch (e: InvocationTargetException) {
            println("$className: did not start: ${e.targetException}")
        }
        driver
    }
    drivers.forEach { it.stop() }
}
