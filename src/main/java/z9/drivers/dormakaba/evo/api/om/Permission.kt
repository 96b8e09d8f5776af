package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * A credential's access on one device: null dates leave that side open, and an empty schedule
 * gives no access.
 */
data class Permission(
	@SerializedName("effective")
	val effective: Date?,
	@SerializedName("expires")
	val expires: Date?,
	@SerializedName("schedule")
	val schedule: List<PermissionSchedule>,
	@SerializedName("privacyOverride")
	val privacyOverride: Boolean?,
)
