/*
 * One weekly window of a permission: the listed days, from startTime to finishTime.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

import java.sql.Time

data class PermissionSchedule(
	@SerializedName("daysOfWeek")
	val daysOfWeek: List<DayOfWeek>,
	@SerializedName("startTime")
	val startTime: Time,
	@SerializedName("finishTime")
	val finishTime: Time,
)
