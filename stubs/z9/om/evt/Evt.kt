// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.evt

import java.math.BigDecimal
import org.joda.time.DateTime
import z9.om.Account
import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.dev.state.DevAspect

enum class EvtCode {
    DOOR_ACCESS_GRANTED, DOOR_ACCESS_DENIED, DOOR_ONLINE, DOOR_OFFLINE, DOOR_HELD,
    DOOR_LOCAL_PRIVACY, DOOR_LOCAL_NOT_PRIVACY, DEADBOLT_ACTIVE, DEADBOLT_INACTIVE,
    MOMENTARY_UNLOCK, BATTERY_LOW, BATTERY_OK, LOCK_STARTUP, SOFTWARE_UPDATE, EXTERNAL,
}

enum class EvtSubCode { EXTERNAL }

enum class EvtCodeAndSubCode(val evtCode: EvtCode, val evtSubCode: EvtSubCode?) {
    DOOR_ACCESS_GRANTED(EvtCode.DOOR_ACCESS_GRANTED, null),
    DOOR_ACCESS_DENIED(EvtCode.DOOR_ACCESS_DENIED, null),
    DOOR_ONLINE(EvtCode.DOOR_ONLINE, null),
    DOOR_OFFLINE(EvtCode.DOOR_OFFLINE, null),
    DOOR_HELD(EvtCode.DOOR_HELD, null),
    DOOR_LOCAL_PRIVACY(EvtCode.DOOR_LOCAL_PRIVACY, null),
    DOOR_LOCAL_NOT_PRIVACY(EvtCode.DOOR_LOCAL_NOT_PRIVACY, null),
    DEADBOLT_ACTIVE(EvtCode.DEADBOLT_ACTIVE, null),
    DEADBOLT_INACTIVE(EvtCode.DEADBOLT_INACTIVE, null),
    MOMENTARY_UNLOCK(EvtCode.MOMENTARY_UNLOCK, null),
    BATTERY_LOW(EvtCode.BATTERY_LOW, null),
    BATTERY_OK(EvtCode.BATTERY_OK, null),
    LOCK_STARTUP(EvtCode.LOCK_STARTUP, null),
    SOFTWARE_UPDATE(EvtCode.SOFTWARE_UPDATE, null),
    EXTERNAL(EvtCode.EXTERNAL, null),
}

enum class EvtModifier { USED_PIN, USED_CARD }

class EvtAccountRef(account: Account) {
    val unid: Int? = account.unid
    val name: String? = account.name

    override fun toString(): String = "EvtAccountRef(unid=$unid, name=$name)"
}

/**
 * An event, as filled by z9.db.EvtBuilder and stored by DbFacade.saveEvt/flushAndCommit.
 */
class Evt {
    var unid: Int? = null
    var evtCode: EvtCode? = null
    var evtSubCode: EvtSubCode? = null
    val evtModifiers: MutableSet<EvtModifier> = linkedSetOf()
    var evtDevRef: EvtDevRef? = null
    var evtControllerRef: EvtDevRef? = null
    var evtAccountRef: EvtAccountRef? = null
    var cred: Cred? = null
    var credHolder: CredHolder? = null
    var hwDateTime: DateTime? = null
    var hwTimeZone: String? = null
    var externalId: String? = null
    var externalEvtCodeText: String? = null
    var externalSubCodeText: String? = null
    var devAspect: DevAspect? = null
    var cookedValue: BigDecimal? = null
    var rawValue: BigDecimal? = null
}
