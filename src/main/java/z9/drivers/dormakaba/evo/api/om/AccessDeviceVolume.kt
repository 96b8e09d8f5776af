/*
 * Lock volume levels, written to the API in lowercase.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class AccessDeviceVolume {
	@SerializedName("low") LOW,
	@SerializedName("medium") MEDIUM,
	@SerializedName("high") HIGH,
}
