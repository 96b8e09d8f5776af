// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.dev.state

enum class BatteryState { BATTERY_OK, BATTERY_LOW }

enum class DevAspect { BATTERY_LEVEL, EXTERNAL_0 }
