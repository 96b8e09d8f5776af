/*
 * Wraps a credential code as the single JSON field "code", kept as text.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialCodeInformation(@SerializedName("code") val code: String)
