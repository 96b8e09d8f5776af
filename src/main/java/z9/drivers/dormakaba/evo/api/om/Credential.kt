package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * A credential of one of the kinds below. The identifierType written with it tells
 * CredentialDeserializer which kind to read back. The id is given by the API on create; the
 * subclasses' equals compares only their information.
 */
abstract class Credential(
	@SerializedName("identifierType")
	val identifierType: CredentialIdentifierType?,
) {
	/**
	 * A val set to null, so Kotlin code never gives it a value; Gson fills it when reading.
	 */
	@SerializedName("id")
	val id: String? = null

	/**
	 * Not in any subclass constructor, so it is left out of their equals.
	 */
	@SerializedName("configuration")
	var configuration: CredentialConfiguration? = null
}

/**
 * Equals and hashCode cover only information.
 */
data class CredentialCode(
	@SerializedName("information")
	val information: CredentialCodeInformation,
) : Credential(CredentialIdentifierType.CODE)

data class CredentialRFID(
	@SerializedName("information")
	val information: CredentialRFIDInformation,
) : Credential(CredentialIdentifierType.CARD)

data class CredentialMobile(
	@SerializedName("information")
	val information: CredentialMobileInformation,
) : Credential(CredentialIdentifierType.MOBILE)
