/*
 * Turns the "action" string of a cloud event into a Kotlin constant: Gson matches the JSON text
 * against each SerializedName, so "credentialCreated" reads as CREDENTIAL_CREATED and writes back
 * the same way. CloudEventDescription holds the result in its action field. Gson's default enum
 * handling reads a string not listed here as null rather than throwing.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * Declaration order carries no meaning; only the SerializedName strings must match the JSON
 * exactly, case included.
 */
enum class CloudEventAction {
    /**
     * Credential events; names ending in Requested and Failed pair with a completed event such as
     * CREDENTIAL_PERMISSION_CREATED.
     */
    @SerializedName("credentialCreated")
    CREDENTIAL_CREATED,

    @SerializedName("credentialPermissionCreationRequested")
    CREDENTIAL_PERMISSION_CREATION_REQUESTED,

    @SerializedName("credentialPermissionCreated")
    CREDENTIAL_PERMISSION_CREATED,

    @SerializedName("credentialPermissionsUpdateRequested")
    CREDENTIAL_PERMISSIONS_UPDATE_REQUESTED,

    @SerializedName("credentialPermissionUpdated")
    CREDENTIAL_PERMISSION_UPDATED,

    @SerializedName("deleteCredentialPermissionRequested")
    DELETE_CREDENTIAL_PERMISSION_REQUESTED,

    @SerializedName("deleteCredentialPermissionFailed")
    DELETE_CREDENTIAL_PERMISSION_FAILED,

    @SerializedName("credentialPermissionDeleted")
    CREDENTIAL_PERMISSION_DELETED,

    @SerializedName("credentialPermissionRevoked")
    CREDENTIAL_PERMISSION_REVOKED,

    @SerializedName("credentialDeletionRequested")
    CREDENTIAL_DELETION_REQUESTED,

    @SerializedName("deleteCredentialFailed")
    DELETE_CREDENTIAL_FAILED,

    @SerializedName("credentialDeleted")
    CREDENTIAL_DELETED,

    @SerializedName("credentialFetched")
    CREDENTIAL_FETCHED,

    @SerializedName("credentialsListFetched")
    CREDENTIALS_LIST_FETCHED,

    /**
     * The JSON value is the bare word "credential", unlike the verb-style names around it.
     */
    @SerializedName("credential")
    CREDENTIAL,

    /**
     * Access device, site and user events.
     */
    @SerializedName("accessDeviceCreated")
    ACCESS_DEVICE_CREATED,

    @SerializedName("accessDeviceUpdated")
    ACCESS_DEVICE_UPDATED,

    @SerializedName("accessDeviceCommandSent")
    ACCESS_DEVICE_COMMAND_SENT,

    @SerializedName("siteCreated")
    SITE_CREATED,

    @SerializedName("siteUpdated")
    SITE_UPDATED,

    @SerializedName("siteDeleted")
    SITE_DELETED,

    @SerializedName("createUserRequested")
    CREATE_USER_REQUESTED,

    @SerializedName("userCreated")
    USER_CREATED,

    @SerializedName("updateUserRequested")
    UPDATE_USER_REQUESTED,

    @SerializedName("userUpdated")
    USER_UPDATED,

    @SerializedName("userPermissionsRequested")
    USER_PERMISSIONS_REQUESTED,

    @SerializedName("userPermissionCreated")
    USER_PERMISSION_CREATED,

    @SerializedName("userPermissionDeleted")
    USER_PERMISSION_DELETED,

    @SerializedName("userDeleted")
    USER_DELETED,

    /**
     * Connection state changes of a device.
     */
    @SerializedName("deviceConnected")
    DEVICE_CONNECTED,

    @SerializedName("deviceDisconnected")
    DEVICE_DISCONNECTED,

    /**
     * Offline update events, split by delivery to the relay device and to the access device.
     */
    @SerializedName("offlineUpdateCreated")
    OFFLINE_UPDATE_CREATED,

    @SerializedName("offlineUpdateDeliveredToRelayDevice")
    OFFLINE_UPDATE_DELIVERED_TO_RELAY_DEVICE,

    @SerializedName("offlineUpdateDeliveredToAccessDevice")
    OFFLINE_UPDATE_DELIVERED_TO_ACCESS_DEVICE,

    @SerializedName("offlineUpdateObsolete")
    OFFLINE_UPDATE_OBSOLETE,

    @SerializedName("offlineAuditLogsRequestUpdated")
    OFFLINE_AUDIT_LOGS_REQUEST_UPDATED,
}
