package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * The id is given by the API on create, and must be null in a create or update body.
 */
data class Site(
	@SerializedName("id")
	val id: String? = null,
	@SerializedName("name")
	val name: String?,
	@SerializedName("country")
	val country: String?,
	@SerializedName("state")
	val state: String?,
	@SerializedName("zipcode")
	val zipcode: String?,
)
