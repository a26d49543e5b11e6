/*
 * Posts one billing action (manual confirmation, review, or any other op as a reversal) for a
 * billing record, then sets the matching feedback and reloads the billing list. The identity
 * string ties the request to a stable operation id, and its stored key is cleared only after the
 * post returns. Any failure after that point is reported through syncFailureAfterCommit instead of
 * being thrown, because the action is already recorded.
 */
package com.obrelio.hotel

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun StaffModel.recordBillingAction(
    record: JsonObject,
    op: String,
    reference: String,
    reason: String,
) {
    // Key used to derive a stable operation id for this billing action
    val identity = "billing:${record.text("source_type")}:${record.number("source_id")}:${record.number("version")}:$op:$reference:$reason"
    api.post("hotel_native_billing_action", buildJsonObject {
        put("sourceType", record.text("source_type")); put("sourceId", record.number("source_id")); put("version", record.number("version"))
        // Review sends the record's current_source_hash; every other op sends source_hash.
        put("sourceHash", if (op == "review") record.text("current_source_hash") else record.text("source_hash"))
        put("op", op); put("reference", reference); put("reason", reason)
        put("operationId", operationId(identity))
    })
    operationKeys.remove(identity)
    // Any op other than "billed" or "review" gets the reversal message.
    mutable.update {
        it.copy(
            error = "",
            feedback = when (op) {
                "billed" -> "PMS entry manually confirmed"
                "review" -> "Pending record updated from the current order. PMS remains unconfirmed."
                else -> "Confirmation reversed. Correct the external PMS separately."
            },
        )
    }
    try {
        // The reload reuses the current billing status, room and stay filters.
        val billing = api.get("hotel_native_billing", mapOf("status" to billingStatus, "tableId" to billingRoom.toString(), "stayKey" to billingStay))
        mutable.update { it.copy(loadedPages = it.loadedPages + "Billing", billing = billing) }
    } catch (failure: Exception) { syncFailureAfterCommit(failure) }
}
