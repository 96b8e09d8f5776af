/*
 * Schedule days, written to JSON by their names, MO to SU.
 */
package z9.drivers.dormakaba.evo.api.om

enum class DayOfWeek { MO, TU, WE, TH, FR, SA, SU }
