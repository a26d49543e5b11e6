/*
 * Requests a login code for a work email, then passes the response to setChallenge.
 */
package com.obrelio.hotel

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun StaffModel.requestCodeFor(email: String) {
    // An invalid email throws IllegalArgumentException, so no request is sent.
    require(validWorkEmail(email)) { "Enter a valid work email address." }
    val data = api.post("request_login_otp", buildJsonObject { put("email", email.trim()); put("scope", "hotel_staff_desk") })
    setChallenge(data)
}
