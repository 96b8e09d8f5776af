// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.cred.priv

import java.util.Date
import z9.om.dev.Dev

enum class PrivType { DOOR }

class DoorAccessModifiers(var privacyExempt: Boolean? = null)

open class Priv(
    var unid: Int? = null,
    var name: String? = null,
    val privType: PrivType? = null,
)

class DoorAccessPriv(
    var effective: Date? = null,
    var expires: Date? = null,
) : Priv(privType = PrivType.DOOR) {
    val elements: MutableList<DoorAccessPrivElement> = mutableListOf()
}

/**
 * Binds a cred to a door or DevGroup (devAsDoorAccessPriv) or to a priv, for effective..expires.
 */
class PrivBinding(
    var unid: Int? = null,
    var devAsDoorAccessPriv: Dev? = null,
    var priv: Priv? = null,
    var effective: Date? = null,
    var expires: Date? = null,
)
