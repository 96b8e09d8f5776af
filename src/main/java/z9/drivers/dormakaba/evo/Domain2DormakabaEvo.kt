/*
 * Translates between the access-control domain model and the dormakaba EVO cloud API in both
 * directions. Doors, sites and credentials with their permissions go out as API objects. API
 * events come back as EvtBuilder instances, plus battery state changes on the matching Door.
 * Outbound credential conversion tries mobile, then RFID, then PIN; permission building walks each
 * PrivBinding, expands device groups into doors, narrows the effective/expires window and attaches
 * weekly schedules. Inbound events are parsed from their JSON description with one shared Gson,
 * mapped to event codes, and tied to a local Door, a cached AccessDevice or the API controller,
 * and to a Cred found through sync state. SkipDomainObjectException marks objects that do not
 * apply and UnconvertableDomainObjectException marks data that cannot be mapped; several loops
 * catch these, log and continue with the next item.
 */
@file:JvmName("Domain2DormakabaEvoKt")

package z9.drivers.dormakaba.evo

import com.google.gson.Gson
import java.io.Serializable
import java.math.BigDecimal
import java.math.BigInteger
import java.sql.Time
import java.util.Date
import java.util.HashSet
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.commondata.CommonScheds
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CookedValueDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.SchedHardwareSupport
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessDeniedReason
import z9.drivers.access.AccessTransaction
import z9.drivers.access.DerivedDoorAccessRestrictions
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceConfiguration
import z9.drivers.dormakaba.evo.api.om.AccessDeviceVolume
import z9.drivers.dormakaba.evo.api.om.CloudEventAction
import z9.drivers.dormakaba.evo.api.om.CloudEventDescription
import z9.drivers.dormakaba.evo.api.om.Credential
import z9.drivers.dormakaba.evo.api.om.CredentialCode
import z9.drivers.dormakaba.evo.api.om.CredentialCodeInformation
import z9.drivers.dormakaba.evo.api.om.CredentialConfiguration
import z9.drivers.dormakaba.evo.api.om.CredentialIdentifierType
import z9.drivers.dormakaba.evo.api.om.CredentialMobile
import z9.drivers.dormakaba.evo.api.om.CredentialMobileIdentifierType
import z9.drivers.dormakaba.evo.api.om.CredentialMobileInformation
import z9.drivers.dormakaba.evo.api.om.CredentialOperationMode
import z9.drivers.dormakaba.evo.api.om.CredentialRFID
import z9.drivers.dormakaba.evo.api.om.CredentialRFIDInformation
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.DayOfWeek
import z9.drivers.dormakaba.evo.api.om.DeviceEventAction
import z9.drivers.dormakaba.evo.api.om.DeviceEventDescription
import z9.drivers.dormakaba.evo.api.om.DormakabaEvoJson
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.dormakaba.evo.api.om.EventOrigin
import z9.drivers.dormakaba.evo.api.om.OneTouchRelock
import z9.drivers.dormakaba.evo.api.om.Permission
import z9.drivers.dormakaba.evo.api.om.PermissionSchedule
import z9.drivers.dormakaba.evo.api.om.PermissionWithAccessDeviceId
import z9.drivers.dormakaba.evo.api.om.Site
import z9.drivers.dormakaba.evo.om.DormakabaEvoAccessDeviceVolume
import z9.drivers.dormakaba.evo.om.DormakabaEvoCredentialOperationMode
import z9.drivers.dormakaba.evo.om.DormakabaEvoDoorDevModConfig
import z9.drivers.sync.SyncStateTracker
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivBinding
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.credholder.CredHolderPhone
import z9.om.credholder.CredHolderPhoneType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevModConfig
import z9.om.dev.DevModConfigType
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.BatteryState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedRestriction
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.CredRef
import z9.xml.DevRef
import z9.xml.DoorRef
import z9.xml.PrivRef

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Domain2DormakabaEvo::class.java, "z9.drivers.dormakaba.evo", "Domain2DormakabaEvo")

/**
 * Strike time in milliseconds, used when the door config has none; toAccessDevice rounds it up to
 * whole seconds, so this default gives 5.
 */
const val DEFAULT_STRIKE_TIME = 5000
/**
 * Target PIN length for CredentialCode; toCredentialCode left-pads shorter PINs with '0' to reach
 * it.
 */
const val REQUIRED_PIN_DIGITS = 6
const val LEFT_PAD_SHORT_PINS_WITH_ZERO = true
/**
 * A permission start more than this many days before the current time is replaced with null before
 * sending; see isEffectiveOutsideBackdateWindow.
 */
const val MAX_BACKDATE_DAYS = 2
/**
 * batteryStateEx values that count as healthy. checkBatteryOkAfterRestart tests against this set,
 * and updateDeviceBatteryFromEvent maps the same three strings to BATTERY_OK in its own when.
 */
val BATTERY_STATE_EX_OK_VALUES: Set<String> = setOf("Good", "Medium", "Excellent")
const val SUPPRESS_CONSTRUCTION_MODE_ACCESS_GRANTS = false

/**
 * True when the date is earlier than now minus MAX_BACKDATE_DAYS, using a DateTime in the default
 * zone. With the value 2, an effective date three days ago returns true and one a day ago returns
 * false.
 */
private fun isEffectiveOutsideBackdateWindow(effective: Date): Boolean {
    val cutoff = DateTime().minusDays(MAX_BACKDATE_DAYS).toDate()
    return effective.before(cutoff)
}

/**
 * For a zone whose standard offset is minus five hours the result is "-05:00", so times never
 * shift for daylight saving. A zone whose standard offset has changed since the epoch keeps the
 * epoch value. An unknown id makes forID throw.
 */
fun convertToTimeZoneWithoutDST(timeZoneId: String): String {
    // Fixed-offset zone built from the zone's standard offset at the epoch
    val originalTimeZone = DateTimeZone.forID(timeZoneId)
    val originalOffset = originalTimeZone.getStandardOffset(0)
    val timeZoneWithoutDST = DateTimeZone.forOffsetMillis(originalOffset)
    return timeZoneWithoutDST.id
}

/**
 * Holds no per-call state. mobileAppId is copied into every mobile credential, logPrefix starts
 * log lines, and the Gson below is built once and reused by every event method.
 */
class Domain2DormakabaEvo(
        private val mobileAppId: Int,
        private val logPrefix: String,
) {

    /**
     * Parses both CloudEventDescription and DeviceEventDescription out of Event.description.
     */
    val gson_EventDescription: Gson = DormakabaEvoJson.buildGson_EventDescription()

    /**
     * Missing address fields fall back to "USA" for country and "Unknown" for state, while zipcode
     * stays null. A null streetAddr takes all three fallbacks.
     */
    fun toSite(site: z9.om.Site): Site {
        return Site(
                name = site.name,
                country = site.streetAddr?.country ?: "USA",
                state = site.streetAddr?.stateProvince ?: "Unknown",
                zipcode = site.streetAddr?.postalCode,
        )
    }

    /**
     * Builds the create/update payload for a Door. A wrong platform, no site, or a site without
     * externalId throws UnconvertableDomainObjectException rather than a skip, so the caller sees
     * these as errors.
     */
    fun toAccessDevice(door: Door): AccessDevice {
        if (door.devPlatform != DevPlatform.DORMAKABA_EVO) {
            throw UnconvertableDomainObjectException("Door does not have devPlatform ${DevPlatform.DORMAKABA_EVO}: ${door.devPlatform}")
        }
        val site: z9.om.Site = door.site
                ?: throw UnconvertableDomainObjectException("Door does not have a site")
        val externalSiteId: String = site.externalId
                ?: throw UnconvertableDomainObjectException("Site does not have an externalId")
        // The door's time zone, falling back to the JVM default zone id. When the door ignores
        // daylight saving, it is replaced by a fixed standard offset.
        var timeZoneId: String? = DbFacade.getTimeZone(door, DateTimeZone.getDefault().id)
        if (NullSafe.equals(door.ignoreDaylightSavings, true)) {
            timeZoneId = convertToTimeZoneWithoutDST(timeZoneId!!)
        }
        // Strike time in ms rounded up to whole seconds: 5000 gives 5, 2500 gives 2 + 1 = 3, and
        // 999 gives 0 + 1 = 1.
        val unlockDurationSecs: Int = (door.doorConfig.strikeTime ?: DEFAULT_STRIKE_TIME).let {
            (it / 1000) + (if ((it % 1000) > 0) 1 else 0)
        }
        val devModConfig: DevModConfig? = door.devModConfig
        // Only a config of type DOOR_DORMAKABA_EVO is cast. For any other or missing config a
        // warning is logged, and keyCodeEnabled, oneTouchRelock, volume and
        // credentialOperationMode are then all sent as null, while name, unlock time and zone are
        // still filled.
        val doorDevModConfig: DormakabaEvoDoorDevModConfig? =
                if (devModConfig != null && devModConfig.type == DevModConfigType.DOOR_DORMAKABA_EVO) {
                    ObjectModel.proxySafeCast(
                            devModConfig,
                            DormakabaEvoDoorDevModConfig::class.java
                    )
                } else {
                    logger.warn("$logPrefix: toAccessDevice: ${DoorRef(door)} does not have a DormakabaEvoDoorDevModConfig")
                    null
                }
        // Only the external site id and the configuration are filled; the other two positional
        // arguments are passed as null.
        return AccessDevice(
                null,
                externalSiteId,
                null,
                AccessDeviceConfiguration(
                        name = door.name,
                        keyCodeEnabled = doorDevModConfig?.keyCodeEnabled,
                        oneTouchRelock = toOneTouchRelock(doorDevModConfig?.oneTouchRelock),
                        volume = toAccessDeviceVolume(doorDevModConfig?.volume),
                        unlockDurationSecs = unlockDurationSecs,
                        timeZoneId = timeZoneId,
                        credentialOperationMode = toCredentialOperationMode(doorDevModConfig?.credentialOperationMode),
                ),
        )
    }

    /**
     * Null maps to null, so an unset flag stays distinct from false.
     */
    fun toOneTouchRelock(b: Boolean?): OneTouchRelock? =
            when (b) {
                null -> null
                true -> OneTouchRelock.ON
                false -> OneTouchRelock.OFF
            }

    /**
     * One-to-one enum mappings like this one and the next: null stays null, and the when has to
     * cover every constant.
     */
    fun toAccessDeviceVolume(e: DormakabaEvoAccessDeviceVolume?): AccessDeviceVolume? =
            when (e) {
                null -> null
                DormakabaEvoAccessDeviceVolume.LOW -> AccessDeviceVolume.LOW
                DormakabaEvoAccessDeviceVolume.MEDIUM -> AccessDeviceVolume.MEDIUM
                DormakabaEvoAccessDeviceVolume.HIGH -> AccessDeviceVolume.HIGH
            }

    fun toCredentialOperationMode(e: DormakabaEvoCredentialOperationMode?): CredentialOperationMode? =
            when (e) {
                null -> null
                DormakabaEvoCredentialOperationMode.ONLINE -> CredentialOperationMode.ONLINE
                DormakabaEvoCredentialOperationMode.OFFLINE -> CredentialOperationMode.OFFLINE
            }

    /**
     * Only the cred name is carried; the other two configuration fields are left null.
     */
    fun toCredentialConfiguration(cred: Cred): CredentialConfiguration =
            CredentialConfiguration(cred.name, null, null)

    /**
     * Shared gate for all three credential types. A disabled cred, or one whose expiry is already
     * past, throws SkipDomainObjectException. A null expiry means no limit and passes.
     */
    private fun checkCredValidity(cred: Cred) {
        if (!cred.enabled) {
            throw SkipDomainObjectException("Cred is not enabled")
        }
        val expires: Date? = AccessTransaction.getExpires(cred)
        if (expires != null && expires.before(Date())) {
            throw SkipDomainObjectException("Cred is expired")
        }
    }

    /**
     * Requires a non-blank PIN and pinUnique exactly true, so a null pinUnique is treated like
     * false. Validity is checked first, so a disabled cred is skipped even when it has a usable
     * PIN.
     */
    fun toCredentialCode(cred: Cred): CredentialCode {
        checkCredValidity(cred)
        var pin: String? = DbFacade.getPin(cred)
        if (pin.isNullOrBlank()) {
            throw SkipDomainObjectException("Cred does not have a pin")
        }
        val pinUnique: Boolean? = DbFacade.getPinUnique(cred)
        if (pinUnique != true) {
            throw SkipDomainObjectException("Cred is not pinUnique")
        }
        // padStart only lengthens: "1234" becomes "001234", and a seven-digit PIN is sent
        // unchanged.
        if (pin.length != REQUIRED_PIN_DIGITS) {
            pin = pin.padStart(REQUIRED_PIN_DIGITS, '0')
        }
        return CredentialCode(
                information = CredentialCodeInformation(
                        pin
                ),
        ).apply {
            configuration = toCredentialConfiguration(cred)
        }
    }

    /**
     * The template chain credTemplate → cardPinTemplate → credTechnology must end at
     * DORMAKABA_EVO_RFID. Each missing link throws SkipDomainObjectException, so toCredential
     * moves on to the PIN path.
     */
    fun toCredentialRFID(cred: Cred): CredentialRFID {
        val credTemplate = cred.credTemplate
                ?: throw SkipDomainObjectException("Cred does not have a credTemplate")
        val cardPinTemplate = credTemplate.cardPinTemplate
                ?: throw SkipDomainObjectException("CredTemplate does not have a cardPinTemplate")
        val credTechnology = cardPinTemplate.credTechnology
                ?: throw SkipDomainObjectException("CardPinTemplate does not have a credTechnology")
        if (credTechnology != CredTechnology.DORMAKABA_EVO_RFID) {
            throw SkipDomainObjectException("CredTechnology is not ${CredTechnology.DORMAKABA_EVO_RFID}: $credTechnology")
        }
        checkCredValidity(cred)
        val credNum: BigInteger = cred.cardPin?.credNum
                ?: throw SkipDomainObjectException("Cred does not have a credNum")
        // The card number becomes lowercase hex, left-padded with '0' to 20 characters. For
        // example, 255 becomes eighteen zeros followed by "ff". A number needing more than 20 hex
        // digits is not truncated.
        val credNumHex: String = credNum.toString(16)
        val credNumHexPadded: String = credNumHex.padStart(20, '0')
        return CredentialRFID(
                information = CredentialRFIDInformation(credNumHexPadded),
        ).apply {
            configuration = toCredentialConfiguration(cred)
        }
    }

    /**
     * As on the RFID path, the template technology is checked before validity, so disabled or
     * expired mobile creds are skipped.
     */
    fun toCredentialMobile(cred: Cred): CredentialMobile {
        val credTemplate = cred.credTemplate
                ?: throw SkipDomainObjectException("Cred does not have a credTemplate")
        val cardPinTemplate = credTemplate.cardPinTemplate
                ?: throw SkipDomainObjectException("CredTemplate does not have a cardPinTemplate")
        val credTechnology = cardPinTemplate.credTechnology
                ?: throw SkipDomainObjectException("CardPinTemplate does not have a credTechnology")
        if (credTechnology != CredTechnology.DORMAKABA_EVO_MOBILE) {
            throw SkipDomainObjectException("CredTechnology is not ${CredTechnology.DORMAKABA_EVO_MOBILE}: $credTechnology")
        }
        checkCredValidity(cred)
        // A MOBILE phone number wins over a HOME email; with neither, the cred is skipped.
        val phoneNumber = getPhoneNumber(cred)
        val emailAddress = getEmailAddress(cred)
        val identifier: String
        val identifierType: CredentialMobileIdentifierType
        if (phoneNumber != null) {
            identifier = phoneNumber
            identifierType = CredentialMobileIdentifierType.PHONE
        } else if (emailAddress != null) {
            identifier = emailAddress
            identifierType = CredentialMobileIdentifierType.EMAIL
        } else {
            throw SkipDomainObjectException("CredHolder has no mobile phone number or email address")
        }
        // mobileAppId comes from the constructor, so every mobile credential from one converter
        // instance carries the same app id.
        return CredentialMobile(
                information = CredentialMobileInformation(
                        identifier = identifier,
                        identifierType = identifierType,
                        mobileAppId = mobileAppId,
                )
        ).apply {
            configuration = toCredentialConfiguration(cred)
        }
    }

    /**
     * Tries mobile, then RFID, then PIN, and returns the first that succeeds. Skip exceptions are
     * logged at debug and Unconvertable ones at warn before the next attempt; any other exception
     * propagates at once. A cred with both an RFID template and a PIN therefore becomes an RFID
     * credential, and its PIN is not sent.
     */
    fun toCredential(cred: Cred): Credential {
        try {
            return toCredentialMobile(cred)
        } catch (sde: SkipDomainObjectException) {
            logger.debug("$logPrefix: toCredentialMobile: $sde")
        } catch (dne: UnconvertableDomainObjectException) {
            logger.warn("$logPrefix: toCredentialMobile: $dne")
        }
        try {
            return toCredentialRFID(cred)
        } catch (sde: SkipDomainObjectException) {
            logger.debug("$logPrefix: toCredentialRFID: $sde")
        } catch (dne: UnconvertableDomainObjectException) {
            logger.warn("$logPrefix: toCredentialRFID: $dne")
        }
        try {
            return toCredentialCode(cred)
        } catch (sde: SkipDomainObjectException) {
            logger.debug("$logPrefix: toCredentialCode: $sde")
        } catch (dne: UnconvertableDomainObjectException) {
            logger.warn("$logPrefix: toCredentialCode: $dne")
        }

        // Reached only when all three attempts failed with one of the two caught exceptions.
        throw SkipDomainObjectException("Unable to convert Cred to Credential: ${CredRef(cred)}")
    }

    /**
     * The credential conversion runs first, so a cred that fits no type throws before any
     * permission work. The permission list may be empty when every binding was skipped.
     */
    fun toCredentialWithUnboundPermissions(src: Cred): CredentialWithPermissions {
        val result = CredentialWithPermissions(
                credential = toCredential(src),
                permissions = toUnboundPermissionWithAccessDeviceIds(src),
        )
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}toCredentialWithUnboundPermissions: ${CredRef(src)}: returning $result")
        }
        return result
    }

    /**
     * Converts each PrivBinding of the cred independently. A binding that throws either exception
     * is logged at info and contributes nothing, while the others still add their permissions.
     */
    private fun toUnboundPermissionWithAccessDeviceIds(src: Cred): List<PermissionWithAccessDeviceId> {
        val result = mutableListOf<PermissionWithAccessDeviceId>()
        val privBindings: Set<PrivBinding> = DbFacade.getPrivBindings(src)
        logger.info("${logPrefix}toUnboundPermissionWithAccessDeviceIds: ${CredRef(src)}: privBindings.size=${privBindings.size}")
        privBindings.forEach { pb: PrivBinding ->
            try {
                result.addAll(toUnboundPermissionWithAccessDeviceIds(src, pb))
            } catch (sde: SkipDomainObjectException) {
                logger.info("${logPrefix}toUnboundPermissionWithAccessDeviceIds: ${CredRef(src)}: pb.unid=${pb.unid}: $sde")
            } catch (dne: UnconvertableDomainObjectException) {
                logger.info("${logPrefix}toUnboundPermissionWithAccessDeviceIds: ${CredRef(src)}: pb.unid=${pb.unid}: $dne")
            }
        }
        return result
    }

    /**
     * A device target takes precedence: when devAsDoorAccessPriv is set, priv is never looked at.
     * The window starts from the cred's own effective/expires and is narrowed by the binding's,
     * taking the later start and the earlier end. Example: cred effective ten days ago and binding
     * effective yesterday gives yesterday; cred expiring in a month and binding expiring next week
     * gives next week.
     */
    private fun toUnboundPermissionWithAccessDeviceIds(src: Cred, pb: PrivBinding): List<PermissionWithAccessDeviceId> {
        logger.info("${logPrefix}toUnboundPermissionWithAccessDeviceIds: ${CredRef(src)}: pb.unid=${pb.unid}, pb.devAsDoorAccessPriv=${pb.devAsDoorAccessPriv != null}, pb.priv=${pb.priv != null}")
        pb.devAsDoorAccessPriv?.let { devAsDoorAccessPriv: Dev ->
            var effective: Date? = AccessTransaction.getEffective(src)
            var expires: Date? = AccessTransaction.getExpires(src)

            if (pb.effective != null && (effective == null || pb.effective!!.after(effective))) {
                effective = pb.effective
            }
            if (pb.expires != null && (expires == null || pb.expires!!.before(expires))) {
                expires = pb.expires
            }

            // Runs after narrowing, so it judges the final start. A start five days ago becomes
            // null; a start one day ago is kept.
            if (effective != null && isEffectiveOutsideBackdateWindow(effective)) {
                effective = null
            }

            // Each group member is checked on its own. A member that fails checkDormakabaEvoDoor
            // is logged and left out without affecting the others, and all member doors share the
            // same window.
            if (devAsDoorAccessPriv.devType == DevType.DEV_GROUP) {
                val devGroup: DevGroup = ObjectModel.proxySafeCast(devAsDoorAccessPriv, DevGroup::class.java)
                val result = mutableListOf<PermissionWithAccessDeviceId>()
                flattenDevGroupToDoors(devGroup).forEach { door: Door ->
                    try {
                        checkDormakabaEvoDoor(door, requireExternalId = true)
                        result.add(toPermissionWithAccessDeviceId(
                                cred = src,
                                door = door,
                                effective = effective,
                                expires = expires,
                        ))
                    } catch (sde: SkipDomainObjectException) {
                        logger.info("${logPrefix}toUnboundPermissionWithAccessDeviceIds: ${CredRef(src)}: pb.unid=${pb.unid}: DevGroup member: $sde")
                    }
                }
                return result
            } else {
                // The check comes before the cast and throws for a non-door, non-EVO or id-less
                // device. The outer loop then logs and drops the whole binding.
                checkDormakabaEvoDoor(devAsDoorAccessPriv, requireExternalId = true)
                val door = ObjectModel.proxySafeCast(devAsDoorAccessPriv, Door::class.java)
                return listOf(
                        toPermissionWithAccessDeviceId(
                                cred = src,
                                door = door,
                                effective = effective,
                                expires = expires,
                        )
                )
            }
        }
        pb.priv?.let { priv: Priv ->
            return toUnboundPermissionWithAccessDeviceIds(src, pb, priv)
        }
        // Neither target is present; the caller logs this and drops the binding.
        throw SkipDomainObjectException("no devAsDoorAccessPriv or priv")
    }

    /**
     * Only DOOR privs are expanded. Each element runs in its own try, so a failing element is
     * logged and skipped while the rest still produce permissions. Group elements expand to their
     * doors; other elements go through the single-door method below.
     */
    private fun toUnboundPermissionWithAccessDeviceIds(src: Cred, pb: PrivBinding, priv: Priv): List<PermissionWithAccessDeviceId> {
        if (priv.privType != PrivType.DOOR) {
            throw SkipDomainObjectException("PrivType ${priv.privType}")
        }
        val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)
        val result = mutableListOf<PermissionWithAccessDeviceId>()
        doorAccessPriv.elements.forEach { dape: DoorAccessPrivElement ->
            try {
                if (dape.devGroup != null) {
                    val devGroup = ObjectModel.proxySafeCast(dape.devGroup, DevGroup::class.java)
                    // The window has three layers here: cred, then binding, then the
                    // DoorAccessPriv itself, and each can push the start later or the end earlier.
                    // Example: cred expires in a month, binding has no expiry, priv expires in two
                    // weeks; the result expires in two weeks.
                    var effective: Date? = AccessTransaction.getEffective(src)
                    var expires: Date? = AccessTransaction.getExpires(src)

                    if (pb.effective != null && (effective == null || pb.effective!!.after(effective))) {
                        effective = pb.effective
                    }
                    if (pb.expires != null && (expires == null || pb.expires!!.before(expires))) {
                        expires = pb.expires
                    }

                    if (doorAccessPriv.effective != null && (effective == null || doorAccessPriv.effective!!.after(effective))) {
                        effective = doorAccessPriv.effective
                    }
                    if (doorAccessPriv.expires != null && (expires == null || doorAccessPriv.expires!!.before(expires))) {
                        expires = doorAccessPriv.expires
                    }

                    if (effective != null && isEffectiveOutsideBackdateWindow(effective)) {
                        effective = null
                    }

                    // A member that fails the check is logged with the priv reference and skipped.
                    // An UnconvertableDomainObjectException from a member is not caught here: it
                    // ends this element at the outer catch, and doors already added stay in the
                    // result.
                    flattenDevGroupToDoors(devGroup).forEach { door: Door ->
                        try {
                            checkDormakabaEvoDoor(door, requireExternalId = true)
                            result.add(
                                    toPermissionWithAccessDeviceId(
                                            cred = src,
                                            door = door,
                                            effective = effective,
                                            expires = expires,
                                    )
                            )
                        } catch (sde: SkipDomainObjectException) {
                            logger.info("${logPrefix}toUnboundPermissionWithAccessDeviceIds: ${CredRef(src)}: pb.unid=${pb.unid}: ${PrivRef(priv)}: DevGroup member: $sde")
                        }
                    }
                } else {
                    result.add(toUnboundPermissionWithAccessDeviceId(
                            src = src,
                            pb = pb,
                            doorAccessPriv = doorAccessPriv,
                            dape = dape,
                    ))
                }
            } catch (sde: SkipDomainObjectException) {
                logger.info("${logPrefix}toUnboundPermissionWithAccessDeviceIds: ${CredRef(src)}: pb.unid=${pb.unid}: ${PrivRef(priv)}: $sde")
            } catch (dne: UnconvertableDomainObjectException) {
                logger.info("${logPrefix}toUnboundPermissionWithAccessDeviceIds: ${CredRef(src)}: pb.unid=${pb.unid}: ${PrivRef(priv)}: $dne")
            }
        }
        return result
    }

    /**
     * Applies the same three-layer narrowing as the group branch, for an element that names one
     * door. The door check runs before any dates are computed, so a non-EVO or id-less door skips
     * the element.
     */
    private fun toUnboundPermissionWithAccessDeviceId(
            src: Cred,
            pb: PrivBinding,
            doorAccessPriv: DoorAccessPriv,
            dape: DoorAccessPrivElement,
    ): PermissionWithAccessDeviceId {
        val door: Door = dape.door
        checkDormakabaEvoDoor(door, requireExternalId = true)

        var effective: Date? = AccessTransaction.getEffective(src)
        var expires: Date? = AccessTransaction.getExpires(src)

        if (pb.effective != null && (effective == null || pb.effective!!.after(effective))) {
            effective = pb.effective
        }
        if (pb.expires != null && (expires == null || pb.expires!!.before(expires))) {
            expires = pb.expires
        }

        if (doorAccessPriv.effective != null && (effective == null || doorAccessPriv.effective!!.after(effective))) {
            effective = doorAccessPriv.effective
        }
        if (doorAccessPriv.expires != null && (expires == null || doorAccessPriv.expires!!.before(expires))) {
            expires = doorAccessPriv.expires
        }

        if (effective != null && isEffectiveOutsideBackdateWindow(effective)) {
            effective = null
        }

        return toPermissionWithAccessDeviceId(
                cred = src,
                door = door,
                effective = effective,
                expires = expires,
        )
    }

    /**
     * Only MOBILE-type phones count. A blank final pick yields null even when an earlier mobile
     * number was non-blank. The number is returned in its stored format.
     */
    private fun getPhoneNumber(cred: Cred): String? {
        val credHolder = cred.credHolder ?: return null
        var phoneNumber: String? = null
        for (phone: CredHolderPhone in credHolder.phones) {
            if (phone.type == CredHolderPhoneType.MOBILE) {
                // If there are multiple mobile phone numbers, the last one wins.
                phoneNumber = phone.phoneNumber
            }
        }
        if (phoneNumber.isNullOrBlank()) {
            return null
        }

        return phoneNumber  // TODO: convert to E.164?
    }

    /**
     * Only HOME emails count, by the same last-pick rule, and a blank result becomes null.
     */
    private fun getEmailAddress(cred: Cred): String? {
        val credHolder = cred.credHolder ?: return null
        var emailAddress: String? = null
        for (email: CredHolderEmail in credHolder.emails) {
            if (email.type == CredHolderEmailType.HOME) {
                // If there are multiple home emails, the last one wins. (Same dirt-simple logic as phoneNumber above.)
                emailAddress = email.emailAddress
            }
        }
        if (emailAddress.isNullOrBlank()) {
            return null
        }

        return emailAddress
    }

    /**
     * Builds one door permission. computeDerivedDoorAccessRestrictions works from the current time
     * with EXPIRES_ONLY. When it returns true and the restriction is not never, it becomes weekly
     * PermissionSchedule entries, and a null sched counts as 24/7. When it returns false, or the
     * restriction is never, schedule stays empty and denial reasons are only logged. The
     * permission is returned either way with the effective/expires passed in.
     */
    fun toPermissionWithAccessDeviceId(
            cred: Cred,
            door: Door,
            effective: Date?,
            expires: Date?,
    ): PermissionWithAccessDeviceId {
        val schedule = mutableListOf<PermissionSchedule>()  // starts out empty
        val derivedDoorAccessRestrictions = DerivedDoorAccessRestrictions()
        val accessDeniedReasons = mutableListOf<AccessDeniedReason>()

        if (DoorAccessTransaction.computeDerivedDoorAccessRestrictions(
                        cred,
                        door,
                        derivedDoorAccessRestrictions,
                        DateTime(),
                        DerivedDoorAccessRestrictions.EffectiveExpiresApplication.EXPIRES_ONLY,
                        accessDeniedReasons,
                )) {
            val schedRestriction: SchedRestriction = derivedDoorAccessRestrictions.schedRestriction
            if (!schedRestriction.isNever) {
                // =============================================================
                // TODO:  use pre-validate step to reject schedRestriction.invert = true
                // =============================================================
                if (NullSafe.equals(schedRestriction.invert, true)) {
                    // An inverted restriction throws instead of being converted; callers catch
                    // this per element or per binding.
                    throw UnconvertableDomainObjectException("schedRestriction.invert is true")
                }
                val sched: Sched = schedRestriction.sched ?: CommonScheds.EXPLICIT_24_7()
                toPermissionSchedules(sched, schedule)  // adds possibly multiple PermissionSchedule objects to `schedule`
            }
        } else {
            accessDeniedReasons.forEach { accessDeniedReason: AccessDeniedReason ->
                logger.info("$logPrefix: toPermissionWithAccessDeviceId: ${CredRef(cred)}: ${DoorRef(door)}: accessDeniedReason=$accessDeniedReason")
            }
        }

        // privacyOverride comes from the cred's privacyExempt modifier and may be null.
        val doorAccessModifiers: DoorAccessModifiers = AccessTransaction.getDoorAccessModifiers(cred)
        val privacyOverride: Boolean? = doorAccessModifiers.privacyExempt

        return PermissionWithAccessDeviceId(
                accessDeviceId = door.externalId!!,
                permission = Permission(
                        effective = effective,
                        expires = expires,
                        schedule = schedule,
                        privacyOverride = privacyOverride,
                ),
        )
    }

    /**
     * Appends to the caller's list rather than returning one. Any exception from
     * requireBasicWeeklySched escapes. A per-element UnconvertableDomainObjectException is logged
     * and that element dropped, so the list can end up shorter than sched.elements.
     */
    fun toPermissionSchedules(sched: Sched, permissionSchedules: MutableList<PermissionSchedule>) {
        SchedHardwareSupport.requireBasicWeeklySched(sched)
        for (schedElement: SchedElement in sched.elements) {
            val ps: PermissionSchedule? =
                    try {
                        toPermissionSchedule(schedElement)
                    } catch (dne: UnconvertableDomainObjectException) {
                        logger.warn("$logPrefix: toPermissionSchedules: $dne")
                        null
                    }
            if (ps != null) {
                permissionSchedules.add(ps)
            }
        }
    }

    /**
     * Start and stop are truncated to the minute, and the days keep the set's iteration order.
     */
    fun toPermissionSchedule(schedElement: SchedElement): PermissionSchedule {
        return PermissionSchedule(
                daysOfWeek = toDaysOfWeek(schedElement.schedDays),
                startTime = zeroSeconds(schedElement.start),
                finishTime = zeroSeconds(schedElement.stop),
        )
    }

    /**
     * Rounds down to the whole minute with floorDiv, which also rounds negative values down.
     * 3,725,000 ms gives 62 × 60,000 = 3,720,000, and -30,000 gives -60,000 rather than 0.
     */
    fun zeroSeconds(time: Time): Time =
            Time(Math.floorDiv(time.time, 60000L) * 60000)

    /**
     * An empty set gives an empty list.
     */
    fun toDaysOfWeek(schedDays: Set<SchedDay>): List<DayOfWeek> {
        val result = mutableListOf<DayOfWeek>()
        schedDays.forEach { schedDay: SchedDay ->
            result.add(toDayOfWeek(schedDay))
        }
        return result
    }

    fun toDayOfWeek(schedDay: SchedDay): DayOfWeek =
            when (schedDay) {
                SchedDay.MON -> DayOfWeek.MO
                SchedDay.TUES -> DayOfWeek.TU
                SchedDay.WED -> DayOfWeek.WE
                SchedDay.THUR -> DayOfWeek.TH
                SchedDay.FRI -> DayOfWeek.FR
                SchedDay.SAT -> DayOfWeek.SA
                SchedDay.SUN -> DayOfWeek.SU
            }

    /**
     * Dispatches on origin to fill code, device and cred, then stamps the hardware time and uses
     * the event id as externalId. The EXTERNAL check must come after dispatch because the code is
     * only set there; for such events the API event name becomes the text. A controller ref is set
     * only when dispatch left none.
     */
    fun toEvtBuilder(
            event: Event,
            session: Session,
            cache: DormakabaEvoApiCache,
            syncStateTracker: SyncStateTracker,
            apiControllerRef: EvtDevRef,
            accountRef: EvtAccountRef?,
    ): EvtBuilder {
        val b = EvtBuilder()

        when (event.origin) {
            EventOrigin.DEVICE_EVENT -> {
                toEvtBuilder_Device(
                        event = event,
                        b = b,
                        session = session,
                        cache = cache,
                        syncStateTracker = syncStateTracker,
                        accountRef = accountRef,
                )
            }
            EventOrigin.CLOUD_EVENT -> {
                toEvtBuilder_Cloud(
                        event = event,
                        b = b,
                        session = session,
                        cache = cache,
                        apiControllerRef = apiControllerRef,
                        accountRef = accountRef,
                )
            }
        }
        b.hwDateTime(DateTime(event.date))
        b.externalId(event.id)
        if (b.evt.evtCode == EvtCode.EXTERNAL) {
            b.externalEvtCodeText(event.name)
        }
        if (b.evt.evtControllerRef == null) {
            b.evtControllerRef(apiControllerRef)
        }
        return b
    }

    /**
     * Parses batteryLevel and batteryStateEx from a device event description
     * and persists them via DbFacade.changeDevAspectState.
     * The batteryLevel cooked value is always passed, regardless of batteryStateEx.
     */
    fun updateDeviceBatteryFromEvent(event: Event, session: Session, dbFacade: DbFacade) {
        // Only device events carry battery fields. It returns without writing when the JSON fails
        // to parse, deviceId is missing, the door is unknown, or neither battery field is present.
        if (event.origin != EventOrigin.DEVICE_EVENT) return

        val description: DeviceEventDescription = try {
            gson_EventDescription.fromJson(event.description, DeviceEventDescription::class.java)
        } catch (ignored: Exception) {
            return  // malformed JSON: don't update battery
        }

        val externalDeviceId: String = description.deviceId ?: return
        val batteryLevelStr: String? = description.batteryLevel
        // A non-numeric level becomes null instead of failing: "3.1" gives 3.1, but "n/a" gives
        // null.
        val batteryLevel: Double? = batteryLevelStr?.toDoubleOrNull()
        val batteryStateExStr: String? = description.batteryStateEx

        // If neither field is present there is nothing to record.
        if (batteryLevel == null && batteryStateExStr == null) return

        val doorDev: Dev? = DbFacade.findDevByExternalId(session, externalDeviceId, DevPlatform.DORMAKABA_EVO, DevType.DOOR)
        if (doorDev == null) return

        val door: Door = ObjectModel.proxySafeCast(doorDev, Door::class.java)

        // Maps the three healthy strings to BATTERY_OK and "Critical" to BATTERY_LOW. Anything
        // else, including null, leaves batteryState null, which is still passed to
        // BatteryStateDelta.
        val batteryState: BatteryState? = when (batteryStateExStr) {
            "Excellent", "Good", "Medium" -> BatteryState.BATTERY_OK
            "Critical" -> BatteryState.BATTERY_LOW
            else -> null  // Unknown or missing
        }

        // Level text with a volt suffix for the EXTERNAL_0 data aspect: 3.1 gives "3.1 V". It is
        // null when the level did not parse.
        val batteryVoltageStr: String? = batteryLevel?.let { "$it V" }
        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}updateDeviceBatteryFromEvent: deviceId=$externalDeviceId batteryLevel=$batteryLevel batteryStateEx=$batteryStateExStr")
        }

        // All three deltas go in one call even when some values are null. For example, an event
        // with only batteryStateEx sends a null level.
        dbFacade.changeDevAspectState(
                logPrefix,
                session,
                door,
                BatteryStateDelta(batteryState),
                CookedValueDelta(DevAspect.BATTERY_LEVEL, batteryLevel),
                DataDelta(DevAspect.EXTERNAL_0, batteryVoltageStr),
        )
    }

    /**
     * Fields needed to emit a BATTERY_OK event after a restart; batteryLevel stays the raw string
     * from the description.
     */
    data class BatteryOkAfterRestartInfo(
        val deviceId: String,
        val batteryStateEx: String,
        val batteryLevel: String?,
        val eventDate: DateTime,
    )

    /**
     * Returns non-null if the event is a DEVICE_RESTARTED with a good batteryStateEx,
     * i.e. if the restart should generate a BATTERY_OK event.
     */
    fun checkBatteryOkAfterRestart(event: Event): BatteryOkAfterRestartInfo? {
        /**
         * Returns null when any condition fails: non-device origin, unparseable JSON, an action
         * other than DEVICE_RESTARTED, a missing or unhealthy batteryStateEx, or no deviceId.
         */
        if (event.origin != EventOrigin.DEVICE_EVENT) return null

        val description: DeviceEventDescription = try {
            gson_EventDescription.fromJson(event.description, DeviceEventDescription::class.java)
        } catch (ignored: Exception) {
            return null
        }

        if (description.action != DeviceEventAction.DEVICE_RESTARTED) return null

        val batteryStateEx: String = description.batteryStateEx ?: return null
        if (batteryStateEx !in BATTERY_STATE_EX_OK_VALUES) return null

        /**
         * The elvis return inside the argument list leaves the function with null before the
         * object is built when deviceId is missing.
         */
        return BatteryOkAfterRestartInfo(
                deviceId = description.deviceId ?: return null,
                batteryStateEx = batteryStateEx,
                batteryLevel = description.batteryLevel,
                eventDate = DateTime(event.date),
        )
    }

    /**
     * Writes BATTERY_OK state to the door and returns an extra BATTERY_OK event for a healthy
     * restart. Returns null when the check fails or the door is not known locally; in the latter
     * case nothing is written.
     */
    fun handleBatteryOkAfterRestart(
            event: Event,
            session: Session,
            dbFacade: DbFacade,
            accountRef: EvtAccountRef?,
            controllerRef: EvtDevRef,
    ): EvtBuilder? {
        val info: BatteryOkAfterRestartInfo = checkBatteryOkAfterRestart(event) ?: return null

        logger.info("${logPrefix}handleBatteryOkAfterRestart: device restart with good battery (${info.batteryStateEx}), generating BATTERY_OK")
        val doorDev: Dev = DbFacade.findDevByExternalId(session, info.deviceId, DevPlatform.DORMAKABA_EVO, DevType.DOOR) ?: return null
        val door: Door = ObjectModel.proxySafeCast(doorDev, Door::class.java)
        dbFacade.changeDevAspectState(
                logPrefix,
                session,
                door,
                BatteryStateDelta(BatteryState.BATTERY_OK),
        )

        val batteryOkBuilder = EvtBuilder()
        batteryOkBuilder.evtCodeAndSubCode(EvtCodeAndSubCode.BATTERY_OK)
        batteryOkBuilder.dev(door)
        batteryOkBuilder.hwDateTime(info.eventDate)
        // The suffix keeps this externalId distinct from the LOCK_STARTUP event that toEvtBuilder
        // builds from the same API event id.
        batteryOkBuilder.externalId(event.id + "_battery_ok")
        accountRef?.let { batteryOkBuilder.evtAccountRef(it) }
        batteryOkBuilder.evtControllerRef(controllerRef)
        return batteryOkBuilder
    }

    /**
     * Parse failures and unmappable actions log the raw JSON and become
     * UnconvertableDomainObjectException. Device resolution falls back from a local Door to the
     * API cache to the controller ref, so an unknown device does not reject a cloud event.
     */
    fun toEvtBuilder_Cloud(
            event: Event,
            b: EvtBuilder,
            session: Session,
            cache: DormakabaEvoApiCache,
            apiControllerRef: EvtDevRef,
            accountRef: EvtAccountRef?,
    ) {
        val descriptionJson: String = event.description
        val descriptionObj: CloudEventDescription =
                try {
                    gson_EventDescription.fromJson(descriptionJson, CloudEventDescription::class.java)
                } catch (t: Exception) {
                    logger.warn("$logPrefix: toEvtBuilder_Cloud: offending JSON: $descriptionJson")
                    throw UnconvertableDomainObjectException("unable to parse (cloud) event description JSON")
                }

        try {
            b.evtCodeAndSubCode(toEvtCodeAndSubCode(descriptionObj.action))
        } catch (t: Exception) {
            logger.warn("$logPrefix: toEvtBuilder_Cloud: offending JSON: $descriptionJson")
            logger.warn("$logPrefix: toEvtBuilder_Cloud: offending object: $descriptionObj")
            throw UnconvertableDomainObjectException(t)
        }

        val accountUnid: Int? = accountRef?.unid

        val externalDeviceId: String? = descriptionObj.deviceId
        if (externalDeviceId != null) {
            val doorDev: Dev? = DbFacade.findDevByExternalId(session, externalDeviceId, DevPlatform.DORMAKABA_EVO, DevType.DOOR)
            if (doorDev != null) {
                val door = ObjectModel.proxySafeCast(doorDev, Door::class.java)
                // When the caller supplies an account, the door must belong to it per
                // NullSafe.equals. A mismatch rejects the event rather than attributing it to
                // another account's door.
                if (accountUnid != null) {
                    val accountIdFromDev: Int? = doorDev.account?.unid
                    if (!NullSafe.equals(accountIdFromDev, accountUnid)) {
                        throw UnconvertableDomainObjectException("${DoorRef(door)} accountUnid does not match $accountRef")
                    }
                }
                b.dev(door)
            } else {
                // The cache entry supplies only the name; the ref gets the external id with fixed
                // DOOR type and DORMAKABA_EVO platform.
                val accessDevice: AccessDevice? = cache.getAccessDevice(externalDeviceId)
                if (accessDevice != null) {
                    logger.warn("$logPrefix: toEvtBuilder_Cloud: door not found locally, using api cache: $externalDeviceId")
                    b.evtDevRef(EvtDevRef().apply {
                        this.externalId = externalDeviceId
                        this.name = accessDevice.configuration.name
                        this.devType = DevType.DOOR
                        this.devPlatform = DevPlatform.DORMAKABA_EVO
                    })
                } else {
                    b.evtDevRef(apiControllerRef)
                }
            }
        } else {
            b.evtDevRef(apiControllerRef)
        }
    }

    /**
     * Follows the same parsing and lookup pattern as the cloud path. A deviceId found neither
     * locally nor in the cache throws instead of falling back to the controller. An event without
     * deviceId gets no device here, and toEvtBuilder adds only the controller ref later.
     */
    fun toEvtBuilder_Device(
            event: Event,
            b: EvtBuilder,
            session: Session,
            cache: DormakabaEvoApiCache,
            syncStateTracker: SyncStateTracker,
            accountRef: EvtAccountRef?,
    ) {
        val descriptionJson: String = event.description
        val descriptionObj: DeviceEventDescription =
                try {
                    gson_EventDescription.fromJson(descriptionJson, DeviceEventDescription::class.java)
                } catch (t: Exception) {
                    logger.warn("$logPrefix: toEvtBuilder_Device: offending JSON: $descriptionJson")
                    throw UnconvertableDomainObjectException("unable to parse (device) event description JSON")
                }

        try {
            b.evtCodeAndSubCode(toEvtCodeAndSubCode(descriptionObj.action))
        } catch (t: Exception) {
            logger.warn("$logPrefix: toEvtBuilder_Device: offending JSON: $descriptionJson")
            logger.warn("$logPrefix: toEvtBuilder_Device: offending object: $descriptionObj")
            throw UnconvertableDomainObjectException(t)
        }

        // The hardware time zone comes from the event; the cloud path does not set one.
        b.hwTimeZone(event.timezone)

        val credentialId: String? = descriptionObj.credentialId

        // Construction-mode grants (PRESENTS_CREDENTIAL_ACCEPTED with no credentialId) get no EvtModifier
        // and are marked below with EvtSubCode.EXTERNAL "Construction Mode".
        val isConstructionModeGrant: Boolean =
                NullSafe.isNullOrBlank(credentialId) &&
                        descriptionObj.action == DeviceEventAction.PRESENTS_CREDENTIAL_ACCEPTED

        // CODE and ACCESS_CODE_ON_DEMAND both map to USED_PIN; CARD and MOBILE both map to
        // USED_CARD.
        descriptionObj.identifierType?.let {
            if (!isConstructionModeGrant) {
                when (it) {
                    CredentialIdentifierType.CODE -> b.evtModifier(EvtModifier.USED_PIN)
                    CredentialIdentifierType.CARD -> b.evtModifier(EvtModifier.USED_CARD)
                    CredentialIdentifierType.MOBILE -> b.evtModifier(EvtModifier.USED_CARD)  // or USED_MOBILE?
                    CredentialIdentifierType.ACCESS_CODE_ON_DEMAND -> b.evtModifier(EvtModifier.USED_PIN)
                }
            }
        }

        // The level string becomes both cooked and raw value on BATTERY_LEVEL. A null or
        // non-numeric string makes BigDecimal throw, which becomes
        // UnconvertableDomainObjectException: "2.9" works, but "low" rejects the event.
        if (descriptionObj.action == DeviceEventAction.BATTERY_THRESHOLD) {
            val batteryLevel: BigDecimal =
                    try {
                        BigDecimal(descriptionObj.batteryLevel)
                    } catch (t: Exception) {
                        throw UnconvertableDomainObjectException("unable to parse batteryLevel as BigDecimal: ${descriptionObj.batteryLevel}")
                    }
            b.cookedValue(batteryLevel)
            b.rawValue(batteryLevel)
            b.devAspect(DevAspect.BATTERY_LEVEL)
        }

        val accountUnid: Int? = accountRef?.unid

        val externalDeviceId: String? = descriptionObj.deviceId
        if (externalDeviceId != null) {
            val doorDev: Dev? = DbFacade.findDevByExternalId(session, externalDeviceId, DevPlatform.DORMAKABA_EVO, DevType.DOOR)
            if (doorDev != null) {
                val door = ObjectModel.proxySafeCast(doorDev, Door::class.java)
                // Applies the same account guard as the cloud path.
                if (accountUnid != null) {
                    val accountIdFromDev: Int? = doorDev.account?.unid
                    if (!NullSafe.equals(accountIdFromDev, accountUnid)) {
                        throw UnconvertableDomainObjectException("${DoorRef(door)} accountUnid does not match $accountRef")
                    }
                }
                b.dev(door)
            } else {
                val accessDevice: AccessDevice? = cache.getAccessDevice(externalDeviceId)
                if (accessDevice == null) {
                    throw UnconvertableDomainObjectException("doorDev not found locally as Door, nor in api cache: $externalDeviceId")
                } else {
                    logger.warn("$logPrefix: toEvtBuilder_Device: doorDev not found locally as Door, using api cache: $externalDeviceId")
                    b.evtDevRef(EvtDevRef().apply {
                        this.externalId = externalDeviceId
                        this.name = accessDevice.configuration.name
                        this.devType = DevType.DOOR
                        this.devPlatform = DevPlatform.DORMAKABA_EVO
                    })
                }
            }
        }

        // Applied after the code mapping, so the DOOR_ACCESS_GRANTED event gets an EXTERNAL
        // subcode with this text.
        if (isConstructionModeGrant) {
            b.evtSubCode(EvtSubCode.EXTERNAL)
            b.externalSubCodeText("Construction Mode")
        }
        // credentialId is the remote tag stored in sync state for CRED objects, and it leads to
        // the local Cred unid. A missing sync entry or missing Cred only logs, keeping the event
        // without a cred; a cred from another account rejects the event.
        if (!NullSafe.isNullOrBlank(credentialId)) {
            val syncStateElement: SyncStateElement? =
                    syncStateTracker.getSyncStateElement_MatchingRemoteTag(session, SyncObjType.CRED, credentialId!!)
            if (syncStateElement == null) {
                logger.warn("$logPrefix: toEvtBuilder_Device: credentialId not found in syncState: $credentialId")
            } else {
                val cred = session.get(Cred::class.java, syncStateElement.objUnid as Serializable)
                if (cred == null) {
                    logger.warn("$logPrefix: toEvtBuilder_Device: cred not found: ${syncStateElement.objUnid}")
                } else {
                    if (accountUnid != null) {
                        val accountIdFromCred: Int? = cred.account?.unid
                        if (!NullSafe.equals(accountIdFromCred, accountUnid)) {
                            throw UnconvertableDomainObjectException("${CredRef(cred)} accountUnid does not match $accountRef")
                        }
                    }
                    b.credAndCredHolder(cred)
                }
            }
        }
    }

    /**
     * Only connect and disconnect have their own codes. Every other cloud action becomes EXTERNAL,
     * and toEvtBuilder then copies the event name as its text.
     */
    fun toEvtCodeAndSubCode(action: CloudEventAction): EvtCodeAndSubCode =
            when (action) {
                CloudEventAction.DEVICE_CONNECTED -> EvtCodeAndSubCode.DOOR_ONLINE
                CloudEventAction.DEVICE_DISCONNECTED -> EvtCodeAndSubCode.DOOR_OFFLINE
                else -> EvtCodeAndSubCode.EXTERNAL
            }

    /**
     * There is no else branch, so this when expression must cover every DeviceEventAction; adding
     * an action fails to compile until it is mapped here. BATTERY_THRESHOLD maps to BATTERY_LOW
     * whatever the level.
     */
    fun toEvtCodeAndSubCode(action: DeviceEventAction): EvtCodeAndSubCode =
            when (action) {
                DeviceEventAction.BATTERY_THRESHOLD -> EvtCodeAndSubCode.BATTERY_LOW
                DeviceEventAction.CHANGES_WIFI_SETTINGS -> EvtCodeAndSubCode.EXTERNAL
                DeviceEventAction.DEVICE_RESTARTED -> EvtCodeAndSubCode.LOCK_STARTUP
                DeviceEventAction.HAS_COMPLETED_FIRMWARE_UPDATE -> EvtCodeAndSubCode.SOFTWARE_UPDATE
                DeviceEventAction.IS_RECEIVING_FIRMWARE_UPDATE -> EvtCodeAndSubCode.EXTERNAL
                DeviceEventAction.RETRACTS_DEADBOLT -> EvtCodeAndSubCode.DEADBOLT_INACTIVE
                DeviceEventAction.PROJECTS_DEADBOLT -> EvtCodeAndSubCode.DEADBOLT_ACTIVE
                DeviceEventAction.PRESENTS_CREDENTIAL_FAILED -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED
                DeviceEventAction.PRESENTS_CREDENTIAL_ACCEPTED -> EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
                DeviceEventAction.REMOTE_OPEN -> EvtCodeAndSubCode.MOMENTARY_UNLOCK
                DeviceEventAction.DOOR_AJAR -> EvtCodeAndSubCode.DOOR_HELD
                DeviceEventAction.PRIVACY_ENABLED -> EvtCodeAndSubCode.DOOR_LOCAL_PRIVACY
                DeviceEventAction.PRIVACY_DISABLED -> EvtCodeAndSubCode.DOOR_LOCAL_NOT_PRIVACY
            }

    /**
     * Recursively flattens a nested DevGroup into a list of Doors.
     * Only leaf-level Door members are included; nested DevGroups are expanded,
     * and a DevGroup already seen is skipped to avoid cycles.
     */
    private fun flattenDevGroupToDoors(devGroup: DevGroup): List<Door> {
        val result = mutableListOf<Door>()
        // The visited set is shared across the whole recursion, so a group reached by two paths is
        // expanded only once.
        flattenDevGroupToDoors(devGroup, result, HashSet())
        return result
    }

    /**
     * Groups with a null unid are never recorded, so they are expanded each time they are reached.
     * A door that belongs to two different groups is added twice, and the caller then builds two
     * permissions for it.
     */
    private fun flattenDevGroupToDoors(devGroup: DevGroup?, result: MutableList<Door>, seenGroupUnids: MutableSet<Int>) {
        if (devGroup == null) return
        if (devGroup.unid != null) {
            if (!seenGroupUnids.add(devGroup.unid!!)) {
                logger.warn("${logPrefix}flattenDevGroupToDoors: cycle detected at DevGroup unid=${devGroup.unid}, skipping")
                return
            }
        }
        devGroup.members.forEach { member: Dev ->
            when (member.devType) {
                DevType.DOOR -> {
                    // A cast that yields null is dropped instead of added.
                    val door = ObjectModel.proxySafeCast(member, Door::class.java) as Door?
                    if (door != null) result.add(door)
                }
                DevType.DEV_GROUP -> {
                    val nestedDevGroup = ObjectModel.proxySafeCast(member, DevGroup::class.java) as DevGroup?
                    flattenDevGroupToDoors(nestedDevGroup, result, seenGroupUnids)
                }
                else -> {
                    // Skip members of other DevTypes
                }
            }
        }
    }

    /**
     * Every failure is a SkipDomainObjectException, so callers treat an unsuitable device as not
     * applicable rather than as an error. The DevMod may be DOOR_DORMAKABA_EVO itself or one whose
     * parentDevMod is DOOR_DORMAKABA_EVO. With requireExternalId, a null or blank externalId also
     * fails.
     */
    internal fun checkDormakabaEvoDoor(dev: Dev, requireExternalId: Boolean) {
        if (dev.devType != DevType.DOOR) {
            throw SkipDomainObjectException("DevType ${dev.devType} for ${DevRef(dev)}")
        }
        if (dev.devPlatform != DevPlatform.DORMAKABA_EVO) {
            throw SkipDomainObjectException("DevPlatform ${dev.devPlatform} for ${DevRef(dev)}")
        }
        val devMod: DevMod = dev.devMod ?: throw SkipDomainObjectException("no devMod for ${DevRef(dev)}")
        if (devMod != DevMod.DOOR_DORMAKABA_EVO && devMod.parentDevMod != DevMod.DOOR_DORMAKABA_EVO) {
            throw SkipDomainObjectException("DevMod ${dev.devMod} for ${DevRef(dev)}")
        }
        if (requireExternalId && dev.externalId.isNullOrBlank()) {
            throw SkipDomainObjectException("no externalId for ${DevRef(dev)}")
        }
    }
}
