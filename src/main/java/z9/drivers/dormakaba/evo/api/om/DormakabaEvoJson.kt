/*
 * Builds Gson instances: one with custom Credential deserialization, one plain for event
 * descriptions.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object DormakabaEvoJson {
	fun buildGson(): Gson =
		GsonBuilder()
			.registerTypeAdapter(
				Credential::class.java, CredentialDeserializer())
			.create()

	fun buildGson_EventDescription(): Gson =
		GsonBuilder()
			.create()
}
