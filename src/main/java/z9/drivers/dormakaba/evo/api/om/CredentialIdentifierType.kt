package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * The kind of a credential: the "identifierType" of a credential body and of an event description.
 */
enum class CredentialIdentifierType {
	/**
	 * ACCESS_CODE_ON_DEMAND is refused by CredentialDeserializer.
	 */
	@SerializedName("code") CODE,
	@SerializedName("card") CARD,
	@SerializedName("mobile") MOBILE,
	@SerializedName("accessCodeOnDemand") ACCESS_CODE_ON_DEMAND,
}
