package z9.drivers.dormakaba.evo.api.om

/**
 * A credential with its permissions on each access device; not a wire object of its own.
 */
data class CredentialWithPermissions(
	val credential: Credential,
	val permissions: List<PermissionWithAccessDeviceId>,
)
