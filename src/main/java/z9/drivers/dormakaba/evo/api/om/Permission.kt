package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * A credential's access on one device: null dates leave that side open, and an empty schedule
 * gives no access. Dates go with their zone, to the second, as event dates do.
 */
data class Permission(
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
)
