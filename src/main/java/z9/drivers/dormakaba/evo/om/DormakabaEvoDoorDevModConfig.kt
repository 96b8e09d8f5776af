package z9.drivers.dormakaba.evo.om

import z9.om.dev.DevModConfig
import z9.om.dev.DevModConfigType

/**
 * The door settings of a DOOR_DORMAKABA_EVO devMod; a null setting is left to the lock's default.
 */
class DormakabaEvoDoorDevModConfig(
    var keyCodeEnabled: Boolean? = null,
    var oneTouchRelock: Boolean? = null,
    var volume: DormakabaEvoAccessDeviceVolume? = null,
    var credentialOperationMode: DormakabaEvoCredentialOperationMode? = null,
) : DevModConfig(DevModConfigType.DOOR_DORMAKABA_EVO)

/**
 * Kept apart from AccessDeviceVolume and CredentialOperationMode, which carry the wire names.
 */
enum class DormakabaEvoAccessDeviceVolume { LOW, MEDIUM, HIGH }

enum class DormakabaEvoCredentialOperationMode { ONLINE, OFFLINE }
