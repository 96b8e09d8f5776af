package z9.drivers.dormakaba.evo.api

import com.google.gson.reflect.TypeToken

import z9.drivers.dormakaba.evo.api.om.CredentialSummary

// Keeps the generic list type at runtime so Gson can deserialize a list of credential summaries.
class CredentialSummaryListTypeToken : TypeToken<ArrayList<CredentialSummary>>()
