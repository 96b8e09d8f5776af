/*
 * Where an event came from, which decides how its description is read.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class EventOrigin {
	@SerializedName("deviceEvent") DEVICE_EVENT,
	@SerializedName("cloudEvent") CLOUD_EVENT,
}
