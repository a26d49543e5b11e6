/*
 * Exception holding a failed request's status and error code, from which session invalidity is
 * derived.
 */
package com.obrelio.hotel

class ApiFailure(
    val status: Int,
    message: String,
    val code: String = "",
    val authenticationFailure: Boolean = false,
) : Exception(message) {
    /**
     * A 401 counts unless authenticationFailure is set, and the listed codes count at any status.
     */
    val sessionInvalid: Boolean
        get() = status == 401 && !authenticationFailure || code in setOf(
            "STAFF_DESK_ACCESS_INACTIVE",
            "STAFF_DESK_STAFF_LOGIN_REQUIRED",
            "SESSION_ACCESS_REVOKED",
            "HOTEL_ACCOUNT_REQUIRED",
        )
}
