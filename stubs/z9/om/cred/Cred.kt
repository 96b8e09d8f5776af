// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.cred

import java.math.BigInteger
import java.util.Date
import z9.om.Account
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder

enum class CredTechnology { DORMAKABA_EVO_RFID, DORMAKABA_EVO_MOBILE }

class CardPinTemplate(var credTechnology: CredTechnology? = null)

class CredTemplate(var cardPinTemplate: CardPinTemplate? = null)

class CardPin(
    var credNum: BigInteger? = null,
    var pin: String? = null,
    var pinUnique: Boolean? = null,
)

class Cred(
    var unid: Int? = null,
    var name: String? = null,
    var enabled: Boolean = true,
    var account: Account? = null,
    var credTemplate: CredTemplate? = null,
    var cardPin: CardPin? = null,
    var credHolder: CredHolder? = null,
    var effective: Date? = null,
    var expires: Date? = null,
) {
    val doorAccessModifiers: DoorAccessModifiers = DoorAccessModifiers()
    val privBindings: MutableSet<PrivBinding> = linkedSetOf()
}
