/*
 * Holds items of one type in an insertion-ordered list and in a map keyed by the id that getId
 * derives per supported type. Each write touches both, so getAll keeps order while get looks up by
 * id. Any unsupported type makes getId throw.
 */
package z9.drivers.dormakaba.evo

import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceSummary
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.Site

/**
 * The id of each type that a SingleTypeCache holds.
 */
private fun getId(o: Any): String =
    when (o) {
        is Site -> o.id!!
        is AccessDevice -> o.deviceId!!
        is AccessDeviceSummary -> o.id
        is CredentialWithPermissions -> o.credential.id!!
        else -> throw IllegalArgumentException("no id for ${o.javaClass.name}")
    }

internal class SingleTypeCache<T> {
    private val list = mutableListOf<T>()
    private val map = hashMapOf<String, T>()

    fun load(all: List<T>) {
        list.clear()
        list.addAll(all)
        map.clear()
        all.forEach {
            map[getId(it as Any)] = it
        }
    }
    /**
     * Returns the backing list itself, so later writes show through it.
     */
    fun getAll(): List<T> = list
    fun get(id: String): T? = map[id]
    fun create(o: T) {
        list.add(o)
        // Creating an id that already exists appends a second list entry, while the map keeps only
        // the newest one.
        map[getId(o as Any)] = o
    }
    /**
     * Replaces only the first list entry with the same id. When none matches, it returns false and
     * changes nothing.
     */
    fun update(o: T): Boolean {
        var found = false
        val id = getId(o as Any)
        for (i in list.indices) {
            if (getId(list[i] as Any) == id) {
                list[i] = o
                found = true
                break
            }
        }
        if (found) {
            map[id] = o
        }
        return found
    }
    fun delete(id: String) {
        map.remove(id)
        // Removes only the first list entry with this id.
        val idx = list.indexOfFirst { getId(it as Any) == id }
        if (idx != -1) {
            list.removeAt(idx)
        }
    }
}
