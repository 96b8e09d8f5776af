/*
 * Turns the API's per-device read-back into the Permission shape the driver sends, so the two can
 * be compared directly.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * The permission of one credential on one access device, as the API reads it back.
 */
data class PermissionWithCredentialSummary(
	@SerializedName("credential")
	val credential: CredentialSummary,
	@SerializedName("effective")
	@JsonAdapter(EventDateTimeToSecondJsonAdapter::class, nullSafe = true)
	val effective: Date?,
	@SerializedName("expires")
	@JsonAdapter(EventDateTimeToSecondJsonAdapter::class, nullSafe = true)
	val expires: Date?,
	@SerializedName("schedule")
	val schedule: List<PermissionSchedule>,
	@SerializedName("privacyOverride")
	val privacyOverride: Boolean?,
) {
	/**
	 * Drops the credential summary and keeps the other four fields, so a read-back permission
	 * equals a Permission built with the same values.
	 */
	fun toPermission(): Permission = Permission(effective, expires, schedule, privacyOverride)
}
