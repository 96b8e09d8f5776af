/*
 * Runs a periodic sync that makes the cloud's sites, access devices and credentials match the
 * doors and creds of each enabled EVO API controller's account. run() checks licence and platform,
 * then schedules syncAll, which lists controller unids in a short session and hands each to
 * syncController. syncController opens its own session, authenticates that controller's
 * DormakabaEvoApi when needed, loads a fresh DormakabaEvoApiCache and runs syncSites, syncDoors
 * and syncCreds in that order before one commit. Every write goes through write() and updates the
 * cache, so later steps of the same pass see it.
 */
@file:JvmName("DormakabaEvoDriverKt")

package z9.drivers.dormakaba.evo

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.config.DormakabaEvoDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.dormakaba.evo.api.DormakabaEvoApi
import z9.drivers.dormakaba.evo.api.om.AccessDeviceConfiguration
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.UpdateAccessDeviceRequest
import z9.drivers.sync.SyncStateTracker
import z9.license.LicenseFacade
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType
import z9.platform.DevPlatformMgr
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.ControllerRef
import z9.xml.CredRef
import z9.xml.DevRef
import z9.xml.DoorRef

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEvoDriver::class.java, "z9.drivers.dormakaba.evo", "DormakabaEvoDriver")

/**
 * When true, write() only logs each create, update or delete, so no cloud call, externalId, cache
 * or remote tag change happens; at false every write runs.
 */
const val READ_ONLY = false

/**
 * Pushes the sites, doors and credentials of each enabled dormakaba EVO API controller's account to
 * the cloud, one sync pass per controller every interval.
 */
@Suppress("unused")
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class DormakabaEvoDriver : DriverBase(logger) {

    /**
     * PLATFORM drives the licence and platform checks, the device queries and the SyncStateTracker
     * of each pass.
     */
    companion object {
        val PLATFORM: DevPlatform = DevPlatform.DORMAKABA_EVO

        const val NAME: String = "dormakaba EVO Driver"
    }

    @Volatile
    private var stopping = false

    /**
     * Null until run(); before that, stop and join do nothing and getThreads returns null.
     */
    private var executor: RoundRobinScheduledExecutorService? = null

    /**
     * Built on first use in syncController and shared by every controller's DormakabaEvoApi; lazy,
     * so stop() need not close a client that was never made.
     */
    private val httpClient: Lazy<HttpClient> = lazy { HttpClient(CIO) }

    /** One API client per controller unid, so its access token lasts across passes. */
    private val apis = ConcurrentHashMap<Int, DormakabaEvoApi>()

    /**
     * Both verifications come first, so a refused licence or platform throws before any field is
     * set or any thread starts; daemonGlobals must be set before driverConfig() reads it.
     */
    fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)
        this.daemonGlobals = daemonGlobals
        dbFacade = DbFacade(logger, daemonGlobals)

        val driverConfig = driverConfig()
        // A missing thread count falls back to one thread.
        val numExecutorThreads = driverConfig.numExecutorThreads ?: 1
        executor = RoundRobinScheduledExecutorService(threadGroup, "<dormakaba EVO Driver>", numExecutorThreads)
        // The first pass starts with no delay; later passes are spaced by syncIntervalSecs, 60 by
        // default.
        executor!!.scheduleWithFixedDelay({ syncAll() }, 0, driverConfig.syncIntervalSecs.toLong(), TimeUnit.SECONDS)
    }

    override fun stop() {
        // The flag is set before shutdownNow, so a pass still looping in syncAll returns before
        // its next controller.
        stopping = true
        executor?.shutdownNow()
        // isInitialized keeps stop from creating the client only to close it.
        if (httpClient.isInitialized()) {
            httpClient.value.close()
        }
    }

    override fun join(millis: Int) {
        executor?.join(millis)
    }

    override fun getThreads(): List<Thread>? {
        return executor?.allThreads
    }

    override fun healthCheck() {
        super.healthCheck()
        healthCheck(executor!!)
    }

    /**
     * A config without this section acts as the defaults: no URLs, a 60-second interval and
     * mobileAppId 0, so every syncController then throws on the unset baseUrl.
     */
    private fun driverConfig(): DormakabaEvoDriverConfig =
        daemonGlobals.daemonConfig.dormakabaEvoDriverConfig ?: DormakabaEvoDriverConfig()

    /**
     * One sync pass over every enabled dormakaba EVO API controller; a failing controller is logged
     * and the others go on.
     */
    private fun syncAll() {
        // The controller list is read in its own session, closed before any controller is synced,
        // since each syncController opens and commits its own.
        val session = dbFacade.openSession()
        val controllerUnids: List<Int> = try {
            // A controller counts when its devMod, or that devMod's parent, is
            // IO_CONTROLLER_DORMAKABA_EVO_API and it is enabled; unid is read with !!, so it must
            // be set.
            DbFacade.findDevs(session, DevType.IO_CONTROLLER, PLATFORM)
                .filter { it.devMod == DevMod.IO_CONTROLLER_DORMAKABA_EVO_API || it.devMod?.parentDevMod == DevMod.IO_CONTROLLER_DORMAKABA_EVO_API }
                .filter { it.enabled }
                .map { it.unid!! }
        } finally {
            DbFacade.closeSession(logger, session)
        }
        for (unid in controllerUnids) {
            // Checked only between controllers, so a controller already begun is not cut short by
            // this check.
            if (stopping) {
                return
            }
            // Any Exception from one controller is logged as a warning and the loop goes on; the
            // next pass tries that controller again.
            try {
                syncController(unid)
            } catch (e: Exception) {
                logger.warn("syncAll: controller unid=$unid: sync failed: $e")
            }
        }
    }

    /**
     * One sync pass for one controller: sites, then doors, then creds of its account.
     */
    fun syncController(controllerUnid: Int) {
        val session = dbFacade.openSession()
        try {
            // A missing controller, a missing or other state extension and unset URLs each throw
            // before any API call.
            val controller = session.get(Controller::class.java, controllerUnid)
                ?: throw Exception("Controller not found with unid: $controllerUnid")
            val logPrefix = DriverBase.logPrefix(controller)
            val stateExtension = controller.stateExtension as? DormakabaEvoControllerStateExtension
                ?: throw Exception("${DevRef(controller)} does not have a DormakabaEvoControllerStateExtension")
            val driverConfig = driverConfig()
            val baseUrl = driverConfig.baseUrl ?: throw Exception("dormakabaEvoDriverConfig.baseUrl is not set")
            val baseOauthUrl = driverConfig.baseOauthUrl ?: throw Exception("dormakabaEvoDriverConfig.baseOauthUrl is not set")

            // The client is kept per unid across passes so its token is reused; it keeps the URLs
            // and logPrefix of the pass that made it, and later config changes do not rebuild it.
            val api = apis.getOrPut(controllerUnid) { DormakabaEvoApi(httpClient.value, baseUrl, baseOauthUrl, logPrefix) }
            val expiresAt = api.accessTokenExpiresAtMillis
            // Authenticates when no token was ever obtained (null) or it has expired: with
            // expiresAt 1000 and a current time of 1000 the token is renewed.
            if (expiresAt == null || expiresAt <= System.currentTimeMillis()) {
                val credentials = stateExtension.credentials
                api.authenticate(credentials.apiKey, credentials.tenantId, credentials.clientId, credentials.clientSecret)
            }
            // A new cache each pass: load reads the cloud's state once, and each write below also
            // updates it.
            val cache = DormakabaEvoApiCache()
            cache.load(api)

            val domain2DormakabaEvo = Domain2DormakabaEvo(driverConfig.mobileAppId, logPrefix)
            // With no account, accountUnid is null and only doors whose account unid is also null
            // pass the filter below.
            val accountUnid: Int? = controller.account?.unid
            val doors: List<Door> = DbFacade.findDevs(session, DevType.DOOR, PLATFORM)
                .filter { it.account?.unid == accountUnid }
                .filter {
                    // Doors that checkDormakabaEvoDoor skips are left out of all three steps; any
                    // other exception it throws ends the pass for this controller.
                    try {
                        domain2DormakabaEvo.checkDormakabaEvoDoor(it, requireExternalId = false)
                        true
                    } catch (e: SkipDomainObjectException) {
                        logger.debug("${logPrefix}syncController: $e")
                        false
                    }
                }
                .map { ObjectModel.proxySafeCast(it, Door::class.java) }

            // Sites go first, so a site created in this pass already has its new externalId set
            // when syncDoors converts its doors.
            syncSites(logPrefix, api, cache, domain2DormakabaEvo, doors)
            syncDoors(logPrefix, api, cache, domain2DormakabaEvo, doors)
            val syncStateTracker = SyncStateTracker(ControllerRef(controller), accountUnid, PLATFORM)
            syncCreds(logPrefix, session, api, cache, domain2DormakabaEvo, syncStateTracker, accountUnid)
            // One commit for the whole pass: externalIds set on sites and doors and remote tag
            // changes are saved only when all three steps finish; an exception earlier skips this
            // commit.
            DbFacade.flushAndCommit(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    /**
     * Sites come only from the synced doors, once per unid, so a site with no such door is left
     * alone. A site whose externalId is unset or missing from the cache is created and takes the
     * new id; otherwise it is updated only when it differs from the cached one, ids aside: cached
     * (id s1, name HQ) against a converted name HQ2 updates s1.
     */
    private fun syncSites(logPrefix: String, api: DormakabaEvoApi, cache: DormakabaEvoApiCache, domain2DormakabaEvo: Domain2DormakabaEvo, doors: List<Door>) {
        doors.mapNotNull { it.site }.distinctBy { it.unid }.forEach { site ->
            val evoSite = domain2DormakabaEvo.toSite(site)
            val cached = site.externalId?.let { cache.getSite(it) }
            if (cached == null) {
                write(logPrefix, "createSite: $evoSite") {
                    val id = api.createSite(evoSite)
                    site.externalId = id
                    cache.createSite(evoSite.copy(id = id))
                }
            } else if (cached.copy(id = null) != evoSite) {
                write(logPrefix, "updateSite(${cached.id}): $evoSite") {
                    cache.updateSite(api.updateSite(cached.id!!, evoSite))
                }
            }
        }
    }

    /**
     * A SkipDomainObjectException or UnconvertableDomainObjectException skips just that door,
     * logged at info or warn; any other exception ends the pass.
     */
    private fun syncDoors(logPrefix: String, api: DormakabaEvoApi, cache: DormakabaEvoApiCache, domain2DormakabaEvo: Domain2DormakabaEvo, doors: List<Door>) {
        doors.forEach { door ->
            try {
                val accessDevice = domain2DormakabaEvo.toAccessDevice(door)
                val cached = door.externalId?.let { cache.getAccessDevice(it) }
                if (cached == null) {
                    write(logPrefix, "createAccessDevice: $accessDevice") {
                        val id = api.createAccessDevice(accessDevice)
                        door.externalId = id
                        cache.createAccessDevice(accessDevice.copy(deviceId = id))
                    }
                } else {
                    // Only the fields of UpdateAccessDeviceRequest are compared, so a change to
                    // keyCodeEnabled or siteId alone sends no update.
                    val request = toUpdateAccessDeviceRequest(accessDevice.configuration)
                    if (request != toUpdateAccessDeviceRequest(cached.configuration)) {
                        write(logPrefix, "updateAccessDevice(${cached.deviceId}): $request") {
                            api.updateAccessDevice(cached.deviceId!!, request)
                            // The cache keeps the cached deviceId, siteId and serialNumber and
                            // takes the new configuration.
                            cache.updateAccessDevice(cached.copy(configuration = accessDevice.configuration))
                        }
                    }
                }
            } catch (e: SkipDomainObjectException) {
                logger.info("${logPrefix}syncDoors: ${DoorRef(door)}: $e")
            } catch (e: UnconvertableDomainObjectException) {
                logger.warn("${logPrefix}syncDoors: ${DoorRef(door)}: $e")
            }
        }
    }

    /**
     * Copies the six updatable fields, mapping unlockDurationSecs to autoRelockTime and timeZoneId
     * to timezone; keyCodeEnabled is not part of the request.
     */
    private fun toUpdateAccessDeviceRequest(c: AccessDeviceConfiguration) =
        UpdateAccessDeviceRequest(
            name = c.name,
            oneTouchRelock = c.oneTouchRelock,
            volume = c.volume,
            autoRelockTime = c.unlockDurationSecs,
            timezone = c.timeZoneId,
            credentialOperationMode = c.credentialOperationMode,
        )

    /**
     * Creates, updates or deletes the credential of each cred of the account; the credential id is
     * the cred's remote tag.
     */
    private fun syncCreds(
        logPrefix: String,
        session: Session,
        api: DormakabaEvoApi,
        cache: DormakabaEvoApiCache,
        domain2DormakabaEvo: Domain2DormakabaEvo,
        syncStateTracker: SyncStateTracker,
        accountUnid: Int?,
    ) {
        // Each cred is handled alone: no conversion means delete if it was synced, no cached
        // credential means create, and a difference means update.
        DbFacade.findCreds(session, accountUnid).forEach { cred ->
            val credUnid: Int = cred.unid!!
            val remoteTag: String? = syncStateTracker.getRemoteTag(session, SyncObjType.CRED, credUnid)
            // A remote tag whose credential is not in the cache gives null here, so the cred is
            // created again or, if it is not converted, only its tag is dropped.
            val cached: CredentialWithPermissions? = remoteTag?.let { cache.getCredentialWithPermissions(it) }
            val converted: CredentialWithPermissions? =
                try {
                    domain2DormakabaEvo.toCredentialWithUnboundPermissions(cred)
                } catch (e: SkipDomainObjectException) {
                    logger.info("${logPrefix}syncCreds: ${CredRef(cred)}: $e")
                    null
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn("${logPrefix}syncCreds: ${CredRef(cred)}: $e")
                    null
                }
            if (converted == null) {
                if (remoteTag != null) {
                    write(logPrefix, "deleteCredentialWithPermissions($remoteTag): ${CredRef(cred)}") {
                        // The cloud delete runs only while the credential is cached; the remote
                        // tag is removed either way.
                        if (cached != null) {
                            api.deleteCredentialWithPermissions(remoteTag)
                            cache.deleteCredentialWithPermissions(remoteTag)
                        }
                        syncStateTracker.removeRemoteTag(session, SyncObjType.CRED, credUnid)
                    }
                }
            } else if (cached == null) {
                write(logPrefix, "createCredentialWithPermissions: ${CredRef(cred)}: $converted") {
                    val id = api.createCredentialWithPermissions(converted)
                    // The credential is read back after create so the cache holds the API's form
                    // with its id, paired with the converted permissions.
                    val credential = api.getCredential(id) ?: throw Exception("credential not found after create: $id")
                    cache.createCredentialWithPermissions(CredentialWithPermissions(credential, converted.permissions))
                    syncStateTracker.setRemoteTag(session, SyncObjType.CRED, credUnid, id)
                }
            } else if (converted.credential != cached.credential || converted.permissions.toSet() != cached.permissions.toSet()) {
                write(logPrefix, "updateCredentialWithPermissions($remoteTag): ${CredRef(cred)}: $converted") {
                    // The API call gets both the converted and the cached value, and its result
                    // replaces the cached entry.
                    cache.updateCredentialWithPermissions(api.updateCredentialWithPermissions(remoteTag, converted, cached))
                }
            }
        }
    }

    /**
     * Runs a write to the cloud, or with READ_ONLY only logs what it would write.
     */
    private inline fun write(logPrefix: String, what: String, block: () -> Unit) {
        if (READ_ONLY) {
            logger.info("${logPrefix}READ_ONLY: would $what")
        } else {
            block()
        }
    }
}
