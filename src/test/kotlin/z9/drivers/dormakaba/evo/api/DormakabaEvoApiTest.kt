/*
 * Exercises DormakabaEvoApi over HTTP against an EvoCloudServer started once for the class,
 * sharing one CIO HttpClient. A new client is built and authenticated before each test, so token
 * state never carries over. Tests that need no token, another tenant or an unreachable host build
 * their own client with newApi. The tests cover authentication, creating and changing sites,
 * devices, credentials, permissions and webhooks, and paged, filtered events. They also cover
 * errors: HttpStatusCodeException for non-2xx answers, null for a missing read,
 * DormakabaEvoApiInvocationException when the host can't be reached, and IllegalArgumentException
 * before any request is sent.
 */
package z9.drivers.dormakaba.evo.api

import evocloud.EvoCloudServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceConfiguration
import z9.drivers.dormakaba.evo.api.om.AccessDeviceSummary
import z9.drivers.dormakaba.evo.api.om.AccessDeviceVolume
import z9.drivers.dormakaba.evo.api.om.CloudEventAction
import z9.drivers.dormakaba.evo.api.om.CloudEventDescription
import z9.drivers.dormakaba.evo.api.om.Credential
import z9.drivers.dormakaba.evo.api.om.CredentialCode
import z9.drivers.dormakaba.evo.api.om.CredentialCodeInformation
import z9.drivers.dormakaba.evo.api.om.CredentialConfiguration
import z9.drivers.dormakaba.evo.api.om.CredentialMobile
import z9.drivers.dormakaba.evo.api.om.CredentialMobileIdentifierType
import z9.drivers.dormakaba.evo.api.om.CredentialMobileInformation
import z9.drivers.dormakaba.evo.api.om.CredentialOperationMode
import z9.drivers.dormakaba.evo.api.om.CredentialRFID
import z9.drivers.dormakaba.evo.api.om.CredentialRFIDInformation
import z9.drivers.dormakaba.evo.api.om.CredentialSummary
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.DayOfWeek
import z9.drivers.dormakaba.evo.api.om.DormakabaEvoJson
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.dormakaba.evo.api.om.EventOrigin
import z9.drivers.dormakaba.evo.api.om.OneTouchRelock
import z9.drivers.dormakaba.evo.api.om.Permission
import z9.drivers.dormakaba.evo.api.om.PermissionSchedule
import z9.drivers.dormakaba.evo.api.om.PermissionWithAccessDeviceId
import z9.drivers.dormakaba.evo.api.om.Site
import z9.drivers.dormakaba.evo.api.om.UpdateAccessDeviceRequest
import z9.drivers.dormakaba.evo.api.om.Webhook
import z9.webserver.HttpStatusCodeException
import java.net.ServerSocket
import java.sql.Time
import java.time.Instant
import java.util.Date
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** DormakabaEvoApi against the in-process lock-cloud stand-in (stubs/evocloud). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DormakabaEvoApiTest {
    /**
     * authenticate passes with these four values; another tenant or a wrong secret gets 401 below.
     */
    private val server = EvoCloudServer(API_KEY, TENANT, CLIENT_ID, CLIENT_SECRET)
    private val httpClient = HttpClient(CIO)
    /**
     * Set once the server has a port, in startServer.
     */
    private lateinit var baseUrl: String
    /**
     * Replaced before every test by connect.
     */
    private lateinit var api: DormakabaEvoApi

    companion object {
        const val API_KEY = "api-key"
        const val TENANT = "tenant-1"
        const val CLIENT_ID = "client-1"
        const val CLIENT_SECRET = "secret-1"
    }

    /**
     * The PER_CLASS lifecycle lets this non-static method run once before all tests.
     */
    @BeforeAll
    fun startServer() {
        baseUrl = "http://localhost:${server.start()}"
    }

    @AfterAll
    fun stopServer() {
        // The shared client is closed before the server stops.
        httpClient.close()
        server.stop()
    }

    @BeforeEach
    fun connect() {
        api = newApi(baseUrl)
        api.authenticate(API_KEY, TENANT, CLIENT_ID, CLIENT_SECRET)
    }

    /**
     * Both base URLs point at the same host; the rate limit interval is set to 1.
     */
    private fun newApi(url: String) = DormakabaEvoApi(httpClient, url, url).apply { rateLimitIntervalMs = 1 }

    /** An address on the loopback interface that nothing listens on. */
    private fun unreachableUrl(): String = "http://localhost:${ServerSocket(0).use { it.localPort }}"

    /**
     * Sites carry no id; the server assigns one on create.
     */
    private fun site(name: String) = Site(name = name, country = "US", state = "NY", zipcode = "10001")

    /**
     * A device with no id on the given site. Its configuration values are the baseline that the
     * update test compares against.
     */
    private fun device(siteId: String, name: String) = AccessDevice(
        null, siteId, null,
        AccessDeviceConfiguration(name, true, OneTouchRelock.OFF, AccessDeviceVolume.LOW, 5, "America/New_York", CredentialOperationMode.ONLINE),
    )

    /**
     * A permission with a fixed expiry and an optional effective instant. Its one schedule covers
     * the given day and Friday, 08:00 to 17:30, and privacyOverride is optional.
     */
    private fun permission(day: DayOfWeek, effective: String?, privacyOverride: Boolean?) = Permission(
        effective?.let { Date.from(Instant.parse(it)) },
        Date.from(Instant.parse("2030-01-01T00:00:00Z")),
        listOf(PermissionSchedule(listOf(day, DayOfWeek.FR), Time.valueOf("08:00:00"), Time.valueOf("17:30:00"))),
        privacyOverride,
    )

    /**
     * Follows the next cursor 25 events at a time until the server returns none, collecting every
     * event that matches the filter.
     */
    private fun events(filter: String): List<Event> {
        val events = mutableListOf<Event>()
        var next: String? = null
        do {
            val page = api.getPageEvent(25, next, filter)
            events += page.items
            next = page.next
        } while (next != null)
        return events
    }

    /**
     * An event's description is JSON text, parsed with the Gson built for event descriptions.
     */
    private fun describe(event: Event): CloudEventDescription =
        DormakabaEvoJson.buildGson_EventDescription().fromJson(event.description, CloudEventDescription::class.java)

    @Test
    fun `authenticate gets a token that the v0 calls need`() {
        val fresh = newApi(baseUrl)
        // Without authenticate, the v0 calls are refused with 401.
        assertEquals(401, assertFailsWith<HttpStatusCodeException> { fresh.getAllSite() }.statusCode)

        val before = System.currentTimeMillis()
        fresh.authenticate(API_KEY, TENANT, CLIENT_ID, CLIENT_SECRET)
        val expiresAt = assertNotNull(fresh.accessTokenExpiresAtMillis)
        // 90% of the server's lifetime, so the client refreshes early.
        val lifetime = EvoCloudServer.TOKEN_LIFETIME_SECONDS * 900L
        // Bounding by the clock before and after the call allows for the time the request itself
        // takes.
        assertTrue(expiresAt in before + lifetime..System.currentTimeMillis() + lifetime)
        fresh.getAllSite()

        // A token issued for tenant-2 is not accepted for this server's tenant.
        val otherTenant = newApi(baseUrl).apply { authenticate(API_KEY, "tenant-2", CLIENT_ID, CLIENT_SECRET) }
        assertEquals(401, assertFailsWith<HttpStatusCodeException> { otherTenant.getAllSite() }.statusCode)
    }

    @Test
    fun `sites are created, read, listed, updated and deleted`() {
        val id = api.createSite(site("Head office"))
        // createSite returns the new id; the stored site equals the one sent plus that id.
        assertEquals(site("Head office").copy(id = id), api.getSite(id))
        assertContains(api.getAllSite(), site("Head office").copy(id = id))

        // A null zipcode sent in an update is stored as null rather than keeping the old value.
        val updated = api.updateSite(id, Site(name = "Main office", country = "US", state = "NJ", zipcode = null))
        assertEquals(Site(id, "Main office", "US", "NJ", null), updated)
        assertEquals(updated, api.getSite(id))

        api.deleteSite(id)
        assertNull(api.getSite(id))
        assertFalse(api.getAllSite().any { it.id == id })
    }

    @Test
    fun `access devices are created, listed, read, updated, opened and deleted`() {
        val siteId = api.createSite(site("Warehouse"))
        val id = api.createAccessDevice(device(siteId, "Front door"))
        assertContains(api.getAllAccessDeviceSummary(), AccessDeviceSummary(id, "Front door"))
        assertEquals(device(siteId, "Front door").copy(deviceId = id), api.getAccessDevice(id))

        // autoRelockTime in the request shows up as unlockDurationSecs in the configuration read
        // back.
        api.updateAccessDevice(id, UpdateAccessDeviceRequest(name = "Back door", volume = AccessDeviceVolume.HIGH, autoRelockTime = 9))
        val configuration = assertNotNull(api.getAccessDevice(id)).configuration
        // Only the fields sent are changed.
        assertEquals(
            device(siteId, "x").configuration.copy(name = "Back door", volume = AccessDeviceVolume.HIGH, unlockDurationSecs = 9),
            configuration,
        )
        assertContains(api.getAllAccessDeviceSummary(), AccessDeviceSummary(id, "Back door"))

        // remoteOpen produces an accessDeviceCommandSent event carrying the device id.
        api.remoteOpen(id)
        val opened = events("name eq 'accessDeviceCommandSent'").map { describe(it) }
        assertTrue(opened.any { it.action == CloudEventAction.ACCESS_DEVICE_COMMAND_SENT && it.deviceId == id })

        api.deleteAccessDevice(id)
        assertNull(api.getAccessDevice(id))
        assertFalse(api.getAllAccessDeviceSummary().any { it.id == id })
    }

    @Test
    fun `each credential kind is created, read back as its own class, listed and deleted`() {
        val configuration = CredentialConfiguration("Badge", "front desk", "user-7")
        val credentials: List<Credential> = listOf(
            CredentialCode(CredentialCodeInformation("123456")),
            CredentialRFID(CredentialRFIDInformation("00a1b2c3")),
            CredentialMobile(CredentialMobileInformation("+15551234567", CredentialMobileIdentifierType.PHONE, 3)),
        ).onEach { it.configuration = configuration }
        // The ids come back in the same order as the credentials, so zip pairs each credential
        // with its own id.
        val ids = credentials.map { api.createCredential(it) }

        for ((credential, id) in credentials.zip(ids)) {
            val read = assertNotNull(api.getCredential(id))
            // Each credential is read back as the same subclass it was created as.
            assertEquals(credential::class, read::class)
            assertEquals(credential, read)
            assertEquals(id, read.id)
            assertEquals(configuration, read.configuration)
        }
        // Other tests' credentials may also be listed, so this checks containment rather than
        // equality.
        assertTrue(api.getAllCredentialSummary().containsAll(ids.map { CredentialSummary(it) }))

        ids.forEach { api.deleteCredential(it) }
        ids.forEach { assertNull(api.getCredential(it)) }
        assertFalse(api.getAllCredentialSummary().any { it.id in ids })
    }

    @Test
    fun `a credential with permissions is created, read and updated per device`() {
        val siteId = api.createSite(site("Lab"))
        val (d1, d2, d3) = listOf("Lab 1", "Lab 2", "Lab 3").map { api.createAccessDevice(device(siteId, it)) }
        val devices = setOf(d1, d2, d3)
        // p1 sets an effective date and a privacy override; p2 leaves both null, to check that
        // nulls round-trip.
        val p1 = PermissionWithAccessDeviceId(d1, permission(DayOfWeek.MO, "2024-01-01T00:00:00Z", true))
        val p2 = PermissionWithAccessDeviceId(d2, permission(DayOfWeek.TU, null, null))
        val credential = CredentialCode(CredentialCodeInformation("4711"))

        val id = api.createCredentialWithPermissions(CredentialWithPermissions(credential, listOf(p1, p2)))
        // Reading needs the set of device ids to look under.
        val read = assertNotNull(api.getCredentialWithPermissions(id, devices))
        assertEquals(credential, read.credential)
        assertEquals(setOf(p1, p2), read.permissions.toSet())
        // d1 was just created, so this credential is the only one with access there.
        assertEquals(listOf(CredentialSummary(id)), api.getAllCredentialSummaryWithAccess(d1))
        val all = api.getAllCredentialWithPermissions(devices).single { it.credential.id == id }
        assertEquals(setOf(p1, p2), all.permissions.toSet())

        // Removes d1, changes d2 and adds d3.
        val p2Changed = PermissionWithAccessDeviceId(d2, permission(DayOfWeek.WE, "2025-06-01T12:00:00Z", false))
        val p3 = PermissionWithAccessDeviceId(d3, permission(DayOfWeek.SA, null, true))
        // The earlier read is passed along as the current state the update starts from.
        val result = api.updateCredentialWithPermissions(id, CredentialWithPermissions(credential, listOf(p2Changed, p3)), read)
        assertEquals(setOf(p2Changed, p3), result.permissions.toSet())
        assertEquals(setOf(p2Changed, p3), assertNotNull(api.getCredentialWithPermissions(id, devices)).permissions.toSet())
        assertNull(api.getPermissionWithCredentialSummary(d1, id))
        assertEquals(CredentialSummary(id), api.getPermissionWithCredentialSummary(d3, id)?.credential)
        // With d1 dropped, no credential has access on it any more.
        assertEquals(emptyList(), api.getAllCredentialSummaryWithAccess(d1))

        // Deleting the credential drops its permissions.
        api.deleteCredentialWithPermissions(id)
        assertNull(api.getCredentialWithPermissions(id, devices))
        assertEquals(emptyList(), api.getAllCredentialSummaryWithAccess(d3))
    }

    @Test
    fun `events are paged and filtered by name`() {
        // Truncated to whole seconds, so an event stamped in the same second as the first create
        // still falls within range.
        val start = System.currentTimeMillis() / 1000 * 1000
        // 30 creates are more than one page of 25, so the paging has to be followed.
        val ids = (1..30).map { api.createSite(site("Branch $it")) }
        api.deleteSite(ids.first())
        val end = System.currentTimeMillis()

        val first = api.getPageEvent(25, null, "name eq 'siteCreated'")
        assertEquals(25, first.items.size)
        assertNotNull(first.next)

        val created = events("name eq 'siteCreated'")
        assertTrue(created.all { it.name == "siteCreated" && it.origin == EventOrigin.CLOUD_EVENT && it.timezone == "UTC" })
        val descriptions = created.map { describe(it) }
        assertTrue(descriptions.all { it.action == CloudEventAction.SITE_CREATED })
        // The server is shared across the class, so other tests' sites can also appear; this uses
        // containsAll and filters by these ids.
        assertTrue(descriptions.mapNotNull { it.siteId }.containsAll(ids))
        val ours = created.filter { describe(it).siteId in ids }
        assertTrue(ours.all { it.date.time in start..end })

        val deleted = events("name eq 'siteDeleted'").map { describe(it).siteId }
        // Of this test's sites, only the first was deleted.
        assertEquals(listOf(ids.first()), deleted.filter { it in ids })
    }

    @Test
    fun `webhooks are created, listed and deleted`() {
        // createWebhook returns the id that listing and deleting use.
        val id = api.createWebhook("https://example.invalid/callback", "callback-key")
        assertContains(api.listWebhooks(), Webhook(id, "https://example.invalid/callback"))

        api.deleteWebhook(id)
        assertFalse(api.listWebhooks().any { it.webhookId == id })
    }

    @Test
    fun `a non-2xx answer raises HttpStatusCodeException with the body, and 404 on a read gives null`() {
        // The ne filter gets 400, and the rejected filter text appears in the body.
        val badFilter = assertFailsWith<HttpStatusCodeException> { api.getPageEvent(25, null, "name ne 'siteCreated'") }
        assertEquals(400, badFilter.statusCode)
        assertContains(assertNotNull(badFilter.body), "name ne 'siteCreated'")

        // Unlike reads, updates and deletes of an unknown id throw 404 with the id in the body.
        val unknownUpdate = assertFailsWith<HttpStatusCodeException> { api.updateSite("no-such-site", site("x")) }
        assertEquals(404, unknownUpdate.statusCode)
        assertContains(assertNotNull(unknownUpdate.body), "no-such-site")

        val unknownDelete = assertFailsWith<HttpStatusCodeException> { api.deleteWebhook("no-such-webhook") }
        assertEquals(404, unknownDelete.statusCode)
        assertContains(assertNotNull(unknownDelete.body), "no-such-webhook")

        // A read of an unknown id returns null instead of throwing.
        assertNull(api.getCredential("no-such-credential"))
    }

    @Test
    fun `an unreachable host raises DormakabaEvoApiInvocationException`() {
        // Nothing listens on that port, so the connection fails before any HTTP status exists.
        val unreachable = newApi(unreachableUrl())
        assertFailsWith<DormakabaEvoApiInvocationException> {
            unreachable.authenticate(API_KEY, TENANT, CLIENT_ID, CLIENT_SECRET)
        }
        assertFailsWith<DormakabaEvoApiInvocationException> { unreachable.getSite("any") }
    }

    @Test
    fun `a failed authenticate leaves no token`() {
        // The token comes from connect.
        assertNotNull(api.accessTokenExpiresAtMillis)
        val failed = assertFailsWith<HttpStatusCodeException> { api.authenticate(API_KEY, TENANT, CLIENT_ID, "wrong") }
        assertEquals(401, failed.statusCode)
        // The failed attempt clears the earlier token, so later calls also get 401.
        assertNull(api.accessTokenExpiresAtMillis)
        assertEquals(401, assertFailsWith<HttpStatusCodeException> { api.getAllSite() }.statusCode)
    }

    @Test
    fun `an invalid pageSize or an id in a site body is refused before any request`() {
        // Any request to this host would fail with DormakabaEvoApiInvocationException instead.
        val offline = newApi(unreachableUrl())
        // A pageSize of 30 is refused, while 25 is accepted elsewhere in this class.
        assertFailsWith<IllegalArgumentException> { offline.getPageEvent(30, null, "") }
        // A caller-set id in a site body is refused on both create and update; the id comes from
        // the server or the path.
        assertFailsWith<IllegalArgumentException> { offline.createSite(site("x").copy(id = "set-by-caller")) }
        assertFailsWith<IllegalArgumentException> { offline.updateSite("site-1", site("x").copy(id = "site-1")) }
    }
}
