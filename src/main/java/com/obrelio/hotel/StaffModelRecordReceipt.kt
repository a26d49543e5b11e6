/*
 * Sends a receipt for an alert stage, with its token, as a JSON object through api.receipt and
 * returns the response.
 */
package com.obrelio.hotel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun StaffModel.recordReceipt(alertId: Long, stage: String, token: String): JsonObject =
    api.receipt(buildJsonObject { put("alertId", alertId); put("stage", stage); put("token", token) })
