/*
 * Receives dormakaba EVO webhook callbacks over HTTP or HTTPS and stores each one as an Evt
 * attributed to a controller; it also serves a health-check endpoint. run checks the licence and
 * platform, builds a Javalin server that routes POSTs on dormakabaevo/callback/{id} to
 * handlePostCallback and GETs on dormakabaevo/health-check to the shared HealthCheckHandler, then
 * creates the executor. handlePostCallback checks the API key, finds the controller by unid or
 * uuid, converts the JSON Event, skips duplicates and commits within one session. run must
 * complete before healthCheck, because executor and healthCheckHandler are set there.
 */
@file:JvmName("DormakabaEvoCallbackPublisherKt")

package z9.drivers.dormakaba.evo

import com.google.gson.Gson
import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder
import io.javalin.http.Context
import java.security.MessageDigest
import org.apache.logging.log4j.Logger
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import z9.config.DormakabaEvoCallbackPublisherConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.dormakaba.evo.api.om.DormakabaEvoJson
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.sync.SyncStateTracker
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.platform.DevPlatformMgr
import z9.tools.Z9HealthCheck
import z9.util.KeystoreUtil
import z9.util.Logging
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException
import z9.xml.ControllerRef
import z9.xml.DevRef

/**
 * File-level logger; it is handed to DriverBase and DbFacade and also used by the route handlers
 * inside the Javalin config lambdas.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEvoCallbackPublisher::class.java, "z9.drivers.dormakaba.evo", "DormakabaEvoCallbackPublisher")

/**
 * When true, a callback is accepted only with the callbackApiKey of DormakabaEvoCallbackPublisherConfig;
 * when false, callbacks are accepted without an API key.
 */
const val REQUIRE_CALLBACK_API_KEY = true

/**
 * Driver object that owns the embedded web server and executor. Callers must call run first, then
 * use stop, join, getThreads and healthCheck.
 */
@Suppress("unused")
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class DormakabaEvoCallbackPublisher : DriverBase(logger) {

    companion object {
        /**
         * Platform used by run for the licence and platform-registry checks before anything is
         * started.
         */
        val PLATFORM: DevPlatform = DevPlatform.DORMAKABA_EVO

        const val NAME: String = "dormakaba EVO Callback Publisher"
    }

    /**
     * Set by stop(); volatile so that the write is seen by threads other than the one calling
     * stop.
     */
    @Volatile
    private var stopping = false

    /**
     * Null until run creates the server; stop() tolerates null, so stop is harmless before run.
     */
    private var javalin: Javalin? = null

    /**
     * Created last in run. healthCheck dereferences it with !!, so calling healthCheck before run
     * throws.
     */
    private var executor: RoundRobinScheduledExecutorService? = null

    /**
     * Built by DormakabaEvoJson so that callback bodies are parsed with that class's Gson
     * configuration rather than a default Gson.
     */
    private val gson: Gson = DormakabaEvoJson.buildGson()

    /**
     * Assigned in run. Using it earlier (for example from healthCheck) throws an
     * uninitialized-property exception.
     */
    private lateinit var healthCheckHandler: HealthCheckHandler

    fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        // The checks come before any field is assigned and before the port is opened.
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)
        this.daemonGlobals = daemonGlobals
        dbFacade = DbFacade(logger, daemonGlobals)
        this.healthCheckHandler = daemonGlobals.healthCheckHandler

        // A missing config section falls back to a default config object, so the server can still
        // start with defaults.
        val driverConfig = daemonGlobals.daemonConfig.dormakabaEvoCallbackPublisherConfig ?: DormakabaEvoCallbackPublisherConfig()
        val webServerConfig = driverConfig.webServerConfig
        // A port of 0 means unset. For example, 0 gives 7220 and 8443 gives 8443. healthCheck
        // repeats this rule and must stay in step with it.
        val listenPort = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7220

        val scheme: String

        if (webServerConfig.useHttps) {
            // HTTPS needs both a keystore config and a keystore path; without either, run throws
            // before the server is created.
            val keystoreConfig = webServerConfig.keystoreConfig ?: throw Exception("useHttps=true, but no keystoreConfig")
            val keystore = keystoreConfig.keystore ?: throw Exception("useHttps=true, but no keystore")
            // Runs before the path is handed to Jetty, so a missing keystore file is generated
            // rather than failing at startup.
            KeystoreUtil.generateKeystoreIfMissing(keystoreConfig)

            val sslContextFactory = SslContextFactory.Server()
            sslContextFactory.keyStorePath = keystore
            sslContextFactory.setKeyStorePassword(keystoreConfig.keystorePassword)

            val httpConfig = HttpConfiguration()
            httpConfig.secureScheme = "https"
            httpConfig.securePort = listenPort
            val customizer = SecureRequestCustomizer()
            // With the SNI host check off, Jetty does not reject requests whose host name does not
            // match the certificate.
            customizer.setSniHostCheck(false)
            httpConfig.addCustomizer(customizer)

            javalin = Javalin.create { javalinConfig ->
                javalinConfig.startup.showJavalinBanner = false
                javalinConfig.jetty.port = listenPort
                // The TLS connector is bound to the same port as the Jetty port and the later
                // start(listenPort). Requests on that port go through TLS and then plain HTTP/1.1
                // handling with httpConfig.
                javalinConfig.jetty.addConnector { server, _ ->
                    val sslConnector = ServerConnector(
                        server,
                        SslConnectionFactory(sslContextFactory, "http/1.1"),
                        HttpConnectionFactory(httpConfig)
                    )
                    sslConnector.port = listenPort
                    sslConnector
                }
                javalinConfig.routes.apiBuilder {
                    ApiBuilder.path("dormakabaevo") {
                        ApiBuilder.path("callback/{id}") {
                            ApiBuilder.post { ctx ->
                                val id = ctx.pathParam("id")
                                // An empty id is answered with 400 before any database session is
                                // opened.
                                if (id.isEmpty()) {
                                    ctx.status(400).result("Blank id")
                                } else {
                                    handlePostCallback(ctx, id)
                                }
                            }
                        }
                        ApiBuilder.path("health-check") {
                            ApiBuilder.get { ctx -> handleGetHealthCheck(ctx) }
                        }
                    }
                }
                // Maps HttpStatusCodeException to the status and message it carries. The message
                // defaults to empty when it is null.
                javalinConfig.routes.exception(HttpStatusCodeException::class.java) { e, ctx ->
                    ctx.status(e.statusCode).result(e.message ?: "")
                }
                // Any other exception, including those rethrown by handlePostCallback after
                // logging, becomes a 500 with a fixed body. Exception details go only to the log.
                javalinConfig.routes.exception(Exception::class.java) { e, ctx ->
                    logger.warn("Unhandled exception: $e")
                    ctx.status(500).result("Internal server error")
                }
                // Unknown routes are logged at info level with method, path and query parameters,
                // then answered with 404.
                javalinConfig.routes.error(404) { ctx ->
                    logger.info("Unhandled request: " + ctx.method() + " " + ctx.path() + " - " + ctx.queryParamMap())
                    ctx.status(404).result("Not found")
                }
            }

            scheme = "https"
        } else {
            // Plain HTTP branch with the same routes and handlers but no custom connector. The
            // port comes only from start(listenPort).
            javalin = Javalin.create { javalinConfig ->
                javalinConfig.startup.showJavalinBanner = false
                javalinConfig.routes.apiBuilder {
                    ApiBuilder.path("dormakabaevo") {
                        ApiBuilder.path("callback/{id}") {
                            ApiBuilder.post { ctx ->
                                val id = ctx.pathParam("id")
                                if (id.isEmpty()) {
                                    ctx.status(400).result("Blank id")
                                } else {
                                    handlePostCallback(ctx, id)
                                }
                            }
                        }
                        ApiBuilder.path("health-check") {
                            ApiBuilder.get { ctx -> handleGetHealthCheck(ctx) }
                        }
                    }
                }
                javalinConfig.routes.exception(HttpStatusCodeException::class.java) { e, ctx ->
                    ctx.status(e.statusCode).result(e.message ?: "")
                }
                javalinConfig.routes.exception(Exception::class.java) { e, ctx ->
                    logger.warn("Unhandled exception: $e")
                    ctx.status(500).result("Internal server error")
                }
                javalinConfig.routes.error(404) { ctx ->
                    logger.info("Unhandled request: " + ctx.method() + " " + ctx.path() + " - " + ctx.queryParamMap())
                    ctx.status(404).result("Not found")
                }
            }

            scheme = "http"
        }

        logger.info("Starting Javalin web server, using $scheme, listening on port $listenPort")
        // While the constant is true this warning is never logged.
        if (!REQUIRE_CALLBACK_API_KEY) logger.warn(
            "REQUIRE_CALLBACK_API_KEY=false: inbound webhook POSTs are NOT authenticated. " +
                "This is intentional during cloud-deployment discovery (see README 'Webhook discovery TODOs'). " +
                "Flip the const to true once the inbound header name is confirmed."
        )
        // Binds the port. Callbacks can be served from this point, before the executor below
        // exists; handlePostCallback does not use the executor.
        javalin!!.start(listenPort)

        // A missing thread count defaults to 1. The count is logged only when it is above 1 and
        // debug logging is on.
        val numExecutorThreads = driverConfig.numExecutorThreads ?: 1
        if (numExecutorThreads > 1) {
            if (logger.isDebugEnabled) {
                logger.debug("numExecutorThreads: $numExecutorThreads")
            }
        }
        // These threads are what join, getThreads and the executor health check act on. Requests
        // are handled on the web server's own threads.
        executor = RoundRobinScheduledExecutorService(threadGroup, "<dormakaba EVO Callback Publisher>", numExecutorThreads)
    }

    override fun stop() {
        stopping = true
        // Stops the web server first so that no new callbacks arrive, then interrupts the executor
        // threads.
        javalin?.stop()
        executor?.shutdownNow()
    }

    override fun join(millis: Int) {
        // Waits only on executor threads. The web server's threads are not joined here.
        executor?.join(millis)
    }

    override fun getThreads(): List<Thread>? {
        return executor?.allThreads
    }

    private fun handleGetHealthCheck(ctx: Context) {
        // The response status is whatever the shared handler returns. No body is set.
        ctx.status(healthCheckHandler.handleGetHealthCheck(logger))
    }

    /**
     * Extract the callback API key from an inbound webhook request.
     *
     * Checks X-Api-Key, then X-Callback-Api-Key, then Authorization
     * (Bearer token or raw value). If none is present, every inbound
     * header is logged.
     */
    private fun extractCallbackApiKey(ctx: Context): String? {
        // Headers are tried in a fixed order, and the first non-blank one wins. The value is
        // trimmed, so " k1 " gives "k1".
        ctx.header("X-Api-Key")?.takeIf { it.isNotBlank() }?.let {
            logger.info("extractCallbackApiKey: found callbackApiKey in header X-Api-Key")
            return it.trim()
        }
        ctx.header("X-Callback-Api-Key")?.takeIf { it.isNotBlank() }?.let {
            logger.info("extractCallbackApiKey: found callbackApiKey in header X-Callback-Api-Key")
            return it.trim()
        }
        // A raw Authorization value is returned whole, including any scheme other than Bearer. For
        // example, "Basic abc" gives "Basic abc".
        ctx.header("Authorization")?.takeIf { it.isNotBlank() }?.let { auth ->
            if (auth.startsWith("Bearer ", ignoreCase = true)) {
                // Index 7 skips the "Bearer " prefix. "Bearer  tok " gives "tok". "Bearer x" with
                // nothing after the prefix is impossible to reach, but a bare "Bearer " gives null
                // without logging and without trying other headers.
                val token = auth.substring(7).trim().takeIf { it.isNotEmpty() }
                if (token != null) {
                    logger.info("extractCallbackApiKey: found callbackApiKey in header Authorization (Bearer scheme)")
                }
                return token
            } else {
                logger.info("extractCallbackApiKey: found callbackApiKey in header Authorization (raw value)")
                return auth.trim()
            }
        }
        logger.warn("extractCallbackApiKey: no callbackApiKey found in any of: X-Api-Key, X-Callback-Api-Key, Authorization")
        // Header values are written to the log in full when no key is found.
        for ((name, value) in ctx.headerMap()) {
            logger.info("extractCallbackApiKey: inbound header: $name=$value")
        }
        return null
    }

    private fun handlePostCallback(ctx: Context, id: String) {
        // The body is read once here and reused for logging and parsing. The method, path, every
        // header, query parameter and the full body are logged at info level before
        // authentication.
        val body = ctx.body()
        logger.info(
            "handlePostCallback: id=$id method=${ctx.method()} path=${ctx.path()}" +
                " contentType=${ctx.contentType()} contentLength=${ctx.contentLength()}"
        )
        logger.info(
            "handlePostCallback: id=$id remoteIp=${ctx.ip()}" +
                " xForwardedFor=${ctx.header("X-Forwarded-For")}"
        )
        for ((name, value) in ctx.headerMap()) {
            logger.info("handlePostCallback: id=$id header: $name=$value")
        }
        for ((name, values) in ctx.queryParamMap()) {
            logger.info("handlePostCallback: id=$id query: $name=$values")
        }
        logger.info("handlePostCallback: id=$id body=$body")
        // The expected key is read from the current config on each request rather than cached from
        // run.
        val expectedApiKey = daemonGlobals.daemonConfig.dormakabaEvoCallbackPublisherConfig?.callbackApiKey
        // MessageDigest.isEqual compares the UTF-8 bytes and returns false when the presented key
        // is null. So a missing header, a wrong key, or a config without callbackApiKey all give
        // 401.
        if (REQUIRE_CALLBACK_API_KEY &&
            (expectedApiKey == null || !MessageDigest.isEqual(expectedApiKey.toByteArray(), extractCallbackApiKey(ctx)?.toByteArray()))
        ) {
            logger.warn("handlePostCallback: id=$id: missing or wrong callbackApiKey")
            ctx.status(401).result("Unauthorized")
            return
        }

        // One session serves the lookup, conversion, duplicate checks and saves, and the finally
        // block always closes it.
        val session = dbFacade.openSession()
        try {
            // A numeric id is treated as a controller unid: "42" looks up unid 42. Any other id is
            // looked up as an IO_CONTROLLER uuid.
            val unid = id.toIntOrNull()
            val controller: Controller
            if (unid != null) {
                controller = session.get(Controller::class.java, unid) ?: throw Exception("Controller not found with unid: $unid")
            } else {
                val dev = DbFacade.findDevByUuid(session, id, DevType.IO_CONTROLLER) ?: throw Exception("Controller not found with uuid: $id")
                controller = dev as? Controller ?: throw Exception("${DevRef(dev)} is not a Controller")
            }

            // The checks below throw plain exceptions. Those are logged in the catch and end as a
            // 500 through the generic handler.
            if (controller.devType != DevType.IO_CONTROLLER) {
                throw Exception("${DevRef(controller)} is not an IO_CONTROLLER")
            }
            if (controller.devPlatform != DevPlatform.DORMAKABA_EVO) {
                throw Exception("${DevRef(controller)} does not have a dormakaba EVO devPlatform")
            }
            // The devMod is accepted if it is the EVO API mod itself or has it as its parent.
            if (controller.devMod != DevMod.IO_CONTROLLER_DORMAKABA_EVO_API &&
                controller.devMod?.parentDevMod != DevMod.IO_CONTROLLER_DORMAKABA_EVO_API
            ) {
                throw Exception("${DevRef(controller)} does not have a dormakaba EVO devMod")
            }
            if (!controller.enabled) {
                throw Exception("${DevRef(controller)} is not enabled")
            }

            val logPrefix = DriverBase.logPrefix(controller)

            // Gson returns null for an empty body. The event!! below then throws, which is logged
            // with the body and answered with 500.
            val event: Event? = gson.fromJson(body, Event::class.java)

            // Evts built from the callback are attributed to the controller
            val accountRef: EvtAccountRef? = controller.account?.let { EvtAccountRef(it) }
            // Identifies the controller as the device on built Evts, and is passed to the battery
            // handling below.
            val controllerEvtDevRef = EvtDevRef()
            controllerEvtDevRef.unid = controller.unid
            controllerEvtDevRef.name = controller.name
            controllerEvtDevRef.devType = controller.devType
            controllerEvtDevRef.devPlatform = controller.devPlatform

            val domain2DormakabaEvo = Domain2DormakabaEvo(0, logPrefix)
            // A new cache and sync tracker are created for each callback, so no conversion state
            // carries over between requests.
            val dormakabaEvoApiCache = DormakabaEvoApiCache()
            val domainObjectRef = ControllerRef(controller)
            val syncStateTracker = SyncStateTracker(domainObjectRef, controller.account?.unid, DevPlatform.DORMAKABA_EVO)

            // A skipped event is logged at info and an unconvertable one at warn. Both yield null,
            // which means nothing is saved but the response is still 200.
            val builder: EvtBuilder? = try {
                domain2DormakabaEvo.toEvtBuilder(event!!, session, dormakabaEvoApiCache, syncStateTracker, controllerEvtDevRef, accountRef)
            } catch (e: SkipDomainObjectException) {
                logger.info("${logPrefix}handlePostCallback: offending Event: $event")
                logger.info("${logPrefix}handlePostCallback: toEvtBuilder: $e")
                null
            } catch (e: UnconvertableDomainObjectException) {
                logger.warn("${logPrefix}handlePostCallback: offending Event: $event")
                logger.warn("${logPrefix}handlePostCallback: toEvtBuilder: $e")
                null
            }

            if (builder != null) {
                // The controller's account is used only when the converter did not set one on the
                // Evt.
                if (builder.evt.evtAccountRef == null && accountRef != null) {
                    builder.evtAccountRef(accountRef)
                }

                // A duplicate is only traced and then dropped. Nothing is saved or committed, the
                // battery update is skipped, and the caller still gets 200.
                val duplicateEvt = DbFacade.findDuplicateEvt(session, builder.evt)
                var isDuplicate = false

                if (duplicateEvt != null) {
                    if (logger.isTraceEnabled) {
                        logger.trace("${logPrefix}handlePostCallback: duplicate Evt (skipping):  ${Logging.evtToString(builder.evt)}")
                        logger.trace("${logPrefix}handlePostCallback: duplicate of existing Evt: ${Logging.evtToString(duplicateEvt)}")
                    }
                    isDuplicate = true
                } else if (logger.isTraceEnabled) {
                    logger.trace("${logPrefix}handlePostCallback: no duplicate found for Evt: ${Logging.evtToString(builder.evt)}")
                }

                if (!isDuplicate) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${logPrefix}handlePostCallback: will save Evt: ${Logging.evtToString(builder.evt)}")
                    }
                    // The battery state is updated only for events that were newly saved, never
                    // for duplicates.
                    dbFacade.saveEvt(logPrefix, session, builder)
                    // Update the device's battery state from the event, and save
                    // the BATTERY_OK Evt produced after a restart, if any.
                    domain2DormakabaEvo.updateDeviceBatteryFromEvent(event!!, session, dbFacade)
                    val batteryOkBuilder = domain2DormakabaEvo.handleBatteryOkAfterRestart(event, session, dbFacade, accountRef, controllerEvtDevRef)
                    if (batteryOkBuilder != null) {
                        // The BATTERY_OK Evt gets its own duplicate check, so a resent restart
                        // event does not store it twice.
                        val duplicateBatteryOk = DbFacade.findDuplicateEvt(session, batteryOkBuilder.evt)
                        if (duplicateBatteryOk == null) {
                            logger.info("${logPrefix}handlePostCallback: will save BATTERY_OK Evt: ${Logging.evtToString(batteryOkBuilder.evt)}")
                            dbFacade.saveEvt(logPrefix, session, batteryOkBuilder)
                        }
                    }
                    // A single commit covers the main Evt, the battery update and any BATTERY_OK
                    // Evt.
                    DbFacade.flushAndCommit(session)
                }
            }
        } catch (e: Exception) {
            logger.warn("handlePostCallback: id=$id: offending JSON: $body")
            logger.warn("handlePostCallback: id=$id: failed to parse and process event: $e")
            throw e
        } finally {
            DbFacade.closeSession(logger, session)
        }

        // Reached on success, duplicate or skip alike, so the sender cannot tell these cases
        // apart.
        ctx.status(200)
    }

    /**
     * Checks the base driver and executor first, then probes the server's own health-check URL
     * unless a health-check GET is already being handled.
     */
    override fun healthCheck() {
        super.healthCheck()
        healthCheck(executor!!)
        if (!healthCheckHandler.handlingGetHealthCheck()) {
            val driverConfig = daemonGlobals.daemonConfig.dormakabaEvoCallbackPublisherConfig ?: DormakabaEvoCallbackPublisherConfig()
            val webServerConfig = driverConfig.webServerConfig
            val listenPort = if (webServerConfig.listenPort != 0) webServerConfig.listenPort else 7220

            val scheme = if (webServerConfig.useHttps) "https" else "http"

            Z9HealthCheck.healthCheck("$scheme://localhost:$listenPort/dormakabaevo/health-check")
        }
    }

}
