/*
 * Describes a mobile credential: an identifier, its type, and a numeric mobile app id.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * All three fields are non-null.
 */
data class CredentialMobileInformation(
    @SerializedName("identifier")
    val identifier: String,
    @SerializedName("identifierType")
    val identifierType: CredentialMobileIdentifierType,
    @SerializedName("mobileAppId")
    val mobileAppId: Int,
)
