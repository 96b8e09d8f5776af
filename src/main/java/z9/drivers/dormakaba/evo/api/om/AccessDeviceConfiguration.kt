package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * The wire names match UpdateAccessDeviceRequest, so an update sets the same fields.
 */
data class AccessDeviceConfiguration(
	@SerializedName("name")
	val name: String?,
	@SerializedName("keyCodeEnabled")
	val keyCodeEnabled: Boolean?,
	@SerializedName("oneTouchRelock")
	val oneTouchRelock: OneTouchRelock?,
	@SerializedName("volume")
	val volume: AccessDeviceVolume?,
	@SerializedName("autoRelockTime")
	val unlockDurationSecs: Int?,
	@SerializedName(value = "timezone", alternate = ["timeZone"])
	val timeZoneId: String?,
	@SerializedName("credentialOperationMode")
	val credentialOperationMode: CredentialOperationMode?,
)
