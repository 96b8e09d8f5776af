/*
 * Carries the fields of an access device update, each defaulting to null so a caller sets only
 * what changes; Gson's default settings leave null fields out of the JSON.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class UpdateAccessDeviceRequest(
	@SerializedName("name")
	val name: String? = null,
	@SerializedName("oneTouchRelock")
	val oneTouchRelock: OneTouchRelock? = null,
	@SerializedName("volume")
	val volume: AccessDeviceVolume? = null,
	@SerializedName("autoRelockTime")
	val autoRelockTime: Int? = null,
	@SerializedName(value = "timezone", alternate = ["timeZone"])
	val timezone: String? = null,
	@SerializedName("credentialOperationMode")
	val credentialOperationMode: CredentialOperationMode? = null,
)
