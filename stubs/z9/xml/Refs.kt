// Stand-in for the z9 daemon platform (not part of this project): short printable references.
package z9.xml

import z9.om.cred.Cred
import z9.om.cred.priv.Priv
import z9.om.dev.Dev
import z9.om.dev.types.Controller
import z9.om.dev.types.Door

open class DevRef(dev: Dev) {
    val unid: Int? = dev.unid
    val name: String? = dev.name

    override fun toString(): String = "${javaClass.simpleName}(unid=$unid, name=$name)"
}

class DoorRef(door: Door) : DevRef(door)

class ControllerRef(controller: Controller) : DevRef(controller)

class CredRef(cred: Cred) {
    val unid: Int? = cred.unid
    val name: String? = cred.name

    override fun toString(): String = "CredRef(unid=$unid, name=$name)"
}

class PrivRef(priv: Priv) {
    val unid: Int? = priv.unid
    val name: String? = priv.name

    override fun toString(): String = "PrivRef(unid=$unid, name=$name)"
}
