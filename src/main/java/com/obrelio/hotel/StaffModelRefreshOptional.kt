/*
 * Fetches the named action through api.get and returns its JSON result.
 */
package com.obrelio.hotel

import kotlinx.serialization.json.JsonObject

internal suspend fun StaffModel.refreshOptional(action: String): JsonObject = api.get(action)
