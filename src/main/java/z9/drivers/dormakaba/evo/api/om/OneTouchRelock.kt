/*
 * The one-touch relock setting of a lock, written "on" or "off".
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

enum class OneTouchRelock {
	@SerializedName("on") ON,
	@SerializedName("off") OFF,
}
