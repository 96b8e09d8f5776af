// Stand-in for the z9 daemon platform (not part of this project): its database, held in memory.
package z9.db

import z9.om.Account
import z9.om.Site
import z9.om.cred.Cred
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivBinding
import z9.om.dev.Dev
import z9.om.evt.Evt
import z9.om.sched.Sched

/**
 * Every stored object in one list. Accounts, sites, devs, creds, privs, priv bindings, scheds and
 * Evts have a unid, given by save when they have none; other objects (e.g. SyncStateElements) are
 * found by type only.
 */
class InMemoryDatabase {
    private val objects = mutableListOf<Any>()
    private var lastUnid = 0

    /** Stores o (once) and returns it. */
    @Synchronized
    fun <T : Any> save(o: T): T {
        if (unidOf(o) == null) {
            setUnid(o, ++lastUnid)
        }
        if (objects.none { it === o }) {
            objects.add(o)
        }
        return o
    }

    @Synchronized
    fun remove(o: Any) {
        objects.removeIf { it === o }
    }

    /** The stored instance of clazz (or a subclass) with that unid. */
    @Synchronized
    fun <T> get(clazz: Class<T>, unid: Int): T? =
            objects.firstOrNull { clazz.isInstance(it) && unidOf(it) == unid }?.let { clazz.cast(it) }

    /** The stored instances of clazz (or a subclass), in the order stored. */
    @Synchronized
    fun <T> findAll(clazz: Class<T>): List<T> =
            objects.filter { clazz.isInstance(it) }.map { clazz.cast(it) }

    private fun unidOf(o: Any): Int? =
            when (o) {
                is Account -> o.unid
                is Site -> o.unid
                is Dev -> o.unid
                is Cred -> o.unid
                is Priv -> o.unid
                is PrivBinding -> o.unid
                is Sched -> o.unid
                is Evt -> o.unid
                else -> null
            }

    private fun setUnid(o: Any, unid: Int) {
        when (o) {
            is Account -> o.unid = unid
            is Site -> o.unid = unid
            is Dev -> o.unid = unid
            is Cred -> o.unid = unid
            is Priv -> o.unid = unid
            is PrivBinding -> o.unid = unid
            is Sched -> o.unid = unid
            is Evt -> o.unid = unid
        }
    }
}
