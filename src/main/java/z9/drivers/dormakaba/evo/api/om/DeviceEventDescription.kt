/*
 * Holds one device event as Gson reads it from JSON, with the action decoded through
 * DeviceEventAction's wire names and the credential type through CredentialIdentifierType.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * Only action, deviceId, timestamp and batteryLevel are non-null in Kotlin; every other field is
 * optional and defaults to null.
 */
data class DeviceEventDescription(
	@SerializedName("action")
	val action: DeviceEventAction,
	@SerializedName("deviceId")
	val deviceId: String,
	@SerializedName("siteId")
	val siteId: String? = null,
	@SerializedName("timestamp")
	val timestamp: Int,
	@SerializedName("batteryLevel")
	val batteryLevel: String,
	@SerializedName("batteryPercentage")
	val batteryPercentage: String? = null,
	@SerializedName("batteryStateEx")
	val batteryStateEx: String? = null,
	@SerializedName("privacyOverride")
	val privacyOverride: String? = null,
	@SerializedName("identifierType")
	val identifierType: CredentialIdentifierType? = null,

// credentialID, identifier of the credential involved in the event.
	@SerializedName("credentialId")
	val credentialId: String? = null,
)
