/*
 * Creates and saves the domain records the driver tests need: accounts, an EVO API controller,
 * sites, EVO doors, device groups, PIN, RFID and mobile creds, schedules, door access privs and
 * priv bindings. Each builder saves through daemonGlobals.database and returns the saved object,
 * which tests keep changing afterwards. The bind overloads also add the binding to the cred's
 * privBindings, which is how a cred in hand reaches its doors. syncStateTracker and remoteTag read
 * and write the per-controller tags that map a cred to its cloud id, using sessions from
 * openSession.
 */
package z9.drivers.dormakaba.evo

import java.math.BigInteger
import java.sql.Time
import java.util.Date
import java.util.UUID
import org.apache.logging.log4j.LogManager
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.dormakaba.evo.om.DormakabaEvoDoorDevModConfig
import z9.drivers.sync.SyncStateTracker
import z9.om.Account
import z9.om.Site
import z9.om.StreetAddr
import z9.om.cred.*
import z9.om.cred.priv.*
import z9.om.credholder.*
import z9.om.dev.*
import z9.om.dev.types.*
import z9.om.evt.Evt
import z9.om.sched.*
import z9.om.sync.SyncObjType
import z9.xml.ControllerRef

/** Builds a small world in the host stand-in's in-memory database. */
class PlatformFixture(val daemonGlobals: Z9DaemonGlobals = Z9DaemonGlobals()) {
    /**
     * Read from the globals on each access, so every builder writes to the same database.
     */
    val database get() = daemonGlobals.database

    /**
     * Each call builds a new DbFacade over the same globals and opens a fresh session from it.
     */
    fun openSession(): Session = DbFacade(LogManager.getLogger(), daemonGlobals).openSession()

    /**
     * All Evt records saved so far.
     */
    fun evts(): List<Evt> = database.findAll(Evt::class.java)

    fun account(name: String = "Account") = database.save(Account(name = name))

    /** An enabled EVO API controller, with its cloud credentials. */
    fun controller(account: Account, credentials: DormakabaEvoCredentials = DormakabaEvoCredentials("apiKey", "tenantId", "clientId", "secret")) =
            database.save(Controller().apply {
        name = "EVO API"; this.account = account; uuid = UUID.randomUUID().toString()
        devPlatform = DevPlatform.DORMAKABA_EVO; devMod = DevMod.IO_CONTROLLER_DORMAKABA_EVO_API
        // The state extension carries the cloud credentials; the defaults match the four values
        // DormakabaEvoDriverTest gives its EvoCloudServer.
        stateExtension = DormakabaEvoControllerStateExtension(credentials)
    })

    /**
     * The default street address is used unless the caller passes null; a null externalId means
     * the site has not been pushed.
     */
    fun site(name: String = "Site", externalId: String? = null, streetAddr: StreetAddr? = StreetAddr("USA", "NY", "10001")) =
            database.save(Site(name = name, externalId = externalId, streetAddr = streetAddr))

    /** An enabled DOOR_DORMAKABA_EVO door. */
    fun door(account: Account, site: Site?, name: String = "Door", externalId: String? = null,
             devModConfig: DevModConfig? = DormakabaEvoDoorDevModConfig()) = database.save(Door().apply {
        // An externalId given here marks the door as already pushed, which the converter tests
        // rely on.
        this.name = name; this.account = account; this.site = site; this.externalId = externalId; this.devModConfig = devModConfig
        uuid = UUID.randomUUID().toString(); devPlatform = DevPlatform.DORMAKABA_EVO; devMod = DevMod.DOOR_DORMAKABA_EVO
    })

    /**
     * Members may be doors or other groups; tests add members to the saved group afterwards,
     * including ones that make a cycle.
     */
    fun devGroup(name: String, vararg members: Dev) = database.save(DevGroup().apply { this.name = name; this.members.addAll(members) })

    /**
     * pinUnique defaults to true; tests pass false or null to see the PIN refused.
     */
    fun pinCred(account: Account, pin: String, pinUnique: Boolean? = true) =
            database.save(Cred(name = "PIN $pin", account = account, cardPin = CardPin(pin = pin, pinUnique = pinUnique)))

    /**
     * The number goes into credNum, and the template marks the technology as EVO RFID.
     */
    fun rfidCred(account: Account, credNum: BigInteger) = database.save(Cred(name = "Card $credNum", account = account,
            cardPin = CardPin(credNum = credNum), credTemplate = CredTemplate(CardPinTemplate(CredTechnology.DORMAKABA_EVO_RFID))))

    /** holder: MOBILE phone, HOME email */
    fun mobileCred(account: Account, phone: String?, email: String?) = database.save(Cred(name = "Mobile", account = account, credTemplate = CredTemplate(CardPinTemplate(CredTechnology.DORMAKABA_EVO_MOBILE)),
            credHolder = CredHolder("Holder").apply {
                // A null phone or email adds nothing, so either one can be left out.
                phone?.let { phones.add(CredHolderPhone(CredHolderPhoneType.MOBILE, it)) }
                email?.let { emails.add(CredHolderEmail(CredHolderEmailType.HOME, it)) }
            }))

    /** "HH:mm:ss" */
    fun schedElement(days: Set<SchedDay>, start: String, stop: String) = SchedElement(days, Time.valueOf(start), Time.valueOf(stop))

    /**
     * The vararg elements are copied into a mutable list for the Sched.
     */
    fun sched(vararg elements: SchedElement) = database.save(Sched(elements = elements.toMutableList()))

    /** One element per target (Door or DevGroup); sched null: unrestricted. */
    fun doorAccessPriv(vararg targets: Dev, sched: Sched? = null, invertSched: Boolean? = null, effective: Date? = null,
                       expires: Date? = null) = database.save(DoorAccessPriv(effective, expires).apply {
        // Each element shares the same sched and invertSched.
        targets.forEach { t ->
            elements.add(DoorAccessPrivElement().apply {
                // Any target that is not a DevGroup is cast to Door, so other Dev kinds throw
                // ClassCastException.
                if (t is DevGroup) devGroup = t else door = t as Door
                this.sched = sched; this.invertSched = invertSched
            })
        }
    })

    /**
     * Binds the cred directly to a door or group, with the binding's own effective and expires
     * dates.
     */
    fun bind(cred: Cred, dev: Dev, effective: Date? = null, expires: Date? = null) =
            database.save(PrivBinding(devAsDoorAccessPriv = dev, effective = effective, expires = expires)).also { cred.privBindings.add(it) }

    /**
     * Binds through a priv, whose own dates and elements add to the binding's dates.
     */
    fun bind(cred: Cred, priv: Priv, effective: Date? = null, expires: Date? = null) =
            database.save(PrivBinding(priv = priv, effective = effective, expires = expires)).also { cred.privBindings.add(it) }

    /**
     * A new tracker on each call, scoped to the controller, its account's unid and the EVO
     * platform.
     */
    fun syncStateTracker(controller: Controller) = SyncStateTracker(ControllerRef(controller), controller.account?.unid, DevPlatform.DORMAKABA_EVO)

    /** The cred's remote tag (cloud credential id) for the controller. */
    fun remoteTag(controller: Controller, cred: Cred, remoteTag: String) =
            syncStateTracker(controller).setRemoteTag(openSession(), SyncObjType.CRED, cred.unid!!, remoteTag)
}
