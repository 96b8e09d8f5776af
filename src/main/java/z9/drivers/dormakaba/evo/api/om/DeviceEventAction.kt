/*
 * Maps the action strings of device event JSON onto Kotlin constants when Gson reads or writes
 * them. Each constant's @SerializedName gives the exact wire string, so constant names may differ
 * from the JSON text.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class DeviceEventAction {
	@SerializedName("batteryThreshold") BATTERY_THRESHOLD,
	@SerializedName("changesWiFiSettings") CHANGES_WIFI_SETTINGS,
	@SerializedName("deviceRestarted") DEVICE_RESTARTED,
	@SerializedName("hasCompletedFirmwareUpdate") HAS_COMPLETED_FIRMWARE_UPDATE,
	@SerializedName("isReceivingFirmwareUpdate") IS_RECEIVING_FIRMWARE_UPDATE,
	@SerializedName("retractsDeadbolt") RETRACTS_DEADBOLT,
	@SerializedName("projectsDeadbolt") PROJECTS_DEADBOLT,
	@SerializedName("presentsCredentialFailed") PRESENTS_CREDENTIAL_FAILED,
	@SerializedName("presentsCredentialAccepted") PRESENTS_CREDENTIAL_ACCEPTED,
	@SerializedName("remoteOpen") REMOTE_OPEN,
	/**
	 * The wire value "open" maps to DOOR_AJAR, so renaming the constant leaves parsing unchanged,
	 * but editing the annotation string changes what matches.
	 */
	@SerializedName("open") DOOR_AJAR,
	@SerializedName("privacyEnabled") PRIVACY_ENABLED,
	@SerializedName("privacyDisabled") PRIVACY_DISABLED,
}
