// Stand-in for the z9 daemon platform (not part of this project): answers the drivers' health-check
// requests with the daemon's health.
package z9.drivers.diagnostics

import java.util.concurrent.atomic.AtomicInteger
import org.apache.logging.log4j.Logger

class HealthCheckHandler {
    /** The daemon's health: 200 when healthy, else e.g. 503. */
    @Volatile
    var status: Int = 200

    private val handling = AtomicInteger()

    /** The status to answer a GET health check with. */
    fun handleGetHealthCheck(logger: Logger): Int {
        handling.incrementAndGet()
        try {
            logger.debug("handleGetHealthCheck: $status")
            return status
        } finally {
            handling.decrementAndGet()
        }
    }

    /** True while a GET health check is being answered. */
    fun handlingGetHealthCheck(): Boolean = handling.get() > 0
}
