// Stand-in for the z9 daemon platform (not part of this project): fills an Evt.
package z9.db

import java.math.BigDecimal
import org.joda.time.DateTime
import z9.om.cred.Cred
import z9.om.dev.Dev
import z9.om.dev.state.DevAspect
import z9.om.evt.Evt
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode

class EvtBuilder {
    val evt = Evt()

    fun evtCodeAndSubCode(codeAndSubCode: EvtCodeAndSubCode) = apply {
        evt.evtCode = codeAndSubCode.evtCode
        evt.evtSubCode = codeAndSubCode.evtSubCode
    }

    fun evtSubCode(evtSubCode: EvtSubCode) = apply { evt.evtSubCode = evtSubCode }

    fun evtModifier(evtModifier: EvtModifier) = apply { evt.evtModifiers.add(evtModifier) }

    fun dev(dev: Dev) = apply {
        evt.evtDevRef = EvtDevRef().apply {
            unid = dev.unid
            name = dev.name
            devType = dev.devType
            devPlatform = dev.devPlatform
            externalId = dev.externalId
        }
    }

    fun evtDevRef(evtDevRef: EvtDevRef) = apply { evt.evtDevRef = evtDevRef }

    fun evtControllerRef(evtControllerRef: EvtDevRef) = apply { evt.evtControllerRef = evtControllerRef }

    fun evtAccountRef(evtAccountRef: EvtAccountRef) = apply { evt.evtAccountRef = evtAccountRef }

    fun credAndCredHolder(cred: Cred) = apply {
        evt.cred = cred
        evt.credHolder = cred.credHolder
    }

    fun hwDateTime(hwDateTime: DateTime) = apply { evt.hwDateTime = hwDateTime }

    fun hwTimeZone(hwTimeZone: String?) = apply { evt.hwTimeZone = hwTimeZone }

    fun externalId(externalId: String) = apply { evt.externalId = externalId }

    fun externalEvtCodeText(text: String?) = apply { evt.externalEvtCodeText = text }

    fun externalSubCodeText(text: String?) = apply { evt.externalSubCodeText = text }

    fun devAspect(devAspect: DevAspect) = apply { evt.devAspect = devAspect }

    fun cookedValue(cookedValue: BigDecimal) = apply { evt.cookedValue = cookedValue }

    fun rawValue(rawValue: BigDecimal) = apply { evt.rawValue = rawValue }
}
