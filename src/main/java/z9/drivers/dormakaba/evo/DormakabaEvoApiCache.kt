/*
 * Keeps in-memory copies of sites, access devices, device summaries and credentials with
 * permissions, each in its own SingleTypeCache. load must run first: it fills the caches in order,
 * because devices are fetched per summary id and credentials are fetched for the set of device
 * ids. After that, the create, update and delete methods mirror changes into the caches. Device
 * changes also write a matching summary, so the device and summary caches stay aligned by id.
 */
package z9.drivers.dormakaba.evo

import org.apache.logging.log4j.Logger

import z9.drivers.dormakaba.evo.api.DormakabaEvoApi
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceSummary
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.Site
import z9.util.UnobfuscatedLoggerFactory

class DormakabaEvoApiCache {

    private val singleTypeCache_Site = SingleTypeCache<Site>()
    private val singleTypeCache_AccessDevice = SingleTypeCache<AccessDevice>()
    private val singleTypeCache_AccessDeviceSummary = SingleTypeCache<AccessDeviceSummary>()
    private val singleTypeCache_CredentialWithPermissions = SingleTypeCache<CredentialWithPermissions>()

    /**
     * Loads caches
     */
    fun load(api: DormakabaEvoApi) {
        singleTypeCache_Site.load(api.getAllSite())
        singleTypeCache_AccessDeviceSummary.load(api.getAllAccessDeviceSummary())
        // Each device is fetched one call at a time by its summary id and added with create rather
        // than load. A null result throws and stops the load partway.
        singleTypeCache_AccessDeviceSummary.getAll().forEach {
            singleTypeCache_AccessDevice.create(api.getAccessDevice(id = it.id)!!)
        }
        // This must follow the device loop, since the credential query takes the deviceIds of the
        // devices just cached. A device with a null deviceId throws here.
        singleTypeCache_CredentialWithPermissions.load(api.getAllCredentialWithPermissions(singleTypeCache_AccessDevice.getAll().map { it.deviceId!! }.toSet()))
    }

    /**
     * Site
     */
    fun getAllSite(): List<Site> = singleTypeCache_Site.getAll()
    fun getSite(id: String): Site? = singleTypeCache_Site.get(id)
    fun createSite(o: Site) = singleTypeCache_Site.create(o)
    fun updateSite(o: Site) = singleTypeCache_Site.update(o)
    fun deleteSite(id: String) = singleTypeCache_Site.delete(id)

    /**
     * AccessDevice
     */
    fun getAllAccessDeviceSummary(): List<AccessDeviceSummary> = singleTypeCache_AccessDeviceSummary.getAll()
    fun getAllAccessDevice(): List<AccessDevice> = singleTypeCache_AccessDevice.getAll()
    fun getAccessDevice(id: String): AccessDevice? = singleTypeCache_AccessDevice.get(id)
    /**
     * The summary is built from the device's deviceId and configuration.name. Both must be
     * non-null, or the call throws after the device was already added.
     */
    fun createAccessDevice(o: AccessDevice) {
        singleTypeCache_AccessDevice.create(o)
        singleTypeCache_AccessDeviceSummary.create(AccessDeviceSummary(
                id = o.deviceId!!,
                name = o.configuration.name!!,
        ))
    }
    /**
     * The result only reports whether the device existed. The summary update is still attempted
     * and leaves the summary cache unchanged when no summary has that id.
     */
    fun updateAccessDevice(o: AccessDevice): Boolean {
        val result = singleTypeCache_AccessDevice.update(o)
        singleTypeCache_AccessDeviceSummary.update(AccessDeviceSummary(
                id = o.deviceId!!,
                name = o.configuration.name!!,
        ))
        return result
    }
    /**
     * Both entries share one id, because each summary's id is set from the device's deviceId.
     */
    fun deleteAccessDevice(id: String) {
        singleTypeCache_AccessDevice.delete(id)
        singleTypeCache_AccessDeviceSummary.delete(id)
    }

    /**
     * CredentialWithPermissions
     */
    fun getAllCredentialWithPermissions(): List<CredentialWithPermissions> = singleTypeCache_CredentialWithPermissions.getAll()
    fun getCredentialWithPermissions(id: String): CredentialWithPermissions? = singleTypeCache_CredentialWithPermissions.get(id)
    fun createCredentialWithPermissions(o: CredentialWithPermissions) = singleTypeCache_CredentialWithPermissions.create(o)
    fun updateCredentialWithPermissions(o: CredentialWithPermissions) = singleTypeCache_CredentialWithPermissions.update(o)
    fun deleteCredentialWithPermissions(id: String) = singleTypeCache_CredentialWithPermissions.delete(id)

    companion object {
        private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEvoApiCache::class.java, "z9.drivers.dormakaba.evo", "DormakabaEvoApiCache")
    }
}
