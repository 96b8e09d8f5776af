// Stand-in for the z9 daemon platform (not part of this project): its common schedules.
package z9.db.commondata

import java.sql.Time
import java.util.EnumSet
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement

object CommonScheds {
    /** Every day, 00:00:00 to 23:59:59, as one element. */
    @JvmStatic
    fun EXPLICIT_24_7(): Sched =
            Sched(name = "24/7", elements = mutableListOf(
                    SchedElement(EnumSet.allOf(SchedDay::class.java), Time.valueOf("00:00:00"), Time.valueOf("23:59:59"))
            ))
}
