package z9.drivers.dormakaba.evo.api.om

/**
 * A permission and the access device it is for; not a wire object of its own.
 */
data class PermissionWithAccessDeviceId(
	val accessDeviceId: String,
	val permission: Permission,
)
