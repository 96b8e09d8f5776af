/*
 * Holds the description part of a cloud event as Gson reads it from JSON. Only action is required;
 * every other field is nullable and is null whenever its key is absent.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * createdAt and updatedAt stay as raw strings, and timestamp is an Int, so nothing here parses or
 * checks dates.
 */
data class CloudEventDescription(
    @SerializedName("action")
    val action: CloudEventAction,

    @SerializedName("deviceId")
    val deviceId: String? = null,

    @SerializedName("identifierType")
    val identifierType: CredentialIdentifierType? = null,

    @SerializedName("credentialId")
    val credentialId: String? = null,

    @SerializedName("configuration")
    val configuration: String? = null,

    @SerializedName("siteId")
    val siteId: String? = null,

    @SerializedName("email")
    val email: String? = null,

    @SerializedName("userId")
    val userId: String? = null,

    @SerializedName("invitationId")
    val invitationId: String? = null,

    @SerializedName("firstName")
    val firstName: String? = null,

    @SerializedName("lastName")
    val lastName: String? = null,

    @SerializedName("status")
    val status: String? = null,

    @SerializedName("offlineUpdateId")
    val offlineUpdateId: String? = null,

    @SerializedName("offlineRelayDeviceId")
    val offlineRelayDeviceId: String? = null,

    @SerializedName("offlineAuditLogsRequestId")
    val offlineAuditLogsRequestId: String? = null,

    @SerializedName("createdAt")
    val createdAt: String? = null,

    @SerializedName("updatedAt")
    val updatedAt: String? = null,

    @SerializedName("timestamp")
    val timestamp: Int? = null,
)
