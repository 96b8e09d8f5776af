/*
 * Reads the identifierType field first, then lets the context deserialize the whole object as the
 * matching subclass: code, card or mobile.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

/**
 * Reads a credential as the subclass that its identifierType names.
 */
class CredentialDeserializer : JsonDeserializer<Credential> {
	override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Credential {
		val identifierType: CredentialIdentifierType? =
			context.deserialize(json.asJsonObject.get("identifierType"), CredentialIdentifierType::class.java)
		val clazz = when (identifierType) {
			CredentialIdentifierType.CODE -> CredentialCode::class.java
			CredentialIdentifierType.CARD -> CredentialRFID::class.java
			CredentialIdentifierType.MOBILE -> CredentialMobile::class.java
			// accessCodeOnDemand has no subclass, and a missing or unreadable type comes back
			// null; both fail the parse with the raw field in the message.
			CredentialIdentifierType.ACCESS_CODE_ON_DEMAND, null ->
				throw JsonParseException("unsupported credential identifierType: ${json.asJsonObject.get("identifierType")}")
		}
		return context.deserialize(json, clazz)
	}
}
