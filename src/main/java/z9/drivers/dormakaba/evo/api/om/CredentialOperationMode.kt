/*
 * Credential operation mode of an access device, written as "online" or "offline".
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class CredentialOperationMode {
	@SerializedName("online") ONLINE,
	@SerializedName("offline") OFFLINE,
}
