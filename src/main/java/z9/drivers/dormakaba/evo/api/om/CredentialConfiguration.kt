/*
 * Name, description and user id sent with a credential; each may be null.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialConfiguration(
	@SerializedName("name")
	val name: String?,
	@SerializedName("description")
	val description: String?,
	@SerializedName("userId")
	val userId: String?,
)
