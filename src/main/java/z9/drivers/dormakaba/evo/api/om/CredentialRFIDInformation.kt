package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.SerializedName

/**
 * The card number as lowercase hex, left-padded with zeros.
 */
data class CredentialRFIDInformation(@SerializedName("cardNumber") val cardNumber: String)
