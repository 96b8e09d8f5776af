// Stand-in for the z9 daemon platform (not part of this project): what a schedule may hold to go
// to a lock.
package z9.drivers

import z9.om.sched.Sched

object SchedHardwareSupport {
    /**
     * A basic weekly sched: every element names at least one day and stops no earlier than it
     * starts (no window across midnight).
     */
    @JvmStatic
    fun requireBasicWeeklySched(sched: Sched) {
        for (element in sched.elements) {
            if (element.schedDays.isEmpty()) {
                throw UnconvertableDomainObjectException("sched element has no days")
            }
            if (element.stop.before(element.start)) {
                throw UnconvertableDomainObjectException("sched element stops before it starts: ${element.start}-${element.stop}")
            }
        }
    }
}
