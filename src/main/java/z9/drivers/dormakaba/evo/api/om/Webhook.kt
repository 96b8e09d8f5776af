/*
 * Webhook wire bodies: a listed webhook, the create body with its callback URL and the key the
 * cloud sends with callbacks, and the list response, whose list may be null.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

data class Webhook(
	@SerializedName("webhookId")
	val webhookId: String,
	@SerializedName("callbackUrl")
	val callbackUrl: String? = null,
)

data class WebhookCreateRequest(
	@SerializedName("callbackUrl")
	val callbackUrl: String,
	@SerializedName("callbackApiKey")
	val callbackApiKey: String,
)

data class WebhookListResponse(
	@SerializedName("webhooks")
	val webhooks: List<Webhook>?,
)
