// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.sync

enum class SyncObjType { CRED }

/**
 * The remote tag of one object (objType, objUnid), as synced by the driver of one domain object
 * (domainObjectUnid, e.g. a controller).
 */
class SyncStateElement(
    val domainObjectUnid: Int?,
    val objType: SyncObjType,
    val objUnid: Int,
    var remoteTag: String,
)
