/*
 * Checks the EVO cloud driver end to end, and also checks its Domain2DormakabaEvo converter
 * directly. The first test starts an in-process EvoCloudServer and points the driver config's API
 * and OAuth URLs at it. It then runs syncController twice on records built by PlatformFixture and
 * reads the results back through a separate DormakabaEvoApi client and the controller's sync
 * tracker. The other tests call the converter on fixture objects, giving doors an externalId so
 * they count as pushed. They pin down how PINs, cards, mobile creds, date windows, device groups,
 * schedules and door settings become cloud objects or are refused.
 */
package z9.drivers.dormakaba.evo

import evocloud.EvoCloudServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.math.BigInteger
import java.sql.Time
import java.util.Date
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.apache.logging.log4j.LogManager
import z9.config.DormakabaEvoDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.dormakaba.evo.api.DormakabaEvoApi
import z9.drivers.dormakaba.evo.api.om.CredentialCode
import z9.drivers.dormakaba.evo.api.om.CredentialMobileIdentifierType
import z9.drivers.dormakaba.evo.api.om.CredentialRFID
import z9.drivers.dormakaba.evo.api.om.DayOfWeek
import z9.om.dev.types.Door
import z9.om.sched.SchedDay
import z9.om.sync.SyncObjType

class DormakabaEvoDriverTest {
    private val f = PlatformFixture()
    private val account = f.account()
    /**
     * The 7 passed here comes back as mobileAppId on converted mobile credentials, as checked
     * below.
     */
    private val d2e = Domain2DormakabaEvo(7, "test: ")
    private val server = EvoCloudServer("apiKey", "tenantId", "clientId", "secret")
    /**
     * Milliseconds in one day; daysFromNow multiplies it by a signed day count, so a negative
     * count gives a past date.
     */
    private val day = 24 * 3600 * 1000L

    /**
     * Stops the server after each test, including tests that never started it.
     */
    @AfterTest
    fun tearDown() = server.stop()

    /** A date whole to the second, as the cloud's JSON keeps it. */
    private fun daysFromNow(days: Int) = Date((System.currentTimeMillis() + days * day) / 1000 * 1000)

    @Test
    fun `a pass pushes the account's site, door and creds, and the next one follows their changes`() {
        // start returns the port the server listens on; the driver and the checking client both
        // use this URL.
        val url = "http://localhost:${server.start()}"
        // The API and OAuth base URLs both go to the same local server.
        f.daemonGlobals.daemonConfig.dormakabaEvoDriverConfig = DormakabaEvoDriverConfig(baseUrl = url, baseOauthUrl = url)
        val driver = DormakabaEvoDriver()
        driver.daemonGlobals = f.daemonGlobals
        driver.dbFacade = DbFacade(LogManager.getLogger(), f.daemonGlobals)
        // A second client, separate from the driver, reads back what the driver pushed; it
        // authenticates with the same four values the server was built with, and its rate limit
        // interval is set to 0.
        val cloud = DormakabaEvoApi(HttpClient(CIO), url, url).apply { rateLimitIntervalMs = 0 }
        cloud.authenticate("apiKey", "tenantId", "clientId", "secret")

        val controller = f.controller(account)
        val site = f.site("HQ")
        val door = f.door(account, site, "Front")
        // A door of another account on the same site: the pass for this controller's account must
        // leave it with no externalId.
        val otherAccountDoor = f.door(f.account("Other"), site, "Elsewhere")
        val pin = f.pinCred(account, "1234")
        f.bind(pin, door)
        val card = f.rfidCred(account, BigInteger.valueOf(255))
        val cardBinding = f.bind(card, door)

        // First pass: pushing sets externalId on the site and the door and records each cred's
        // cloud id as a remote tag.
        driver.syncController(controller.unid!!)

        assertEquals(listOf("HQ"), cloud.getAllSite().map { it.name })
        assertEquals(site.externalId, cloud.getAllSite().single().id)
        assertEquals(listOf(door.externalId), cloud.getAllAccessDeviceSummary().map { it.id })
        assertEquals(site.externalId, cloud.getAccessDevice(door.externalId!!)!!.siteId)
        assertNull(otherAccountDoor.externalId)
        val tracker = f.syncStateTracker(controller)
        val session = f.openSession()
        val pinId = tracker.getRemoteTag(session, SyncObjType.CRED, pin.unid!!)!!
        val cardId = tracker.getRemoteTag(session, SyncObjType.CRED, card.unid!!)!!
        // The PIN comes back padded to six digits, and card number 255 comes back as 20 hex digits
        // ending in ff.
        assertEquals("001234", (cloud.getCredential(pinId) as CredentialCode).information.code)
        assertEquals("000000000000000000ff", (cloud.getCredential(cardId) as CredentialRFID).information.cardNumber)
        // The PIN's binding to the door became a permission on that device.
        assertNotNull(cloud.getPermissionWithCredentialSummary(door.externalId!!, pinId))

        // Changes for the second pass: a disabled PIN, an expiry on the card's binding, and a
        // renamed door.
        pin.enabled = false
        val expires = daysFromNow(10)
        cardBinding.expires = expires
        door.name = "Front door"
        driver.syncController(controller.unid!!)

        // The disabled PIN is deleted in the cloud and its remote tag cleared, while the card
        // keeps its cloud id instead of being recreated.
        assertNull(cloud.getCredential(pinId))
        assertNull(tracker.getRemoteTag(session, SyncObjType.CRED, pin.unid!!))
        assertEquals(cardId, tracker.getRemoteTag(session, SyncObjType.CRED, card.unid!!))
        assertEquals(listOf(cardId), cloud.getAllCredentialSummary().map { it.id })
        assertEquals(expires, cloud.getPermissionWithCredentialSummary(door.externalId!!, cardId)!!.expires)
        assertEquals("Front door", cloud.getAccessDevice(door.externalId!!)!!.configuration.name)
        // The rename is applied in place: there is still one site and one device.
        assertEquals(1, cloud.getAllSite().size)
        assertEquals(1, cloud.getAllAccessDeviceSummary().size)
    }

    @Test
    fun `run is refused by the licence check`() {
        // Any exception passes; with a bare Z9DaemonGlobals, run is expected to stop at the
        // licence check.
        assertFailsWith<Exception> { DormakabaEvoDriver().run(Z9DaemonGlobals(), ThreadGroup("test")) }
    }

    @Test
    fun `credentials - PIN padding and pinUnique, RFID hex padding, mobile phone before email, no disabled or expired mobile`() {
        // PINs shorter than six digits are left-padded with zeros, so 1234 becomes 001234; a
        // seven-digit PIN passes unchanged.
        assertEquals("001234", d2e.toCredentialCode(f.pinCred(account, "1234")).information.code)
        assertEquals("1234567", d2e.toCredentialCode(f.pinCred(account, "1234567")).information.code)
        // A pinUnique of false or null makes the PIN skipped rather than pushed.
        assertFailsWith<SkipDomainObjectException> { d2e.toCredentialCode(f.pinCred(account, "1234", pinUnique = false)) }
        assertFailsWith<SkipDomainObjectException> { d2e.toCredentialCode(f.pinCred(account, "1234", pinUnique = null)) }

        // Card numbers are written as hex and left-padded to 20 digits: abcd becomes sixteen zeros
        // followed by abcd.
        assertEquals("0000000000000000abcd", d2e.toCredentialRFID(f.rfidCred(account, BigInteger("abcd", 16))).information.cardNumber)
        // 21 hex digits are longer than the padding width and are kept whole.
        val long = "1".repeat(21)
        assertEquals(long, d2e.toCredentialRFID(f.rfidCred(account, BigInteger(long, 16))).information.cardNumber)

        // When the holder has both a mobile phone and an email, the phone becomes the identifier.
        val both = d2e.toCredentialMobile(f.mobileCred(account, "+15550100", "a@example.com")).information
        assertEquals("+15550100" to CredentialMobileIdentifierType.PHONE, both.identifier to both.identifierType)
        assertEquals(7, both.mobileAppId)
        val email = d2e.toCredentialMobile(f.mobileCred(account, null, "a@example.com")).information
        assertEquals("a@example.com" to CredentialMobileIdentifierType.EMAIL, email.identifier to email.identifierType)
        // A blank phone and no email leave no identifier, so the cred is skipped.
        assertFailsWith<SkipDomainObjectException> { d2e.toCredentialMobile(f.mobileCred(account, " ", null)) }
        // Through the general toCredential entry, mobile creds that are disabled or already
        // expired are skipped.
        assertFailsWith<SkipDomainObjectException> { d2e.toCredential(f.mobileCred(account, "+15550100", null).apply { enabled = false }) }
        assertFailsWith<SkipDomainObjectException> { d2e.toCredential(f.mobileCred(account, "+15550100", null).apply { expires = daysFromNow(-1) }) }
    }

    @Test
    fun `effective and expires narrow across cred, binding and priv, and an old effective date is dropped`() {
        val door = f.door(account, null, externalId = "d1")
        // The windows are: cred -1 to +30 days, priv -5 to +25, binding -3 to +20. The latest
        // effective (-1, the cred's) and the earliest expiry (+20, the binding's) win.
        val cred = f.pinCred(account, "123456").apply { effective = daysFromNow(-1); expires = daysFromNow(30) }
        val bindingExpires = daysFromNow(20)
        f.bind(cred, f.doorAccessPriv(door, effective = daysFromNow(-5), expires = daysFromNow(25)), daysFromNow(-3), bindingExpires)
        val permission = d2e.toCredentialWithUnboundPermissions(cred).permissions.single().permission
        assertEquals(cred.effective, permission.effective)
        assertEquals(bindingExpires, permission.expires)

        // Here the latest effective date is the binding's, three days back, and the permission
        // gets no effective date. No expiry is set anywhere, so none comes out.
        val old = f.pinCred(account, "654321").apply { effective = daysFromNow(-10) }
        f.bind(old, door, effective = daysFromNow(-3))
        val oldPermission = d2e.toCredentialWithUnboundPermissions(old).permissions.single().permission
        assertNull(oldPermission.effective)
        assertNull(oldPermission.expires)
    }

    @Test
    fun `device groups are flattened through nesting and cycles, skipping doors that are not pushed`() {
        val d1 = f.door(account, null, "D1", externalId = "d1")
        val d2 = f.door(account, null, "D2", externalId = "d2")
        val notPushed = f.door(account, null, "D3")
        // inner holds d2, the unpushed D3 and, after the next lines, outer again, so the groups
        // form a cycle the flattening has to stop on.
        val inner = f.devGroup("inner", d2, notPushed)
        val outer = f.devGroup("outer", d1, inner)
        inner.members.add(outer)
        val cred = f.pinCred(account, "123456")
        f.bind(cred, outer)
        // Walking from outer gives d1 then d2; D3 has no externalId and is left out, and outer is
        // not walked twice.
        assertEquals(listOf("d1", "d2"), d2e.toCredentialWithUnboundPermissions(cred).permissions.map { it.accessDeviceId })
        val viaPriv = f.pinCred(account, "222222")
        f.bind(viaPriv, f.doorAccessPriv(inner))
        // Starting at inner reverses the order: d2 first, then d1 reached through outer.
        assertEquals(listOf("d2", "d1"), d2e.toCredentialWithUnboundPermissions(viaPriv).permissions.map { it.accessDeviceId })
    }

    @Test
    fun `schedules default to 24-7, drop seconds, and an inverted one is refused`() {
        val door = f.door(account, null, externalId = "d1")
        val open = f.pinCred(account, "123456")
        f.bind(open, door)
        // With no sched, the permission covers every day from 00:00 to 23:59.
        val allWeek = d2e.toCredentialWithUnboundPermissions(open).permissions.single().permission.schedule.single()
        assertEquals(DayOfWeek.values().toSet(), allWeek.daysOfWeek.toSet())
        assertEquals(Time.valueOf("00:00:00") to Time.valueOf("23:59:00"), allWeek.startTime to allWeek.finishTime)

        val weekdays = f.pinCred(account, "222222")
        f.bind(weekdays, f.doorAccessPriv(door, sched = f.sched(f.schedElement(setOf(SchedDay.MON, SchedDay.FRI), "08:15:42", "17:30:59"))))
        val schedule = d2e.toCredentialWithUnboundPermissions(weekdays).permissions.single().permission.schedule.single()
        assertEquals(listOf(DayOfWeek.MO, DayOfWeek.FR), schedule.daysOfWeek)
        // Seconds are cut, not rounded: 08:15:42 becomes 08:15 and 17:30:59 becomes 17:30.
        assertEquals(Time.valueOf("08:15:00") to Time.valueOf("17:30:00"), schedule.startTime to schedule.finishTime)

        val inverted = f.pinCred(account, "333333")
        f.bind(inverted, f.doorAccessPriv(door, sched = f.sched(f.schedElement(setOf(SchedDay.SUN), "08:00:00", "09:00:00")), invertSched = true))
        // An inverted schedule yields no permission at all for that door.
        assertEquals(emptyList(), d2e.toCredentialWithUnboundPermissions(inverted).permissions)
    }

    @Test
    fun `access device - strike time rounds up to whole seconds, and the time zone can drop DST`() {
        val site = f.site(externalId = "s1")
        // Builds a fresh door on site s1 with the given strike time in milliseconds and returns
        // the converted unlock duration.
        fun unlockSecs(strikeTime: Int?): Int? =
            d2e.toAccessDevice(f.door(account, site).apply { doorConfig.strikeTime = strikeTime }).configuration.unlockDurationSecs
        // Milliseconds round up to seconds: 5000 gives 5, 5001 gives 6, 250 gives 1, and a null
        // strike time gives 5.
        assertEquals(listOf(5, 6, 1, 5), listOf(5000, 5001, 250, null).map { unlockSecs(it) })

        val door: Door = f.door(account, site).apply { timeZone = "America/New_York" }
        assertEquals("America/New_York", d2e.toAccessDevice(door).configuration.timeZoneId)
        door.ignoreDaylightSavings = true
        // With DST ignored, the named zone becomes its fixed standard offset, -05:00 for New York.
        assertEquals("-05:00", d2e.toAccessDevice(door).configuration.timeZoneId)
        // f.site() has no externalId, so a door on it can't be converted.
        assertFailsWith<UnconvertableDomainObjectException> { d2e.toAccessDevice(f.door(account, f.site())) }
    }
}
