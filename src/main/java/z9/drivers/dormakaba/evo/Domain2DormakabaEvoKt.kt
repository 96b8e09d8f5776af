@file:JvmName("Domain2DormakabaEvoKt")

package z9.drivers.dormakaba.evo

import java.util.Date

import org.apache.logging.log4j.Logger
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Domain2DormakabaEvo::class.java, "z9.drivers.dormakaba.evo", "Domain2DormakabaEvo")

const val DEFAULT_STRIKE_TIME = 5000
const val REQUIRED_PIN_DIGITS = 6
const val LEFT_PAD_SHORT_PINS_WITH_ZERO = true
const val MAX_BACKDATE_DAYS = 2
val BATTERY_STATE_EX_OK_VALUES: Set<String> = setOf("Good", "Medium", "Excellent")
const val SUPPRESS_CONSTRUCTION_MODE_ACCESS_GRANTS = false

/**
 * True when the effective date is more than MAX_BACKDATE_DAYS before now, in the JVM default zone,
 * measured to the millisecond rather than by calendar day.
 */
private fun isEffectiveOutsideBackdateWindow(effective: Date): Boolean {
    val cutoff = DateTime().minusDays(MAX_BACKDATE_DAYS).toDate()
    return effective.before(cutoff)
}

fun convertToTimeZoneWithoutDST(timeZoneId: String): String {
    // Fixed-offset zone built from the zone's standard offset at the epoch
    val originalTimeZone = DateTimeZone.forID(timeZoneId)
    // Offset at instant 0 ignores later changes to the zone's standard offset; the result is a
    // fixed-offset id such as "-05:00" that never shifts for daylight saving.
    val originalOffset = originalTimeZone.getStandardOffset(0)
    val timeZoneWithoutDST = DateTimeZone.forOffsetMillis(originalOffset)
    return timeZoneWithoutDST.id
}
