package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * The description is JSON text: a DeviceEventDescription or a CloudEventDescription, as the
 * origin says.
 */
data class Event(
	@SerializedName("id")
	val id: String,
	@SerializedName("name")
	val name: String,
	@SerializedName("description")
	val description: String,
	@SerializedName("origin")
	val origin: EventOrigin,
	@SerializedName("date")
	@JsonAdapter(EventDateTimeToSecondJsonAdapter::class)
	val date: Date,
	@SerializedName("timezone")
	val timezone: String,
)
