/*
 * Kinds of mobile identifier, written as "phone" or "email".
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class CredentialMobileIdentifierType {
	@SerializedName("phone") PHONE,
	@SerializedName("email") EMAIL,
}
