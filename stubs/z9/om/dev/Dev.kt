// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.dev

import z9.om.Account
import z9.om.dev.state.BatteryState
import z9.om.dev.state.DevAspect

enum class DevType { IO_CONTROLLER, DOOR, DEV_GROUP }

enum class DevPlatform { DORMAKABA_EVO }

enum class DevMod(val parentDevMod: DevMod?) {
    IO_CONTROLLER_DORMAKABA_EVO_API(null),
    DOOR_DORMAKABA_EVO(null),
}

enum class DevModConfigType { DOOR_DORMAKABA_EVO }

open class DevModConfig(val type: DevModConfigType?)

/**
 * The last recorded state of each aspect (DbFacade.changeDevAspectState) is kept on the dev.
 */
open class Dev(
    var unid: Int? = null,
    var uuid: String? = null,
    var name: String? = null,
    var devType: DevType? = null,
    var devPlatform: DevPlatform? = null,
    var devMod: DevMod? = null,
    var enabled: Boolean = true,
    var externalId: String? = null,
    var account: Account? = null,
) {
    var batteryState: BatteryState? = null
    val cookedValues: MutableMap<DevAspect, Double?> = mutableMapOf()
    val dataValues: MutableMap<DevAspect, String?> = mutableMapOf()
}
