/*
 * Wraps the EVO REST API in blocking Kotlin calls for sites, access devices, credentials,
 * per-device permissions, events and webhooks. authenticate must run first: it posts client
 * credentials to the OAuth token endpoint and stores the API key, tenant ID and bearer token that
 * every later request sends as headers. The class never refreshes the token itself, so callers
 * compare accessTokenExpiresAtMillis with the clock and re-authenticate. Each request first waits
 * in enforceRateLimit, which spaces request starts at least rateLimitIntervalMs apart across
 * threads, and then runs the Ktor call inside runBlocking. The generic getAll, getPage, get,
 * create, update and delete helpers build URLs from a ResourceMetadata and accept one exact
 * success status. Any other status is logged and thrown as HttpStatusCodeException, and transport
 * failures are wrapped in DormakabaEvoApiInvocationException.
 */
package z9.drivers.dormakaba.evo.api

import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.apache.logging.log4j.Logger
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceSummary
import z9.drivers.dormakaba.evo.api.om.Credential
import z9.drivers.dormakaba.evo.api.om.CredentialSummary
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.DormakabaEvoJson
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.dormakaba.evo.api.om.ListResult
import z9.drivers.dormakaba.evo.api.om.Permission
import z9.drivers.dormakaba.evo.api.om.PermissionWithAccessDeviceId
import z9.drivers.dormakaba.evo.api.om.PermissionWithCredentialSummary
import z9.drivers.dormakaba.evo.api.om.Site
import z9.drivers.dormakaba.evo.api.om.UpdateAccessDeviceRequest
import z9.drivers.dormakaba.evo.api.om.Webhook
import z9.drivers.dormakaba.evo.api.om.WebhookCreateRequest
import z9.drivers.dormakaba.evo.api.om.WebhookListResponse
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException
import java.lang.reflect.Type
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * One file-level logger is shared by every instance; logPrefix on each message is what tells
 * instances apart in the log.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(DormakabaEvoApi::class.java, "z9.drivers.dormakaba.evo.api", "DormakabaEvoApi")

/**
 * A Kotlin client library for the Dormakaba EVO API.
 *
 * All requests are rate limited.
 */
class DormakabaEvoApi(
    private val client: HttpClient,
    private val baseUrl: String,
    private val baseOauthUrl: String,
    val logPrefix: String = ""
) {

    // getAll uses MAX_PAGE_SIZE twice: as the page size it requests and as the threshold below
    // which a page counts as the last one. getPage also accepts it as one of its four allowed
    // sizes.
    companion object {
        const val MAX_PAGE_SIZE: Int = 200
    }

    /**
     * @property resourceName The resource name to be substituted into API URLs. e.g. "sites"
     * @property clazz The [Class] to be instantiated when unmarshalling a resource.
     * @property listType The [Type] to be used when unmarshalling a list.
     * @property listName The key to be used for unmarshalling list items when the value is
     *   JSON-embedded in the List object. e.g. "devices"
     * @property suffix If specified, add the value as a suffix for get and update requests.
     */
    data class ResourceMetadata<T>(
        val resourceName: String,
        val clazz: Class<T>,
        val listType: Type,
        val listName: String?,
        val suffix: String? = null,
    )

    // Serializes every request body and deserializes every single-object response. List pages are
    // first split with org.json, and only the extracted array is handed to this instance.
    private val gson = DormakabaEvoJson.buildGson()

    // Rate limiting
    var rateLimitIntervalMs = 300L
    // Starting at 0 means the first request never waits, because the time since epoch far exceeds
    // any interval.
    private var lastRequestTimeMs: Long = 0

    // Authentication
    private var apiKey: String? = null
    // apiKey and tenantId stay null until authenticate succeeds. Every request reads them at call
    // time, so re-authenticating with other values switches all later calls.
    private var tenantId: String? = null
    // Sent as "Bearer <token>" on every non-OAuth request. authenticate clears it before its own
    // request, so it is null while a token fetch fails or is in flight.
    private var accessToken: String? = null
    // Wall-clock millis after which the token is treated as expired, set to 90% of the server
    // lifetime. It is null before the first successful authenticate and after a failed one. Only
    // authenticate writes it; nothing in this class reads it back.
    var accessTokenExpiresAtMillis: Long? = null
        private set

    /** Used to avoid concurrent writes to [lastRequestTimeMs]. */
    private val rateLimitLock = Any()

    // Resources
    private val resourceForSite =
        ResourceMetadata(
            "sites",
            Site::class.java,
            object : TypeToken<ArrayList<Site>>() {}.type,
            "sites"
        )
    // Shares the "accessDevices" path and "devices" list key with the summary resource below, but
    // unmarshals into AccessDevice. Only get and create use it, and updateAccessDevice,
    // deleteAccessDevice and remoteOpen take its path.
    private val resourceForAccessDevice =
        ResourceMetadata(
            "accessDevices",
            AccessDevice::class.java,
            object : TypeToken<ArrayList<AccessDevice>>() {}.type,
            "devices"
        )
    // Used only for listing, so a full device list comes back as summaries; fetch a single device
    // through resourceForAccessDevice to get the AccessDevice shape.
    private val resourceForAccessDeviceSummary =
        ResourceMetadata(
            "accessDevices",
            AccessDeviceSummary::class.java,
            object : TypeToken<ArrayList<AccessDeviceSummary>>() {}.type,
            "devices"
        )
    // Single-credential get, create and delete go through this resource; listing uses the summary
    // resource on the same path.
    private val resourceForCredential =
        ResourceMetadata(
            "credentials",
            Credential::class.java,
            object : TypeToken<ArrayList<Credential>>() {}.type,
            "credentials"
        )
    // Lists credentials as CredentialSummary objects read from the "credentials" array of each
    // page.
    private val resourceForCredentialSummary =
        ResourceMetadata(
            "credentials",
            CredentialSummary::class.java,
            object : TypeToken<ArrayList<CredentialSummary>>() {}.type,
            "credentials"
        )
    // Only listed, through getAll or getPage with a filter; no single-event get exists here.
    private val resourceForEvent =
        ResourceMetadata(
            "events",
            Event::class.java,
            object : TypeToken<ArrayList<Event>>() {}.type,
            "events"
        )

    // Always true here. With false, getPage would send no pageSize or next parameters and getAll
    // would stop after the first page.
    private val WITH_PAGINATION = true

    // Callers queue on rateLimitLock, so with an interval of 300 ms a call made 100 ms after the
    // previous start sleeps 200 ms. The sleep happens while the lock is held, so a second waiting
    // thread measures its gap from the new timestamp, not the old one.
    private fun enforceRateLimit() {
        synchronized(rateLimitLock) {
            val now = System.currentTimeMillis()
            val timeSinceLastRequest = now - lastRequestTimeMs
            if (timeSinceLastRequest < rateLimitIntervalMs) {
                val sleepTime = rateLimitIntervalMs - timeSinceLastRequest
                if (logger.isTraceEnabled) {
                    logger.trace("${logPrefix}enforceRateLimit: sleeping ${sleepTime}ms")
                }
                // Sleeps the calling thread, not a coroutine, so the delay adds directly to the
                // latency of the blocking public method.
                Thread.sleep(sleepTime)
            }
            // Records the time after any sleep and before the HTTP call is sent. The interval
            // therefore spaces request starts and does not include how long each response takes.
            lastRequestTimeMs = System.currentTimeMillis()
        }
    }

    /**
     * Authenticate to the API.
     */
    fun authenticate(apiKey: String, tenantId: String, clientId: String, clientSecret: String) {
        // Clearing first ensures that if the token request throws, no earlier token or expiry
        // survives to look valid.
        accessToken = null
        accessTokenExpiresAtMillis = null

        // Token requests count against the same rate limit as data requests.
        enforceRateLimit()
        // The block returns the parsed JSONObject, which becomes authenticateResult. Exceptions
        // thrown inside propagate out of runBlocking to the caller.
        val authenticateResult = runBlocking {
            val url = "${baseOauthUrl}/oauth2/token?grant_type=client_credentials"
            val httpResponse =
                try {
                    // Only the API key goes as a header here. The tenant header and bearer token
                    // are not sent, and the client ID and secret travel form-encoded in the body.
                    client.post {
                        url(url)
                        header("X-Api-Key", apiKey)
                        contentType(ContentType.Application.FormUrlEncoded)
                        setBody(
                            FormDataContent(
                                Parameters.build {
                                    append("client_id", clientId)
                                    append("client_secret", clientSecret)
                                }
                            )
                        )
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke ${url}: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            // Only 200 counts as success. Any other status is logged with no request body, which
            // keeps the client secret out of the log.
            if (httpResponse.status.value != HttpStatusCode.OK.value) {
                val responseBody = httpResponse.body<String>()
                logErrors("POST", url, null, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            } else {
                val responseBody = httpResponse.body<String>()
                // A body that is not valid JSON is logged and rethrown unwrapped as JSONException,
                // not as an invocation exception.
                try {
                    JSONObject(responseBody)
                } catch (e: JSONException) {
                    logger.warn("${logPrefix}authenticate: offending JSON: $responseBody")
                    throw e
                }
            }
        }
        val accessTokenCensored = "********"
        // Works on the compact JSON text, e.g. {"access_token":"abc","token_type":"Bearer"}
        // becomes {"access_token":"********","token_type":"Bearer"}. The regex assumes no
        // whitespace between the key, colon and value, which is how JSONObject.toString writes
        // them.
        val authenticateResultCensored =
            authenticateResult.toString().replace("access_token\":\"[^\"]+".toRegex(), "access_token\":\"" + accessTokenCensored )
        logger.info("${logPrefix}authenticate: $authenticateResultCensored")
        // getString and getInt throw JSONException when a key is missing. That happens before any
        // field is assigned, so a partial response leaves the token and expiry null.
        val accessToken = authenticateResult.getString("access_token")
        val tokenType = authenticateResult.getString("token_type")
        val expiresIn = authenticateResult.getInt("expires_in")
        logger.info(
            "${logPrefix}authenticate: access_token: $accessTokenCensored token_type: $tokenType expires_in: $expiresIn"
        )

        // Save the access token, and expires_in session variable
        this.apiKey = apiKey
        // apiKey and tenantId are stored only after the token parsed successfully, so a failed
        // authenticate keeps whichever values a previous success left.
        this.tenantId = tenantId
        this.accessToken = accessToken
        // Treat the token as expired after 90% of expires_in (seconds), so it is refreshed early.
        val ninetyPercentOfExpiresIn = (expiresIn * 0.9).toLong()
        // With expires_in 3600, the value above is 3240 and expiry becomes now + 3,240,000 ms. The
        // double-to-long conversion truncates, so 1 second gives 0 and the token counts as expired
        // immediately.
        accessTokenExpiresAtMillis = System.currentTimeMillis() + ninetyPercentOfExpiresIn * 1000
    }

    // Site
    fun getAllSite(): ArrayList<Site> = getAll(resourceForSite)

    // Returns null when the server answers 404; any other non-200 status throws.
    fun getSite(id: String): Site? = get(resourceForSite, id)

    // The server assigns the ID, so the body must carry none. The returned string is the last path
    // segment of the Location header that create reads.
    fun createSite(o: Site): String {
        if (o.id != null) {
            throw IllegalArgumentException("id must be null to create")
        }
        return create(resourceForSite, o)
    }

    // The target ID travels only in the URL; the body's own id must be null. The result is the
    // server's 202 response parsed as a Site.
    fun updateSite(id: String, o: Site): Site {
        if (o.id != null) {
            throw IllegalArgumentException("id must be null to update")
        }
        return update(resourceForSite, id, o)
    }

    // Succeeds only on 204; any other status, including 404, throws.
    fun deleteSite(id: String) = delete(resourceForSite, id)

    // Access Device
    fun getAllAccessDeviceSummary(): ArrayList<AccessDeviceSummary> =
        getAll(resourceForAccessDeviceSummary)

    // Requests the full AccessDevice form of one device; a 404 yields null.
    fun getAccessDevice(id: String): AccessDevice? = get(resourceForAccessDevice, id)

    // Unlike createSite, does not check that the device's id is null before posting.
    fun createAccessDevice(o: AccessDevice): String = create(resourceForAccessDevice, o)

    // Uses its own PUT instead of update because the body is an UpdateAccessDeviceRequest and the
    // response is not parsed. It expects 202 Accepted, and the full request body is logged at info
    // level.
    fun updateAccessDevice(id: String, request: UpdateAccessDeviceRequest) {
        val requestBody = gson.toJson(request)
        logger.info("${logPrefix}updateAccessDevice($id): requestBody: $requestBody")
        enforceRateLimit()
        runBlocking {
            val url = "${baseUrl}/v0/${resourceForAccessDevice.resourceName}/$id"
            val httpResponse =
                try {
                    client.put {
                        url(url)
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer $accessToken")
                        contentType(ContentType.Application.Json)
                        setBody(requestBody)
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $url: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            if (httpResponse.status.value != HttpStatusCode.Accepted.value) {
                val responseBody = httpResponse.body<String>()
                logErrors("PUT", url, requestBody, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            }
        }
    }

    // Expects 204 like every call through the generic delete helper.
    fun deleteAccessDevice(id: String) = delete(resourceForAccessDevice, id)

    // Credential
    fun getAllCredentialSummary(): ArrayList<CredentialSummary> =
        getAll(resourceForCredentialSummary)

    // Full credential with type-specific details, or null on 404.
    fun getCredential(id: String): Credential? = get(resourceForCredential, id)

    // Logs the credential through its toString together with the new ID at info level.
    fun createCredential(o: Credential): String {
        val id = create(resourceForCredential, o)
        logger.info("${logPrefix}createCredential: created credential $o, id=$id")
        return id
    }

    // Deletes the credential resource itself; deleteCredentialWithPermissions calls only this and
    // sends no per-device permission deletes.
    fun deleteCredential(id: String) = delete(resourceForCredential, id)

    // Permission
    // Note: much of the permission API reuses the credential API endpoints,
    // as a sub-resource of AccessDevice

    private fun buildResourceForCredentialSummaryWithAccess(deviceId: String) =
        ResourceMetadata<CredentialSummary>(
            "accessDevices/$deviceId/credentials",
            CredentialSummary::class.java,
            object : TypeToken<ArrayList<CredentialSummary>>() {}.type,
            "credentials"
        )

    // Pages through accessDevices/{deviceId}/credentials and reads the "credentials" array, so the
    // result is the credentials that have an entry under that device.
    fun getAllCredentialSummaryWithAccess(deviceId: String): ArrayList<CredentialSummary> =
        getAll(buildResourceForCredentialSummaryWithAccess(deviceId))

    // listName is null, so this resource must never reach getPage; here it is only passed to
    // update and delete.
    private fun buildResourceForPermission(deviceId: String) =
        ResourceMetadata<Permission>(
            "accessDevices/$deviceId/credentials",
            Permission::class.java,
            object : TypeToken<ArrayList<Permission>>() {}.type,
            null
        )

    // Also null listName; used only for single gets, whose response carries the permission
    // together with credential summary fields.
    private fun buildResourceForPermissionWithCredentialSummary(deviceId: String) =
        ResourceMetadata<PermissionWithCredentialSummary>(
            "accessDevices/$deviceId/credentials",
            PermissionWithCredentialSummary::class.java,
            object : TypeToken<ArrayList<PermissionWithCredentialSummary>>() {}.type,
            null
        )

    // Answers GET accessDevices/{deviceId}/credentials/{credentialId}. The callers below treat a
    // 404, returned here as null, as no permission on that device.
    fun getPermissionWithCredentialSummary(
        deviceId: String,
        credentialId: String
    ): PermissionWithCredentialSummary? =
        get(buildResourceForPermissionWithCredentialSummary(deviceId), credentialId)

    // The same PUT both grants a new permission and replaces an existing one, and it succeeds only
    // on 202. The returned Permission is the server's response body.
    fun updatePermission(deviceId: String, credentialId: String, o: Permission): Permission =
        update(buildResourceForPermission(deviceId), credentialId, o)

    // Revokes the credential's access on one device; 204 is the only accepted status.
    fun deletePermission(deviceId: String, credentialId: String) =
        delete(buildResourceForPermission(deviceId), credentialId)

    // Credential with permissions

    fun getAllCredentialWithPermissions(deviceIds: Set<String>): ArrayList<CredentialWithPermissions> {
        // Costs one request per page of summaries, one per credential, and one per credential per
        // device. With 10 credentials and 3 devices that is 1 + 10 + 30 = 41 requests, at least
        // about 12 s at the default 300 ms interval.
        val result = arrayListOf<CredentialWithPermissions>()
        // The whole summary list is fetched before any detail call, so credentials created while
        // this loop runs are not included.
        val credentialSummaries = getAllCredentialSummary()
        // A credential that is listed but returns 404 on its own get aborts the whole call with
        // IllegalStateException, and no partial result is returned.
        for (credentialSummary in credentialSummaries) {
            // Get the credential
            val credential =
                getCredential(credentialSummary.id)
                    ?: throw IllegalStateException(
                        "credential not found: ${credentialSummary.id}"
                    )

            // Get the permissions
            val permissions = arrayListOf<PermissionWithAccessDeviceId>()
            // Devices with no permission for this credential are skipped, so the list holds only
            // devices where access exists. Its order follows the iteration order of deviceIds.
            deviceIds.forEach { deviceId ->
                val permissionWithCredentialSummary =
                    getPermissionWithCredentialSummary(deviceId, credential.id!!)
                // Null here means the server returned 404 for this device and credential pair.
                if (permissionWithCredentialSummary != null) {
                    val permission = permissionWithCredentialSummary.toPermission()
                    permissions.add(PermissionWithAccessDeviceId(deviceId, permission))
                }
            }
            result.add(CredentialWithPermissions(credential, permissions))
        }
        return result
    }

    /**
     * Retrieve the credential with type-specific details if available and all of the permissions in
     * the provided set of devices.
     *
     * @param id the credential id
     * @param deviceIds a set of the access devices to retrieve permissions for
     */
    fun getCredentialWithPermissions(
        id: String,
        deviceIds: Set<String>
    ): CredentialWithPermissions? {
        // Returns null only when the credential itself is missing. Permission lookups then cost
        // one request per entry in deviceIds.
        val credential = getCredential(id) ?: return null
        val permissions = mutableListOf<PermissionWithAccessDeviceId>()
        deviceIds.forEach { deviceId ->
            val permissionWithCredentialSummary =
                getPermissionWithCredentialSummary(deviceId, credential.id!!)
            if (permissionWithCredentialSummary != null) {
                val permission = permissionWithCredentialSummary.toPermission()
                permissions.add(PermissionWithAccessDeviceId(deviceId, permission))
            }
        }
        return CredentialWithPermissions(credential, permissions)
    }

    // Creates the credential first because the permission URLs need the server-assigned ID.
    // Nothing is rolled back, so a failing permission PUT leaves the credential and any earlier
    // permissions in place while the exception reaches the caller.
    fun createCredentialWithPermissions(o: CredentialWithPermissions): String {
        val credentialId = createCredential(o.credential)
        o.permissions.forEach { permission ->
            updatePermission(permission.accessDeviceId, credentialId, permission.permission)
        }
        return credentialId
    }

    /** Update a credential and permissions. */
    fun updateCredentialWithPermissions(
        id: String,
        o: CredentialWithPermissions,
        cached: CredentialWithPermissions
    ): CredentialWithPermissions {
        // Relies on the equality of the credential objects; when they differ, only the permissions
        // are applied and the returned result still carries cached.credential.
        if (o.credential != cached.credential) {
            // Changes to the credential itself are not applied; log warnings and carry on.
            logger.warn(
                "${logPrefix}updateCredentialWithPermissions: credential contents changed, update not supported: id=$id"
            )
            logger.warn(
                "${logPrefix}updateCredentialWithPermissions: cached credential:  ${cached.credential}"
            )
            logger.warn(
                "${logPrefix}updateCredentialWithPermissions: updated credential: ${o.credential}"
            )
        }

        // Figure out which permissions to keep, update, and remove
        val resultPermissions = mutableListOf<PermissionWithAccessDeviceId>()
        // The result is filled through resultPermissions as permissions are kept, added and
        // updated below. It therefore reflects what was sent, not a re-read from the server.
        val result = CredentialWithPermissions(cached.credential, resultPermissions)
        val existingPermissions = cached.permissions
        // Set membership depends on the equals and hashCode of PermissionWithAccessDeviceId. A
        // permission counts as unchanged only if its device and its permission both match.
        val existingPermissionsSet = existingPermissions.toSet()
        val updatedPermissionsSet = o.permissions.toSet()

        val toAdd = mutableListOf<PermissionWithAccessDeviceId>()
        val toUpdate = mutableListOf<PermissionWithAccessDeviceId>()
        val toRemove = mutableListOf<PermissionWithAccessDeviceId>()
        val toKeep = mutableListOf<PermissionWithAccessDeviceId>()
        // Example: cached [A:p1, B:p2, C:p3] against new [A:p1, B:p2x, D:p4]. This loop keeps A,
        // skips B because device B is still present in the new list, and marks C for removal.
        for (p in existingPermissions) {
            if (p in updatedPermissionsSet) {
                if (logger.isTraceEnabled) {
                    logger.trace(
                        "${logPrefix}updateCredentialWithPermissions: in existingPermissions, toKeep: $p"
                    )
                }
                toKeep.add(p)
                continue
            }
            // An existing entry whose device still appears with a different permission is neither
            // kept nor removed here; the second loop turns it into a PUT.
            if (p.accessDeviceId in updatedPermissionsSet.map { it.accessDeviceId }) {
                // Will be updated in the loop below
                continue
            }
            if (logger.isTraceEnabled) {
                logger.trace(
                    "${logPrefix}updateCredentialWithPermissions: not in updatedPermissionsSet, toRemove: $p"
                )
            }
            toRemove.add(p)
        }
        // Kept permissions come first in the result, followed by additions and then updates. In
        // the example that gives [A:p1, D:p4, B:p2x].
        resultPermissions.addAll(toKeep)
        // In the example, A is skipped as unchanged, B:p2x becomes an update because device B
        // already had an entry, and D:p4 becomes an addition.
        for (p in o.permissions) {
            if (p in existingPermissionsSet) {
                continue
            }
            // If the new list holds two different entries for the same existing device, both are
            // classed as updates, both are PUT in list order, and both appear in the result.
            if (p.accessDeviceId in existingPermissionsSet.map { it.accessDeviceId }) {
                if (logger.isTraceEnabled) {
                    logger.trace(
                        "${logPrefix}updateCredentialWithPermissions: in existingPermissionsSet, toUpdate: $p"
                    )
                }
                toUpdate.add(p)
                continue
            }
            if (logger.isTraceEnabled) {
                logger.trace(
                    "${logPrefix}updateCredentialWithPermissions: not in existingPermissions, toAdd: $p"
                )
            }
            // An addition and an update send the same PUT; they are kept apart only so that each
            // is logged under its own label at trace level.
            toAdd.add(p)
        }

        // Remove permissions
        toRemove.forEach { p -> deletePermission(p.accessDeviceId, id) }

        // Add permissions
        toAdd.forEach { p ->
            updatePermission(p.accessDeviceId, id, p.permission)
            // The entry is added only after its PUT succeeds. If a PUT throws, the exception
            // propagates and earlier removals and PUTs stay applied on the server.
            resultPermissions.add(p)
        }

        // Update permissions
        toUpdate.forEach { p ->
            updatePermission(p.accessDeviceId, id, p.permission)
            resultPermissions.add(p)
        }

        // The deletes have already run before any PUT, so a failure during additions can leave the
        // credential with fewer permissions than both the cached and the new state.
        return result
    }

    /** Delete a credential. */
    fun deleteCredentialWithPermissions(id: String) = deleteCredential(id)

    // Event
    fun getAllEvent(filter: String): ArrayList<Event> = getAll(resourceForEvent, filter)

    // pageSize must be 25, 50, 100 or 200. Pass null for the first page and the previous result's
    // next for later ones; filter is URL-encoded before it is sent.
    fun getPageEvent(pageSize: Int, next: String?, filter: String): ListResult<Event> =
        getPage(resourceForEvent, pageSize, next, filter)

    // Send a remote open command
    fun remoteOpen(deviceId: String) {
        // The command body is fixed; only the device ID in the path varies. Success requires
        // exactly 200.
        val requestBody = "{\"command\": \"open\"}"
        logger.info("${logPrefix}remoteOpen($deviceId)")
        enforceRateLimit()
        runBlocking {
            val url = "${baseUrl}/v0/${resourceForAccessDevice.resourceName}/$deviceId/commands"
            val httpResponse =
                try {
                    client.post {
                        url(url)
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer $accessToken")
                        contentType(ContentType.Application.Json)
                        setBody(requestBody)
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $url: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            if (httpResponse.status.value != HttpStatusCode.OK.value) {
                val responseBody = httpResponse.body<String>()
                logErrors("POST", url, requestBody, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            }
            logger.info("${logPrefix}remoteOpen($deviceId): success")
        }
    }

    // Webhooks

    /**
     * Create a webhook to receive push notifications for site events.
     *
     * @param callbackUrl the URL to be called back.
     * @param callbackApiKey the API key for the callbacks.
     * @return the webhook ID.
     */
    fun createWebhook(callbackUrl: String, callbackApiKey: String): String {
        // Two bodies are built so the real callback API key is sent while only the masked copy can
        // reach the error log.
        val requestBody = gson.toJson(WebhookCreateRequest(callbackUrl, callbackApiKey))
        // Passed to logErrors below in place of requestBody, so a failed call never logs the
        // callback key.
        val requestBodyCensored = gson.toJson(WebhookCreateRequest(callbackUrl, "********"))
        logger.info("${logPrefix}createWebhook($callbackUrl, callbackApiKey=********)")
        enforceRateLimit()
        return runBlocking {
            val url = "${baseUrl}/v0/webhooks"
            val httpResponse =
                try {
                    client.post {
                        url(url)
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer $accessToken")
                        contentType(ContentType.Application.Json)
                        setBody(requestBody)
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $url: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            // Both 200 and 201 are accepted here, unlike the generic create helper, which accepts
            // only 201.
            if (httpResponse.status.value !in listOf(HttpStatusCode.OK.value, HttpStatusCode.Created.value)) {
                val responseBody = httpResponse.body<String>()
                logErrors("POST", url, requestBodyCensored, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            }
            val responseBody = httpResponse.body<String>()
            // The ID comes from the response body, not from a Location header as in create.
            val webhook = gson.fromJson(responseBody, Webhook::class.java)
            logger.info("${logPrefix}createWebhook: created webhook ${webhook.webhookId}")
            webhook.webhookId
        }
    }

    /** List all webhooks in the service account. */
    fun listWebhooks(): List<Webhook> {
        // Webhooks are read from one response with no paging loop.
        logger.info("${logPrefix}listWebhooks()")
        enforceRateLimit()
        return runBlocking {
            val url = "${baseUrl}/v0/webhooks"
            val httpResponse =
                try {
                    client.get {
                        url(url)
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer $accessToken")
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $url: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            if (httpResponse.status.value != HttpStatusCode.OK.value) {
                val responseBody = httpResponse.body<String>()
                logErrors("GET", url, null, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            }
            val responseBody = httpResponse.body<String>()
            val wrapper = gson.fromJson(responseBody, WebhookListResponse::class.java)
            // A response without a webhooks field yields an empty list instead of null.
            val webhooks = wrapper.webhooks ?: emptyList()
            logger.info("${logPrefix}listWebhooks: found ${webhooks.size} webhooks")
            webhooks
        }
    }

    /**
     * Delete a webhook by ID.
     *
     * @param webhookId the webhook ID returned from [createWebhook]
     */
    fun deleteWebhook(webhookId: String) {
        // Uses the raw webhook ID in the path.
        logger.info("${logPrefix}deleteWebhook($webhookId)")
        enforceRateLimit()
        runBlocking {
            val url = "${baseUrl}/v0/webhooks/$webhookId"
            val httpResponse =
                try {
                    client.delete {
                        url(url)
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer $accessToken")
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $url: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            // Accepts 200 or 204, while the generic delete helper accepts only 204.
            if (httpResponse.status.value !in listOf(HttpStatusCode.OK.value, HttpStatusCode.NoContent.value)) {
                val responseBody = httpResponse.body<String>()
                logErrors("DELETE", url, null, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            }
            logger.info("${logPrefix}deleteWebhook($webhookId): success")
        }
    }

    /**
     * Generic paging-request method that loops until the paging "next" field is omitted OR the list
     * size is smaller than the page size.
     */
    private fun <T> getAll(
        resource: ResourceMetadata<T>,
        filter: String? = null
    ): ArrayList<T> {
        // Loops through getPage, passing each page's next token into the following request, with
        // one rate-limited request per page.
        val result = arrayListOf<T>()
        var next: String? = null
        do {
            // Always asks for MAX_PAGE_SIZE. With 450 matching items the pages hold 200, 200 and
            // 50, and the short third page ends the loop.
            val listResult: ListResult<T> = getPage(resource, MAX_PAGE_SIZE, next, filter)
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}getAll(${resource.resourceName}): next: ${listResult.next}")
            }
            result.addAll(listResult.items)
            // A short page stops the loop even if the server supplied a next token. With exactly
            // 400 items and a next token on page two, a third request returns 0 items and ends the
            // loop.
            if ((!WITH_PAGINATION) || (listResult.next == null) ||
                (listResult.items.size < MAX_PAGE_SIZE)) {
                break
            }
            next = listResult.next
        } while (true)
        return result
    }

    // Throws IllegalArgumentException for any other page size before waiting on the rate limit or
    // sending anything.
    private fun <T> getPage(
        resource: ResourceMetadata<T>,
        pageSize: Int,
        next: String?,
        filter: String?
    ): ListResult<T> {
        if (!listOf(25, 50, 100, MAX_PAGE_SIZE).contains(pageSize)) {
            throw IllegalArgumentException("invalid pageSize: $pageSize")
        }
        enforceRateLimit()
        return runBlocking {
            // The next token is appended as given without encoding; only the filter is encoded.
            var paginationParams = if (WITH_PAGINATION) {
                "?pageSize=$pageSize" + (if (next != null) "&next=$next" else "")
            } else {
                ""
            }
            if (filter != null) {
                // URLEncoder applies form encoding, so spaces become "+" and "$", "'" and "="
                // become percent escapes.
                val encodedFilter = URLEncoder.encode(filter, StandardCharsets.UTF_8.toString())
                paginationParams = paginationParams + "&\$filter=$encodedFilter"
            }
            // Example: resource "events", size 200, no next token and filter "x eq 1" give
            // .../v0/events?pageSize=200&$filter=x+eq+1.
            val url = "${baseUrl}/v0/${resource.resourceName}$paginationParams"
            val httpResponse =
                try {
                    client.get {
                        url(url)
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer $accessToken")
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $url: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            if (httpResponse.status.value != HttpStatusCode.OK.value) {
                val responseBody = httpResponse.body<String>()
                logErrors("GET", url, null, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            }
            val jsonBody = httpResponse.body<String>()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}getPage(${resource.resourceName}): jsonBody: $jsonBody")
            }
            val jsonObject = JSONObject(jsonBody)
            // getJSONArray throws JSONException if the key is missing or null, so every resource
            // sent to getPage needs a non-null listName matching the server's array key.
            val itemsJsonArray = jsonObject.getJSONArray(resource.listName)
            // A missing "next" key means the last page; getAll also stops on this null.
            val nextPage = if (jsonObject.has("next")) jsonObject.getString("next") else null
            val itemsJson = itemsJsonArray.toString()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}getPage(${resource.resourceName}): itemsJson: $itemsJson")
                logger.trace("${logPrefix}getPage(${resource.resourceName}): next: $nextPage")
            }
            // The listType TypeToken makes Gson build elements of the resource class instead of
            // generic maps.
            val items: ArrayList<T> = gson.fromJson(itemsJson, resource.listType)
            ListResult(items, nextPage)
        }
    }

    // Shared single-object GET. 404 becomes null, 200 becomes a parsed object, and every other
    // status throws.
    private fun <T> get(resource: ResourceMetadata<T>, id: String): T? {
        enforceRateLimit()
        return runBlocking {
            // The suffix, when set, is appended as one more path segment; delete omits it.
            val url =
                "${baseUrl}/v0/${resource.resourceName}/$id${if (resource.suffix != null) "/${resource.suffix}" else ""}"
            val httpResponse =
                try {
                    client.get {
                        url(url)
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer $accessToken")
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $url: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            // Checked before the 200 test, so not-found is the only non-200 status that returns
            // normally.
            if (httpResponse.status.value == HttpStatusCode.NotFound.value) {
                return@runBlocking null
            }
            if (httpResponse.status.value != HttpStatusCode.OK.value) {
                val responseBody = httpResponse.body<String>()
                logErrors("GET", url, null, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            }
            val jsonBody = httpResponse.body<String>()
            if (logger.isTraceEnabled) {
                logger.trace("${logPrefix}get(${resource.resourceName}/$id): jsonBody: $jsonBody")
            }
            // Parse failures are logged with the raw JSON and rethrown unchanged.
            try {
                gson.fromJson(jsonBody, resource.clazz)
            } catch (e: Exception) {
                logger.warn("${logPrefix}get(${resource.resourceName}/$id): offending JSON: $jsonBody")
                throw e
            }
        }
    }

    // Writes all lines at warn level. Callers pass null as requestBody to leave the request out,
    // which GET and DELETE calls and authenticate do.
    private fun logErrors(
        method: String,
        url: String,
        requestBody: String?,
        httpResponse: HttpResponse,
        responseBody: String?
    ) {
        logger.warn(
            "${logPrefix}received status code ${httpResponse.status.value} invoking $method on $url"
        )
        if (requestBody != null) {
            logger.warn("${logPrefix}requestBody: $requestBody")
        }
        if (responseBody != null) {
            logger.warn("${logPrefix}responseBody: $responseBody")
        }
    }

    /** Create an instance, returning the ID. */
    private fun <T> create(resource: ResourceMetadata<T>, oContainer: Any): String {
        // oContainer is typed Any, so the body is whatever Gson makes of the object passed in, and
        // it is logged in full at info level.
        val requestBody = gson.toJson(oContainer)
        logger.info("${logPrefix}create(${resource.resourceName}): requestBody: $requestBody")
        enforceRateLimit()
        return runBlocking {
            val url = "${baseUrl}/v0/${resource.resourceName}"
            val httpResponse =
                try {
                    client.post {
                        url(url)
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer $accessToken")
                        contentType(ContentType.Application.Json)
                        setBody(requestBody)
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $url: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            // Only 201 Created counts as success; a 200 from this endpoint would be thrown as an
            // error.
            if (httpResponse.status.value != HttpStatusCode.Created.value) {
                val responseBody = httpResponse.body<String>()
                logErrors("POST", url, requestBody, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            } else {
                val location =
                    httpResponse.headers["Location"]
                        ?: throw DormakabaEvoApiInvocationException(
                            Exception("Location header not found in response")
                        )
                // The new ID is the last path segment of the Location header
                location.substringAfterLast('/')
            }
        }
    }

    /** Replace an existing instance, returning the resulting resource. */
    private fun <T> update(resource: ResourceMetadata<T>, id: String, oContainer: Any): T {
        // The body is logged in full at info level before the rate-limit wait.
        val requestBody = gson.toJson(oContainer)
        logger.info(
            "${logPrefix}update(${resource.resourceName}/$id): requestBody: $requestBody"
        )
        enforceRateLimit()
        return runBlocking {
            // Same URL shape as get, including the optional suffix, so reads and replacements
            // address the same path.
            val url =
                "${baseUrl}/v0/${resource.resourceName}/$id${if (resource.suffix != null) "/${resource.suffix}" else ""}"
            val httpResponse =
                try {
                    client.put {
                        url(url)
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer $accessToken")
                        contentType(ContentType.Application.Json)
                        setBody(requestBody)
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $url: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            // Requires 202 Accepted; a 200 or 204 is treated as an error.
            if (httpResponse.status.value != HttpStatusCode.Accepted.value) {
                val responseBody = httpResponse.body<String>()
                logErrors("PUT", url, requestBody, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            }
            val responseJsonBody = httpResponse.body<String>()
            // The 202 body must parse as the resource class; an empty body yields whatever Gson
            // returns for empty input.
            try {
                gson.fromJson(responseJsonBody, resource.clazz)
            } catch (e: Exception) {
                logger.warn(
                    "${logPrefix}update(${resource.resourceName}/$id): offending JSON: $responseJsonBody"
                )
                throw e
            }
        }
    }

    /** Delete an existing instance. */
    private fun <T> delete(resource: ResourceMetadata<T>, id: String) {
        // The URL never includes the suffix, unlike get and update.
        enforceRateLimit()
        runBlocking {
            val url = "${baseUrl}/v0/${resource.resourceName}/$id"
            val httpResponse =
                try {
                    client.delete {
                        url(url)
                        header("X-Api-Key", apiKey)
                        header("X-Tenant-Id", tenantId)
                        header("Authorization", "Bearer $accessToken")
                    }
                } catch (e: Exception) {
                    logger.info("${logPrefix}Unable to invoke $url: $e")
                    throw DormakabaEvoApiInvocationException(e)
                }
            // Only 204 counts as success, so deleting an ID that is already gone throws with the
            // server's status.
            if (httpResponse.status.value != HttpStatusCode.NoContent.value) {
                val responseBody = httpResponse.body<String>()
                logErrors("DELETE", url, null, httpResponse, responseBody)
                throw HttpStatusCodeException(httpResponse.status.value, httpResponse.status.description, responseBody)
            }
        }
    }
}
