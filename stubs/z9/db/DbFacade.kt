// Stand-in for the z9 daemon platform (not part of this project): its database facade, over
// InMemoryDatabase. A Session is a java.lang.reflect.Proxy that only answers get(Class, id).
package z9.db

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CookedValueDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.DevStateDelta
import z9.om.cred.Cred
import z9.om.cred.priv.PrivBinding
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.util.Logging

class DbFacade(private val logger: Logger, private val daemonGlobals: Z9DaemonGlobals) {

    /** One session: the database it reads, and the Evts saved but not yet committed. */
    private class SessionHandler(val database: InMemoryDatabase) : InvocationHandler {
        val pendingEvts = mutableListOf<Evt>()
        var open = true

        /**
         * Unlike a Hibernate Session, this proxy answers only get(Class, id), isOpen, close and
         * the Object methods, and throws UnsupportedOperationException for any other call. Its get
         * also takes the id as a Number cut to Int rather than any Serializable key. It keeps
         * answering after close, where Hibernate throws.
         */
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? =
                when {
                    method.name == "get" && args?.size == 2 && args[0] is Class<*> ->
                        database.get(args[0] as Class<*>, (args[1] as Number).toInt())
                    method.name == "isOpen" && args.isNullOrEmpty() -> open
                    method.name == "close" && args.isNullOrEmpty() -> { open = false; null }
                    method.name == "equals" && args?.size == 1 -> proxy === args[0]
                    method.name == "hashCode" && args.isNullOrEmpty() -> System.identityHashCode(proxy)
                    method.name == "toString" && args.isNullOrEmpty() -> "InMemorySession@${System.identityHashCode(proxy)}"
                    else -> throw UnsupportedOperationException("Session.${method.name}")
                }
    }

    fun openSession(): Session =
            Proxy.newProxyInstance(
                    Session::class.java.classLoader,
                    arrayOf(Session::class.java),
                    SessionHandler(daemonGlobals.database),
            ) as Session

    /** Keeps the Evt until flushAndCommit(session). */
    fun saveEvt(logPrefix: String, session: Session, builder: EvtBuilder): Evt {
        handler(session).pendingEvts.add(builder.evt)
        logger.debug("${logPrefix}saveEvt: ${Logging.evtToString(builder.evt)}")
        return builder.evt
    }

    fun changeDevAspectState(logPrefix: String, session: Session, door: Door, vararg deltas: DevStateDelta) {
        for (delta in deltas) {
            when (delta) {
                is BatteryStateDelta -> door.batteryState = delta.batteryState
                is CookedValueDelta -> door.cookedValues[delta.devAspect] = delta.cookedValue
                is DataDelta -> door.dataValues[delta.devAspect] = delta.data
            }
        }
        logger.debug("${logPrefix}changeDevAspectState: unid=${door.unid}: ${deltas.toList()}")
    }

    companion object {
        private fun handler(session: Session): SessionHandler =
                Proxy.getInvocationHandler(session) as SessionHandler

        /** The database a session of openSession() reads. */
        internal fun database(session: Session): InMemoryDatabase = handler(session).database

        @JvmStatic
        fun flushAndCommit(session: Session) {
            val handler = handler(session)
            handler.pendingEvts.forEach { handler.database.save(it) }
            handler.pendingEvts.clear()
        }

        /** Uncommitted Evts are dropped. */
        @JvmStatic
        fun closeSession(logger: Logger, session: Session?) {
            if (session == null) return
            val handler = handler(session)
            if (handler.pendingEvts.isNotEmpty()) {
                logger.debug("closeSession: dropping ${handler.pendingEvts.size} uncommitted Evt(s)")
                handler.pendingEvts.clear()
            }
            handler.open = false
        }

        @JvmStatic
        fun findDevByUuid(session: Session, uuid: String, devType: DevType): Dev? =
                database(session).findAll(Dev::class.java).firstOrNull { it.uuid == uuid && it.devType == devType }

        @JvmStatic
        fun findDevByExternalId(session: Session, externalId: String, devPlatform: DevPlatform, devType: DevType): Dev? =
                database(session).findAll(Dev::class.java).firstOrNull {
                    it.externalId == externalId && it.devPlatform == devPlatform && it.devType == devType
                }

        @JvmStatic
        fun findDevs(session: Session, devType: DevType, devPlatform: DevPlatform): List<Dev> =
                database(session).findAll(Dev::class.java).filter { it.devType == devType && it.devPlatform == devPlatform }

        /** The creds whose account has that unid. */
        @JvmStatic
        fun findCreds(session: Session, accountUnid: Int?): List<Cred> =
                database(session).findAll(Cred::class.java).filter { it.account?.unid == accountUnid }

        /** A stored or pending Evt with the same externalId and evtCode. */
        @JvmStatic
        fun findDuplicateEvt(session: Session, evt: Evt): Evt? {
            val handler = handler(session)
            return (handler.database.findAll(Evt::class.java) + handler.pendingEvts).firstOrNull {
                it !== evt && it.externalId == evt.externalId && it.evtCode == evt.evtCode
            }
        }

        @JvmStatic
        fun getTimeZone(door: Door, defaultTimeZone: String?): String? = door.timeZone ?: defaultTimeZone

        @JvmStatic
        fun getPin(cred: Cred): String? = cred.cardPin?.pin

        @JvmStatic
        fun getPinUnique(cred: Cred): Boolean? = cred.cardPin?.pinUnique

        @JvmStatic
        fun getPrivBindings(cred: Cred): Set<PrivBinding> = cred.privBindings
    }
}

