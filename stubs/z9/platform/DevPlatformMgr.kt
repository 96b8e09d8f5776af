// Stand-in for the z9 daemon platform (not part of this project): the dev platforms the daemon runs.
package z9.platform

import java.util.EnumSet
import z9.om.dev.DevPlatform

object DevPlatformMgr {
    val devPlatforms: MutableSet<DevPlatform> = EnumSet.allOf(DevPlatform::class.java)

    @JvmStatic
    fun verifyDevPlatformsContains(platform: DevPlatform) {
        if (platform !in devPlatforms) {
            throw Exception("Dev platform not enabled: $platform")
        }
    }
}
