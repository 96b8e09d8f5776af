// Stand-in for the lock cloud that DormakabaEvoApi calls (the real service can't be had here): a
// small in-memory server that answers exactly the calls the client makes, for tests and local runs.
package evocloud

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.Handler
import z9.drivers.dormakaba.evo.api.om.CloudEventAction
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Ends a request with [status] and a JSON body {"error": message}. */
class EvoCloudError(val status: Int, message: String) : RuntimeException(message)

/**
 * Keeps sites, access devices, credentials, per-device permissions, webhooks and cloud events in
 * memory. Ids are set here; every /v0 call needs [apiKey], [tenantId] and a live bearer token issued
 * by POST /oauth2/token for [clientId] and [clientSecret].
 */
class EvoCloudServer(val apiKey: String, val tenantId: String, val clientId: String, val clientSecret: String) {
    companion object {
        val PAGE_SIZES = setOf(25, 50, 100, 200)
        const val TOKEN_LIFETIME_SECONDS = 3600
        private val FILTER = Regex("name eq '([^']*)'")
        private val DEVICE_SETTINGS =
            setOf("name", "keyCodeEnabled", "oneTouchRelock", "volume", "autoRelockTime", "timezone", "credentialOperationMode")
        private val CREDENTIAL_KINDS = setOf("code", "card", "mobile")
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private val tokens = HashMap<String, Long>() // token -> expiry in epoch millis
    private val sites = LinkedHashMap<String, JsonObject>()
    private val devices = LinkedHashMap<String, JsonObject>()
    private val credentials = LinkedHashMap<String, JsonObject>()
    private val permissions = LinkedHashMap<Pair<String, String>, JsonObject>() // (deviceId, credentialId)
    private val webhooks = LinkedHashMap<String, JsonObject>()
    private val events = ArrayList<JsonObject>()
    private var app: Javalin? = null

    /** Starts listening on localhost; [port] 0 takes a free one. Returns the bound port. */
    fun start(port: Int = 0): Int {
        val javalin = Javalin.create { config ->
            config.startup.showJavalinBanner = false
            config.startup.showOldJavalinVersionWarning = false
            val r = config.routes
            r.exception(EvoCloudError::class.java) { e, ctx -> send(ctx, e.status, obj("error" to e.message)) }
            r.post("/oauth2/token", h(::token))
            r.before("/v0/*", h(::authorize))
            r.get("/v0/sites", h { page(it, "sites", sites.values.toList()) })
            r.get("/v0/sites/{id}", h { send(it, 200, find(sites, it.pathParam("id"))) })
            r.post("/v0/sites", h(::createSite))
            r.put("/v0/sites/{id}", h(::updateSite))
            r.delete("/v0/sites/{id}", h(::deleteSite))
            r.get("/v0/accessDevices", h { ctx -> page(ctx, "devices", devices.values.map { deviceSummary(it) }) })
            r.get("/v0/accessDevices/{id}", h { send(it, 200, find(devices, it.pathParam("id"))) })
            r.post("/v0/accessDevices", h(::createDevice))
            r.put("/v0/accessDevices/{id}", h(::updateDevice))
            r.delete("/v0/accessDevices/{id}", h(::deleteDevice))
            r.post("/v0/accessDevices/{id}/commands", h(::command))
            r.get("/v0/accessDevices/{id}/credentials", h(::listCredentialsWithAccess))
            r.get("/v0/accessDevices/{id}/credentials/{credentialId}", h(::getPermission))
            r.put("/v0/accessDevices/{id}/credentials/{credentialId}", h(::putPermission))
            r.delete("/v0/accessDevices/{id}/credentials/{credentialId}", h(::deletePermission))
            r.get("/v0/credentials", h { ctx -> page(ctx, "credentials", credentials.keys.map { obj("id" to it) }) })
            r.get("/v0/credentials/{id}", h { send(it, 200, find(credentials, it.pathParam("id"))) })
            r.post("/v0/credentials", h(::createCredential))
            r.delete("/v0/credentials/{id}", h(::deleteCredential))
            r.get("/v0/events", h(::listEvents))
            r.post("/v0/webhooks", h(::createWebhook))
            r.get("/v0/webhooks", h { send(it, 200, obj("webhooks" to JsonArray().apply { webhooks.values.forEach(::add) })) })
            r.delete("/v0/webhooks/{id}", h { ctx -> find(webhooks, ctx.pathParam("id")); webhooks.remove(ctx.pathParam("id")); ctx.status(204) })
        }
        javalin.start("localhost", port)
        app = javalin
        return javalin.port()
    }

    fun stop() {
        app?.stop()
        app = null
    }

    // --- authentication

    private fun token(ctx: Context) {
        if (ctx.queryParam("grant_type") != "client_credentials") throw EvoCloudError(400, "unsupported grant_type")
        if (ctx.header("X-Api-Key") != apiKey || ctx.formParam("client_id") != clientId ||
            ctx.formParam("client_secret") != clientSecret
        ) throw EvoCloudError(401, "invalid client credentials")
        val now = System.currentTimeMillis()
        tokens.values.removeIf { it <= now }
        val token = UUID.randomUUID().toString()
        tokens[token] = now + TOKEN_LIFETIME_SECONDS * 1000L
        send(ctx, 200, obj("access_token" to token, "token_type" to "Bearer", "expires_in" to TOKEN_LIFETIME_SECONDS))
    }

    private fun authorize(ctx: Context) {
        val expiry = ctx.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.let { tokens[it.removePrefix("Bearer ")] }
        if (ctx.header("X-Api-Key") != apiKey) throw EvoCloudError(401, "invalid X-Api-Key")
        if (ctx.header("X-Tenant-Id") != tenantId) throw EvoCloudError(401, "invalid X-Tenant-Id")
        if (expiry == null || expiry <= System.currentTimeMillis()) throw EvoCloudError(401, "missing, unknown or expired bearer token")
    }

    // --- sites

    private fun createSite(ctx: Context) {
        val site = body(ctx, forbidden = "id")
        val id = newId()
        site.addProperty("id", id)
        sites[id] = site
        record(CloudEventAction.SITE_CREATED, "siteId" to id)
        created(ctx, "sites", id)
    }

    private fun updateSite(ctx: Context) {
        val id = ctx.pathParam("id")
        find(sites, id)
        val site = body(ctx, forbidden = "id")
        site.addProperty("id", id)
        sites[id] = site
        record(CloudEventAction.SITE_UPDATED, "siteId" to id)
        send(ctx, 202, site)
    }

    private fun deleteSite(ctx: Context) {
        val id = ctx.pathParam("id")
        find(sites, id)
        sites.remove(id)
        record(CloudEventAction.SITE_DELETED, "siteId" to id)
        ctx.status(204)
    }

    // --- access devices

    private fun deviceSummary(device: JsonObject): JsonObject =
        obj("id" to device.str("deviceId"), "name" to device.getAsJsonObject("configuration").str("name"))

    private fun createDevice(ctx: Context) {
        val device = body(ctx, forbidden = "deviceId")
        val configuration = device["configuration"]
        if (configuration == null || !configuration.isJsonObject) throw EvoCloudError(400, "configuration is required")
        checkSettings(configuration.asJsonObject)
        val siteId = device.str("siteId")
        if (siteId != null && siteId !in sites) throw EvoCloudError(400, "unknown siteId: $siteId")
        val id = newId()
        device.addProperty("deviceId", id)
        devices[id] = device
        record(CloudEventAction.ACCESS_DEVICE_CREATED, "deviceId" to id, "siteId" to siteId)
        created(ctx, "accessDevices", id)
    }

    /** Sets the fields that the request carries in the device's configuration. */
    private fun updateDevice(ctx: Context) {
        val id = ctx.pathParam("id")
        val device = find(devices, id)
        val settings = body(ctx)
        checkSettings(settings)
        val configuration = device.getAsJsonObject("configuration")
        settings.entrySet().forEach { (key, value) -> configuration.add(key, value) }
        record(CloudEventAction.ACCESS_DEVICE_UPDATED, "deviceId" to id, "siteId" to device.str("siteId"))
        send(ctx, 202, device)
    }

    private fun checkSettings(settings: JsonObject) {
        val unknown = settings.keySet() - DEVICE_SETTINGS
        if (unknown.isNotEmpty()) throw EvoCloudError(400, "unknown configuration fields: $unknown")
    }

    private fun deleteDevice(ctx: Context) {
        val id = ctx.pathParam("id")
        find(devices, id)
        // The action list has no device deletion; the permissions dropped with it are recorded.
        permissions.keys.filter { it.first == id }.forEach { dropPermission(it) }
        devices.remove(id)
        ctx.status(204)
    }

    private fun command(ctx: Context) {
        val id = ctx.pathParam("id")
        find(devices, id)
        val command = body(ctx)
        if (command.str("command") != "open") {
            throw EvoCloudError(400, "unsupported command: ${command["command"]}")
        }
        record(CloudEventAction.ACCESS_DEVICE_COMMAND_SENT, "deviceId" to id)
        send(ctx, 200, obj("deviceId" to id, "command" to "open"))
    }

    // --- credentials and permissions

    private fun createCredential(ctx: Context) {
        val credential = body(ctx, forbidden = "id")
        val kind = credential.str("identifierType")
        if (kind !in CREDENTIAL_KINDS) throw EvoCloudError(400, "unsupported identifierType: $kind")
        if (credential["information"]?.isJsonObject != true) throw EvoCloudError(400, "information is required")
        val id = newId()
        credential.addProperty("id", id)
        credentials[id] = credential
        record(CloudEventAction.CREDENTIAL_CREATED, "credentialId" to id, "identifierType" to kind)
        created(ctx, "credentials", id)
    }

    private fun deleteCredential(ctx: Context) {
        val id = ctx.pathParam("id")
        find(credentials, id)
        permissions.keys.filter { it.second == id }.forEach { dropPermission(it) }
        credentials.remove(id)
        record(CloudEventAction.CREDENTIAL_DELETED, "credentialId" to id)
        ctx.status(204)
    }

    private fun listCredentialsWithAccess(ctx: Context) {
        val deviceId = ctx.pathParam("id")
        find(devices, deviceId)
        page(ctx, "credentials", permissions.keys.filter { it.first == deviceId }.map { obj("id" to it.second) })
    }

    private fun permissionKey(ctx: Context): Pair<String, String> {
        val key = ctx.pathParam("id") to ctx.pathParam("credentialId")
        find(devices, key.first)
        find(credentials, key.second)
        return key
    }

    private fun getPermission(ctx: Context) {
        val key = permissionKey(ctx)
        val permission = permissions[key] ?: throw EvoCloudError(404, "no permission for ${key.second} on ${key.first}")
        send(ctx, 200, permission.deepCopy().apply { add("credential", obj("id" to key.second)) })
    }

    private fun putPermission(ctx: Context) {
        val key = permissionKey(ctx)
        val permission = body(ctx, forbidden = "credential")
        if (permission["schedule"]?.isJsonArray != true) throw EvoCloudError(400, "schedule is required")
        val action = if (key in permissions) CloudEventAction.CREDENTIAL_PERMISSION_UPDATED else CloudEventAction.CREDENTIAL_PERMISSION_CREATED
        permissions[key] = permission
        record(action, "deviceId" to key.first, "credentialId" to key.second)
        send(ctx, 202, permission)
    }

    private fun deletePermission(ctx: Context) {
        val key = permissionKey(ctx)
        if (key !in permissions) throw EvoCloudError(404, "no permission for ${key.second} on ${key.first}")
        dropPermission(key)
        ctx.status(204)
    }

    private fun dropPermission(key: Pair<String, String>) {
        permissions.remove(key)
        record(CloudEventAction.CREDENTIAL_PERMISSION_DELETED, "deviceId" to key.first, "credentialId" to key.second)
    }

    // --- events and webhooks

    /** $filter takes one form, name eq '<value>'; an absent or empty one lists every event. */
    private fun listEvents(ctx: Context) {
        val filter = ctx.queryParam("\$filter")
        val selected = if (filter.isNullOrEmpty()) events else {
            val name = FILTER.matchEntire(filter)?.groupValues?.get(1)
                ?: throw EvoCloudError(400, "unsupported \$filter, expected name eq '<value>': $filter")
            events.filter { it.str("name") == name }
        }
        page(ctx, "events", selected)
    }

    private fun record(action: CloudEventAction, vararg ids: Pair<String, String?>) {
        val now = System.currentTimeMillis()
        val name = gson.toJsonTree(action).asString
        val description = obj("action" to name, *ids, "timestamp" to (now / 1000).toInt())
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(now)
        events.add(obj("id" to newId(), "name" to name, "description" to gson.toJson(description),
            "origin" to "cloudEvent", "date" to date, "timezone" to "UTC"))
    }

    private fun createWebhook(ctx: Context) {
        val request = body(ctx, forbidden = "webhookId")
        for (field in listOf("callbackUrl", "callbackApiKey")) {
            if (request.str(field).isNullOrEmpty()) throw EvoCloudError(400, "$field is required")
        }
        val id = newId()
        val webhook = request.deepCopy().apply { remove("callbackApiKey"); addProperty("webhookId", id) }
        webhooks[id] = webhook
        send(ctx, 201, webhook)
    }

    // --- helpers

    /** Runs [block] under the server's one lock, so requests see and change the state one at a time. */
    private fun h(block: (Context) -> Unit) = Handler { ctx -> synchronized(lock) { block(ctx) } }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun newId() = UUID.randomUUID().toString()

    private fun find(store: Map<String, JsonObject>, id: String): JsonObject =
        store[id] ?: throw EvoCloudError(404, "not found: $id")

    private fun body(ctx: Context, forbidden: String? = null): JsonObject {
        val element = try {
            JsonParser.parseString(ctx.body())
        } catch (e: Exception) {
            throw EvoCloudError(400, "malformed JSON: ${e.message}")
        }
        if (!element.isJsonObject) throw EvoCloudError(400, "a JSON object is required")
        if (forbidden != null && element.asJsonObject.has(forbidden)) throw EvoCloudError(400, "$forbidden is given by the service")
        return element.asJsonObject
    }

    private fun created(ctx: Context, resource: String, id: String) {
        ctx.header("Location", "/v0/$resource/$id")
        ctx.status(201)
    }

    /** One page of [items] under [listName]; the `next` cursor is the offset of the following page. */
    private fun page(ctx: Context, listName: String, items: List<JsonObject>) {
        val pageSize = ctx.queryParam("pageSize")?.toIntOrNull() ?: 200
        if (pageSize !in PAGE_SIZES) throw EvoCloudError(400, "invalid pageSize: ${ctx.queryParam("pageSize")}")
        val start = ctx.queryParam("next")?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw EvoCloudError(400, "invalid next: $it") } ?: 0
        val result = obj(listName to JsonArray().apply { items.drop(start).take(pageSize).forEach(::add) })
        if (start + pageSize < items.size) result.addProperty("next", (start + pageSize).toString())
        send(ctx, 200, result)
    }

    private fun send(ctx: Context, status: Int, body: JsonElement) {
        ctx.status(status).contentType("application/json").result(gson.toJson(body))
    }

    private fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((key, value) in fields) {
            when (value) {
                null -> {}
                is JsonElement -> add(key, value)
                is Number -> addProperty(key, value)
                else -> addProperty(key, value.toString())
            }
        }
    }
}

/** Args: [port] [apiKey] [tenantId] [clientId] [clientSecret]; defaults 8089, test-api-key, test-tenant, test-client, test-secret. */
fun main(args: Array<String>) {
    val server = EvoCloudServer(
        apiKey = args.getOrElse(1) { "test-api-key" },
        tenantId = args.getOrElse(2) { "test-tenant" },
        clientId = args.getOrElse(3) { "test-client" },
        clientSecret = args.getOrElse(4) { "test-secret" },
    )
    val port = server.start(args.getOrNull(0)?.toInt() ?: 8089)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Lock-cloud stand-in serving http://localhost:$port (baseUrl and baseOauthUrl)")
    println("apiKey=${server.apiKey} tenantId=${server.tenantId} clientId=${server.clientId} clientSecret=${server.clientSecret}")
}
