package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * The deviceId and serialNumber are given by the API, and are null in a create body.
 */
data class AccessDevice(
	@SerializedName("deviceId")
	val deviceId: String?,
	@SerializedName("siteId")
	val siteId: String?,
	@SerializedName("serialNumber")
	val serialNumber: String?,
	@SerializedName("configuration")
	val configuration: AccessDeviceConfiguration,
)
