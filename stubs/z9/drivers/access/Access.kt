// Stand-in for the z9 daemon platform (not part of this project): its access rules, reduced to
// "the cred reaches the door through one of its priv bindings".
package z9.drivers.access

import java.util.Date
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.Dev
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.sched.SchedRestriction
import z9.xml.CredRef
import z9.xml.DoorRef

class AccessDeniedReason(val description: String) {
    override fun toString(): String = description
}

class DerivedDoorAccessRestrictions {
    enum class EffectiveExpiresApplication { EXPIRES_ONLY }

    /** Filled when access is granted. */
    lateinit var schedRestriction: SchedRestriction
}

object AccessTransaction {
    @JvmStatic
    fun getEffective(cred: Cred): Date? = cred.effective

    @JvmStatic
    fun getExpires(cred: Cred): Date? = cred.expires

    @JvmStatic
    fun getDoorAccessModifiers(cred: Cred): DoorAccessModifiers = cred.doorAccessModifiers
}

object DoorAccessTransaction {
    /**
     * True, with restrictions.schedRestriction filled, when one of the cred's priv bindings reaches
     * the door: its devAsDoorAccessPriv is the door or a DevGroup holding it (at any depth), giving
     * no sched restriction; or its priv is a DoorAccessPriv with an element whose door is the door
     * or whose devGroup holds it, giving that element's sched. The first binding that reaches it
     * wins. Otherwise false, with a reason added. (now and application are not looked at.)
     */
    @JvmStatic
    fun computeDerivedDoorAccessRestrictions(
            cred: Cred,
            door: Door,
            restrictions: DerivedDoorAccessRestrictions,
            now: DateTime,
            application: DerivedDoorAccessRestrictions.EffectiveExpiresApplication,
            reasons: MutableList<AccessDeniedReason>,
    ): Boolean {
        for (pb in DbFacade.getPrivBindings(cred)) {
            val dev: Dev? = pb.devAsDoorAccessPriv
            if (dev != null && reaches(dev, door, mutableSetOf())) {
                restrictions.schedRestriction = SchedRestriction(null, false)
                return true
            }
            val priv = pb.priv
            if (priv is DoorAccessPriv) {
                for (element in priv.elements) {
                    val devGroup: DevGroup? = element.devGroup
                    if (element.door == door || (devGroup != null && reaches(devGroup, door, mutableSetOf()))) {
                        restrictions.schedRestriction = SchedRestriction(element.sched, element.invertSched)
                        return true
                    }
                }
            }
        }
        reasons.add(AccessDeniedReason("no priv binding of ${CredRef(cred)} reaches ${DoorRef(door)}"))
        return false
    }

    private fun reaches(dev: Dev, door: Door, seen: MutableSet<DevGroup>): Boolean =
            when {
                dev == door -> true
                dev is DevGroup && seen.add(dev) -> dev.members.any { reaches(it, door, seen) }
                else -> false
            }
}
