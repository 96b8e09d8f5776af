@file:JvmName("DormakabaEvoCallbackPublisherKt")

package z9.drivers.dormakaba.evo

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEvoCallbackPublisher::class.java, "z9.drivers.dormakaba.evo", "DormakabaEvoCallbackPublisher")

/**
 * When false, callbacks are accepted without an API key.
 */
const val REQUIRE_CALLBACK_API_KEY = false
