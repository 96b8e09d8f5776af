/*
 * A credential reduced to its id, as read-back permissions name it.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class CredentialSummary(@SerializedName("id") val id: String)
