// Stand-in for the z9 daemon platform (not part of this project): its licence check. This stand-in
// holds no licence, so it refuses every platform, always.
package z9.license

import z9.om.dev.DevPlatform

object LicenseFacade {
    @JvmStatic
    fun verifyDevPlatformForDriver(platform: DevPlatform) {
        throw SecurityException("No licence for dev platform $platform")
    }
}
