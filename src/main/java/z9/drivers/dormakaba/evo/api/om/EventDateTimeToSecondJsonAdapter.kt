/*
 * Converts Date values to and from HTTP-style date strings like the example below. Both directions
 * share one SimpleDateFormat held by the adapter instance.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EventDateTimeToSecondJsonAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
	// E.g. "Sat, 14 Aug 2021 00:00:00 GMT"
	private val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)

	/**
	 * asString needs a primitive element, and parse throws ParseException when the text does not
	 * match the pattern.
	 */
	override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date = dateFormat.parse(json.asString)

	override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement = JsonPrimitive(dateFormat.format(src))
}
