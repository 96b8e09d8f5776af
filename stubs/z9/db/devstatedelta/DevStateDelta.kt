// Stand-in for the z9 daemon platform (not part of this project): changes to a dev's state, as
// DbFacade.changeDevAspectState records them.
package z9.db.devstatedelta

import z9.om.dev.state.BatteryState
import z9.om.dev.state.DevAspect

sealed class DevStateDelta

data class BatteryStateDelta(val batteryState: BatteryState?) : DevStateDelta()

data class CookedValueDelta(val devAspect: DevAspect, val cookedValue: Double?) : DevStateDelta()

data class DataDelta(val devAspect: DevAspect, val data: String?) : DevStateDelta()
