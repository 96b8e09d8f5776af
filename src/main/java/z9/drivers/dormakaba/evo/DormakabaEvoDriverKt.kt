@file:JvmName("DormakabaEvoDriverKt")

package z9.drivers.dormakaba.evo

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEvoDriver::class.java, "z9.drivers.dormakaba.evo", "DormakabaEvoDriver")

/**
 * When true, the driver is meant to avoid writing changes to the system.
 */
const val READ_ONLY = false
