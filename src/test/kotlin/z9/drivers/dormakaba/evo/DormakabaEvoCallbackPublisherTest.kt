/*
 * Drives the callback publisher's handlers over real HTTP and checks the Evt rows, door state and
 * status codes that result. Each instance builds a fixture with one account, controller, site
 * "site-1" and door "dev-1", wires the publisher's fields by hand, and starts Javalin on routes
 * that call the private handlers. JUnit 5 makes a new instance per test by default, so each test
 * gets its own fixture and server, and stopJavalin frees the server afterwards. Events are built
 * as Event objects whose description is itself JSON, then posted as Gson text.
 */
package z9.drivers.dormakaba.evo

import io.javalin.Javalin
import io.javalin.http.Context
import java.math.BigDecimal
import java.math.BigInteger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Date
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import z9.config.DormakabaEvoCallbackPublisherConfig
import z9.db.DbFacade
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.dormakaba.evo.api.om.CloudEventAction
import z9.drivers.dormakaba.evo.api.om.CloudEventDescription
import z9.drivers.dormakaba.evo.api.om.CredentialIdentifierType
import z9.drivers.dormakaba.evo.api.om.DeviceEventAction
import z9.drivers.dormakaba.evo.api.om.DeviceEventDescription
import z9.drivers.dormakaba.evo.api.om.DormakabaEvoJson
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.dormakaba.evo.api.om.EventOrigin
import z9.om.dev.DevMod
import z9.om.dev.DevType
import z9.om.dev.state.BatteryState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode

/**
 * run() is refused by the host stand-in's licence check, so each test sets the fields run() sets and
 * posts to its own Javalin routes that call the publisher's handlers.
 */
class DormakabaEvoCallbackPublisherTest {
    /**
     * Serializes both the outer Event and the description JSON nested inside it.
     */
    private val gson = DormakabaEvoJson.buildGson()
    private val fx = PlatformFixture()
    private val account = fx.account()
    private val controller = fx.controller(account)
    private val site = fx.site(externalId = "site-1")
    private val door = fx.door(account, site, name = "Front", externalId = "dev-1")
    private val healthCheckHandler = HealthCheckHandler()

    /**
     * The config carries callbackApiKey "callback-key", which post() sends by default;
     * healthCheckHandler is private, so it is set by reflection so that the health-check test can
     * change its status.
     */
    private val publisher = DormakabaEvoCallbackPublisher().also {
        fx.daemonGlobals.daemonConfig.dormakabaEvoCallbackPublisherConfig = DormakabaEvoCallbackPublisherConfig(callbackApiKey = "callback-key")
        it.daemonGlobals = fx.daemonGlobals
        it.dbFacade = DbFacade(LogManager.getLogger(), fx.daemonGlobals)
        DormakabaEvoCallbackPublisher::class.java.getDeclaredField("healthCheckHandler")
                .apply { isAccessible = true }.set(it, healthCheckHandler)
    }
    /**
     * Private handlers, looked up by reflection and made accessible; handlePostCallback takes the
     * Context and the {id} path segment as a String.
     */
    private val handlePostCallback = DormakabaEvoCallbackPublisher::class.java
            .getDeclaredMethod("handlePostCallback", Context::class.java, String::class.java).apply { isAccessible = true }
    private val handleGetHealthCheck = DormakabaEvoCallbackPublisher::class.java
            .getDeclaredMethod("handleGetHealthCheck", Context::class.java).apply { isAccessible = true }

    /**
     * Port 0 lets the OS pick a free port, read back with javalin.port(); the banner is turned
     * off.
     */
    private val javalin: Javalin = Javalin.create { cfg ->
        cfg.startup.showJavalinBanner = false
        // The {id} segment is passed through unchanged, so tests can send a unid, a uuid or
        // garbage.
        cfg.routes.post("/dormakabaevo/callback/{id}") { ctx -> handlePostCallback.invoke(publisher, ctx, ctx.pathParam("id")) }
        cfg.routes.get("/dormakabaevo/health-check") { ctx -> handleGetHealthCheck.invoke(publisher, ctx) }
    }.start(0)
    private val http = HttpClient.newHttpClient()

    @AfterEach
    fun stopJavalin() {
        // Each instance starts a server, so each one must be stopped.
        javalin.stop()
    }

    /**
     * The body is discarded; only the status code is checked.
     */
    private fun send(request: HttpRequest.Builder): Int =
            http.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode()

    /**
     * id defaults to the controller unid as text; the X-Api-Key header is added only when apiKey
     * is non-null, so null tests a missing header.
     */
    private fun post(body: String, id: String = controller.unid.toString(), apiKey: String? = "callback-key"): Int =
            send(HttpRequest.newBuilder(URI("http://localhost:${javalin.port()}/dormakabaevo/callback/$id"))
                    .apply { apiKey?.let { header("X-Api-Key", it) } }
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)))

    /**
     * Always sends the default key "callback-key".
     */
    private fun post(event: Event, id: String = controller.unid.toString()): Int = post(gson.toJson(event), id)

    // Whole seconds: the event date goes over the wire to the second.
    private val date = Date((System.currentTimeMillis() / 1000 - 3600) * 1000)

    /**
     * Builds a device event whose description carries the same action, deviceId "dev-1" matching
     * the fixture door, and timestamp date.time / 1000 in seconds; batteryLevel defaults to "5.8"
     * and the zone is America/New_York.
     */
    private fun deviceEvent(id: String, action: DeviceEventAction, deviceId: String = "dev-1", credentialId: String? = null,
                            identifierType: CredentialIdentifierType? = null, batteryLevel: String = "5.8",
                            batteryStateEx: String? = null) =
            Event(id, action.name, gson.toJson(DeviceEventDescription(
                    action = action, deviceId = deviceId, timestamp = (date.time / 1000).toInt(), batteryLevel = batteryLevel,
                    batteryStateEx = batteryStateEx, identifierType = identifierType, credentialId = credentialId,
            )), EventOrigin.DEVICE_EVENT, date, "America/New_York")

    /**
     * Cloud events carry only an action and an optional deviceId in their description, dated in
     * UTC.
     */
    private fun cloudEvent(id: String, action: CloudEventAction, name: String, deviceId: String? = "dev-1") =
            Event(id, name, gson.toJson(CloudEventDescription(action = action, deviceId = deviceId)), EventOrigin.CLOUD_EVENT, date, "UTC")

    /**
     * single() fails unless exactly one saved Evt has that externalId, so it also catches
     * duplicates.
     */
    private fun evt(externalId: String): Evt = fx.evts().single { it.externalId == externalId }

    @Test
    fun `an access grant with a synced credential becomes DOOR_ACCESS_GRANTED on the door with its cred`() {
        // The remote tag cred-77 links the credential id in the event back to this PIN cred, and
        // the CODE type becomes the USED_PIN modifier.
        val cred = fx.pinCred(account, "1234")
        fx.remoteTag(controller, cred, "cred-77")
        val event = deviceEvent("e1", DeviceEventAction.PRESENTS_CREDENTIAL_ACCEPTED, credentialId = "cred-77",
                identifierType = CredentialIdentifierType.CODE)

        assertEquals(200, post(event))

        val evt = fx.evts().single()
        assertEquals(EvtCode.DOOR_ACCESS_GRANTED, evt.evtCode)
        assertSame(cred, evt.cred)
        assertEquals(setOf(EvtModifier.USED_PIN), evt.evtModifiers)
        assertEquals(door.unid, evt.evtDevRef?.unid)
        assertEquals("dev-1", evt.evtDevRef?.externalId)
        assertEquals(controller.unid, evt.evtControllerRef?.unid)
        assertEquals(account.unid, evt.evtAccountRef?.unid)
        assertEquals("e1", evt.externalId)
        // Exact equality holds because date has whole seconds.
        assertEquals(date.time, evt.hwDateTime?.millis)
        assertEquals("America/New_York", evt.hwTimeZone)
    }

    @Test
    fun `access events - card grant, construction mode, unknown credential, denial`() {
        // An RFID cred with card number 255, linked by remote tag cred-card.
        val card = fx.rfidCred(account, BigInteger("255"))
        fx.remoteTag(controller, card, "cred-card")

        post(deviceEvent("card", DeviceEventAction.PRESENTS_CREDENTIAL_ACCEPTED, credentialId = "cred-card",
                identifierType = CredentialIdentifierType.CARD))
        // No credentialId: still granted, as EXTERNAL with sub-text "Construction Mode" and no
        // cred.
        post(deviceEvent("construction", DeviceEventAction.PRESENTS_CREDENTIAL_ACCEPTED, identifierType = CredentialIdentifierType.CODE))
        // A credentialId with no remote tag: granted with no subcode and no cred.
        post(deviceEvent("unknown", DeviceEventAction.PRESENTS_CREDENTIAL_ACCEPTED, credentialId = "cred-nobody",
                identifierType = CredentialIdentifierType.CODE))
        post(deviceEvent("denied", DeviceEventAction.PRESENTS_CREDENTIAL_FAILED, identifierType = CredentialIdentifierType.CARD))

        with(evt("card")) {
            assertEquals(EvtCode.DOOR_ACCESS_GRANTED, evtCode)
            assertSame(card, cred)
            assertEquals(setOf(EvtModifier.USED_CARD), evtModifiers)
        }
        with(evt("construction")) {
            assertEquals(EvtCode.DOOR_ACCESS_GRANTED, evtCode)
            assertEquals(EvtSubCode.EXTERNAL, evtSubCode)
            assertEquals("Construction Mode", externalSubCodeText)
            assertTrue(evtModifiers.isEmpty())
            assertNull(cred)
            assertEquals(door.unid, evtDevRef?.unid)
        }
        with(evt("unknown")) {
            assertEquals(EvtCode.DOOR_ACCESS_GRANTED, evtCode)
            assertNull(evtSubCode)
            assertNull(cred)
        }
        with(evt("denied")) {
            assertEquals(EvtCode.DOOR_ACCESS_DENIED, evtCode)
            assertEquals(setOf(EvtModifier.USED_CARD), evtModifiers)
            assertEquals(door.unid, evtDevRef?.unid)
        }
    }

    @Test
    fun `battery events - low level updates the door, a restart with a good battery adds BATTERY_OK`() {
        // Level "4.2" with state Critical gives BATTERY_LOW and sets the door's battery state,
        // cooked level 4.2 and raw text "4.2 V".
        post(deviceEvent("low", DeviceEventAction.BATTERY_THRESHOLD, batteryLevel = "4.2", batteryStateEx = "Critical"))

        with(evt("low")) {
            assertEquals(EvtCode.BATTERY_LOW, evtCode)
            assertEquals(BigDecimal("4.2"), cookedValue)
            assertEquals(DevAspect.BATTERY_LEVEL, devAspect)
            assertEquals(door.unid, evtDevRef?.unid)
        }
        assertEquals(BatteryState.BATTERY_LOW, door.batteryState)
        assertEquals(4.2, door.cookedValues[DevAspect.BATTERY_LEVEL])
        assertEquals("4.2 V", door.dataValues[DevAspect.EXTERNAL_0])

        // A restart with a Critical battery adds only LOCK_STARTUP; the prefix filter shows no
        // second event was saved.
        post(deviceEvent("restart-critical", DeviceEventAction.DEVICE_RESTARTED, batteryStateEx = "Critical"))
        assertEquals(listOf(EvtCode.LOCK_STARTUP), fx.evts().filter { it.externalId!!.startsWith("restart-critical") }.map { it.evtCode })

        // A restart with level "6.1" and state Good also saves BATTERY_OK under externalId
        // "restart_battery_ok", dated and referenced like the restart itself.
        post(deviceEvent("restart", DeviceEventAction.DEVICE_RESTARTED, batteryLevel = "6.1", batteryStateEx = "Good"))
        assertEquals(EvtCode.LOCK_STARTUP, evt("restart").evtCode)
        with(evt("restart_battery_ok")) {
            assertEquals(EvtCode.BATTERY_OK, evtCode)
            assertEquals(door.unid, evtDevRef?.unid)
            assertEquals(controller.unid, evtControllerRef?.unid)
            assertEquals(account.unid, evtAccountRef?.unid)
            assertEquals(date.time, hwDateTime?.millis)
        }
        assertEquals(BatteryState.BATTERY_OK, door.batteryState)
        assertEquals(6.1, door.cookedValues[DevAspect.BATTERY_LEVEL])
    }

    @Test
    fun `cloud events - DOOR_ONLINE on the door, other actions EXTERNAL with the name, unknown devices on the controller`() {
        // DEVICE_CONNECTED maps to DOOR_ONLINE; CREDENTIAL_CREATED becomes EXTERNAL with the event
        // name as text; a disconnect from an unknown device lands on the controller as
        // DOOR_OFFLINE.
        post(cloudEvent("online", CloudEventAction.DEVICE_CONNECTED, "Device connected"))
        post(cloudEvent("created", CloudEventAction.CREDENTIAL_CREATED, "Credential created"))
        post(cloudEvent("elsewhere", CloudEventAction.DEVICE_DISCONNECTED, "Device disconnected", deviceId = "dev-unknown"))

        with(evt("online")) {
            assertEquals(EvtCode.DOOR_ONLINE, evtCode)
            assertEquals(door.unid, evtDevRef?.unid)
            assertNull(externalEvtCodeText)
        }
        with(evt("created")) {
            assertEquals(EvtCode.EXTERNAL, evtCode)
            assertEquals("Credential created", externalEvtCodeText)
            assertEquals(door.unid, evtDevRef?.unid)
        }
        with(evt("elsewhere")) {
            assertEquals(EvtCode.DOOR_OFFLINE, evtCode)
            assertEquals(controller.unid, evtDevRef?.unid)
            assertEquals(DevType.IO_CONTROLLER, evtDevRef?.devType)
        }
    }

    @Test
    fun `the controller is found by unid and by uuid, and an event posted twice is saved once`() {
        // REMOTE_OPEN becomes MOMENTARY_UNLOCK; the same externalId posted again, this time by
        // uuid, is answered 200 but saved only once.
        val event = deviceEvent("twice", DeviceEventAction.REMOTE_OPEN)
        assertEquals(200, post(event))
        assertEquals(200, post(event, id = controller.uuid!!))
        assertEquals(listOf(EvtCode.MOMENTARY_UNLOCK), fx.evts().map { it.evtCode })

        assertEquals(200, post(deviceEvent("by-uuid", DeviceEventAction.PROJECTS_DEADBOLT), id = controller.uuid!!))
        assertEquals(controller.unid, evt("by-uuid").evtControllerRef?.unid)
    }

    @Test
    fun `a wrong controller or a bad body answer 500, a door or cred of another account or an unknown device 200, and save nothing`() {
        // Another account whose door and PIN cred exist; the cred even has a remote tag under this
        // controller.
        val other = fx.account("Other")
        val otherDoor = fx.door(other, site, externalId = "dev-other")
        val otherCred = fx.pinCred(other, "5555")
        fx.remoteTag(controller, otherCred, "cred-other")
        // Makes a second controller in the same account with one property broken, and returns its
        // unid as the path id.
        fun wrong(change: Controller.() -> Unit) = fx.controller(account).apply(change).unid.toString()

        val event = deviceEvent("e", DeviceEventAction.PROJECTS_DEADBOLT)
        // In order: unknown unid, unknown uuid, a door's unid, devType DOOR, no platform, a door
        // devMod, disabled; then a device and a cloud event on the other account's door, the other
        // account's cred and an unknown device; then two bodies that are not JSON.
        val statuses = listOf(
                post(event, id = "987654"),
                post(event, id = "no-such-uuid"),
                post(event, id = otherDoor.unid.toString()),
                post(event, id = wrong { devType = DevType.DOOR }),
                post(event, id = wrong { devPlatform = null }),
                post(event, id = wrong { devMod = DevMod.DOOR_DORMAKABA_EVO }),
                post(event, id = wrong { enabled = false }),
                post(deviceEvent("d", DeviceEventAction.PROJECTS_DEADBOLT, deviceId = otherDoor.externalId!!)),
                post(cloudEvent("cd", CloudEventAction.DEVICE_CONNECTED, "Device connected", deviceId = otherDoor.externalId)),
                post(deviceEvent("c", DeviceEventAction.PRESENTS_CREDENTIAL_ACCEPTED, credentialId = "cred-other")),
                post(deviceEvent("u", DeviceEventAction.PROJECTS_DEADBOLT, deviceId = "dev-unknown")),
                post("{not json"),
                post(""),
        )

        // Seven bad controller ids answer 500, four events that match nothing of this account
        // answer 200, and two unreadable bodies answer 500.
        assertEquals(List(7) { 500 } + List(4) { 200 } + List(2) { 500 }, statuses)
        assertEquals(emptyList(), fx.evts())
        assertEquals(null, door.batteryState)
        assertTrue(door.cookedValues.isEmpty())
        // The same event to the right controller is saved.
        post(event)
        assertEquals(listOf("e"), fx.evts().map { it.externalId })
    }

    @Test
    fun `a callback without the configured callback API key is refused with 401 and saves nothing`() {
        val event = gson.toJson(deviceEvent("e", DeviceEventAction.PROJECTS_DEADBOLT))
        // A missing header and a wrong key both answer 401.
        assertEquals(401, post(event, apiKey = null))
        assertEquals(401, post(event, apiKey = "wrong-key"))
        // With callbackApiKey unset, even a request with no key is refused.
        fx.daemonGlobals.daemonConfig.dormakabaEvoCallbackPublisherConfig = DormakabaEvoCallbackPublisherConfig()
        assertEquals(401, post(event, apiKey = null))
        assertEquals(emptyList(), fx.evts())
    }

    @Test
    fun `the health check answers the handler's status, and run() is refused by the licence check`() {
        fun healthCheck() = send(HttpRequest.newBuilder(URI("http://localhost:${javalin.port()}/dormakabaevo/health-check")).GET())
        // The handler answers 200 by default and then whatever status is set on it, here 503.
        assertEquals(200, healthCheck())
        healthCheckHandler.status = 503
        assertEquals(503, healthCheck())

        // run() throws SecurityException before any server or thread is started.
        assertFailsWith<SecurityException> { DormakabaEvoCallbackPublisher().run(fx.daemonGlobals, ThreadGroup("test")) }
    }
}
