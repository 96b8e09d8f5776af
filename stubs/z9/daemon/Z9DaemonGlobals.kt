// Stand-in for the z9 daemon platform (not part of this project): what the daemon hands its drivers.
package z9.daemon

import z9.config.DaemonConfig
import z9.db.InMemoryDatabase
import z9.drivers.diagnostics.HealthCheckHandler

class Z9DaemonGlobals(
    val daemonConfig: DaemonConfig = DaemonConfig(),
    val healthCheckHandler: HealthCheckHandler = HealthCheckHandler(),
    val database: InMemoryDatabase = InMemoryDatabase(),
)
