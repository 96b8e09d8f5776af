// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.sched

import java.sql.Time

enum class SchedDay { MON, TUES, WED, THUR, FRI, SAT, SUN }

class SchedElement(
    var schedDays: Set<SchedDay>,
    var start: Time,
    var stop: Time,
)

class Sched(
    var unid: Int? = null,
    var name: String? = null,
    val elements: MutableList<SchedElement> = mutableListOf(),
)

/**
 * A sched of null is unrestricted; a sched with no elements never grants (unless inverted).
 */
class SchedRestriction(
    val sched: Sched?,
    val invert: Boolean?,
) {
    val isNever: Boolean
        get() = sched != null && sched.elements.isEmpty() && invert != true
}
