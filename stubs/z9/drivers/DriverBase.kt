// Stand-in for the z9 daemon platform (not part of this project): the base of the drivers the
// daemon loads by reflection and starts with run(daemonGlobals, threadGroup).
package z9.drivers

import java.util.concurrent.ExecutorService
import org.apache.logging.log4j.Logger
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.dev.Dev

abstract class DriverBase(private val logger: Logger) {

    lateinit var daemonGlobals: Z9DaemonGlobals

    lateinit var dbFacade: DbFacade

    open fun stop() {}

    open fun join(millis: Int) {}

    open fun getThreads(): List<Thread>? = null

    /** Throws when one of the driver's threads has died. */
    open fun healthCheck() {
        getThreads()?.forEach {
            if (!it.isAlive) {
                throw Exception("thread is not alive: ${it.name}")
            }
        }
    }

    /** Throws when the executor has been shut down. */
    fun healthCheck(executor: ExecutorService) {
        if (executor.isShutdown) {
            logger.warn("healthCheck: executor is shut down")
            throw Exception("executor is shut down")
        }
    }

    companion object {
        @JvmStatic
        fun logPrefix(dev: Dev): String = "[${dev.name} unid=${dev.unid}] "
    }
}
