// Stand-in for the z9 daemon platform (not part of this project): the remote tag (the far side's
// id) of each object a driver syncs, kept in the in-memory database.
package z9.drivers.sync

import org.hibernate.Session
import z9.db.DbFacade
import z9.om.dev.DevPlatform
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.xml.DevRef

/**
 * The tags of one domain object (e.g. the controller a driver syncs for), per (objType, objUnid).
 * accountUnid and platform only name the sync; the domain object alone scopes the tags.
 */
class SyncStateTracker(
    private val domainObjectRef: DevRef,
    val accountUnid: Int?,
    val platform: DevPlatform,
) {
    private fun elements(session: Session): List<SyncStateElement> =
            DbFacade.database(session).findAll(SyncStateElement::class.java).filter { it.domainObjectUnid == domainObjectRef.unid }

    fun getSyncStateElement_MatchingRemoteTag(session: Session, objType: SyncObjType, remoteTag: String): SyncStateElement? =
            elements(session).firstOrNull { it.objType == objType && it.remoteTag == remoteTag }

    fun getRemoteTag(session: Session, objType: SyncObjType, objUnid: Int): String? =
            elements(session).firstOrNull { it.objType == objType && it.objUnid == objUnid }?.remoteTag

    fun setRemoteTag(session: Session, objType: SyncObjType, objUnid: Int, remoteTag: String) {
        val element = elements(session).firstOrNull { it.objType == objType && it.objUnid == objUnid }
        if (element != null) {
            element.remoteTag = remoteTag
        } else {
            DbFacade.database(session).save(SyncStateElement(domainObjectRef.unid, objType, objUnid, remoteTag))
        }
    }

    fun removeRemoteTag(session: Session, objType: SyncObjType, objUnid: Int) {
        elements(session).filter { it.objType == objType && it.objUnid == objUnid }
                .forEach { DbFacade.database(session).remove(it) }
    }
}
