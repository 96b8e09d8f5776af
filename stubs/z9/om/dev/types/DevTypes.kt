// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.dev.types

import z9.om.Site
import z9.om.dev.Dev
import z9.om.dev.DevModConfig
import z9.om.dev.DevType

class Controller : Dev(devType = DevType.IO_CONTROLLER) {
    /** Where the controller's driver keeps its own state object. */
    var stateExtension: Any? = null
}

class DevGroup : Dev(devType = DevType.DEV_GROUP) {
    val members: MutableList<Dev> = mutableListOf()
}

class DoorConfig(
    /** Milliseconds. */
    var strikeTime: Int? = null,
)

class Door : Dev(devType = DevType.DOOR) {
    var site: Site? = null
    var timeZone: String? = null
    var ignoreDaylightSavings: Boolean? = null
    val doorConfig: DoorConfig = DoorConfig()
    var devModConfig: DevModConfig? = null
}
