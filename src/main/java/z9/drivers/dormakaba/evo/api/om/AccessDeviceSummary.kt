/*
 * Short form of an access device, holding only its id and name.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class AccessDeviceSummary(
	@SerializedName("id")
	val id: String,
	@SerializedName("name")
	val name: String,
)
