/*
 * Turns a failure into a message for the user by scanning the error and its causes for offline or
 * timeout hints.
 */
package com.obrelio.hotel

internal fun connectionMessage(error: Throwable): String {
    // Walks at most 8 links of the cause chain, and null messages become empty text.
    val searchable = generateSequence(error) { it.cause }
        .take(8)
        .joinToString(" ") { it.message.orEmpty() }

    val offline = listOf(
        "Unable to resolve host",
        "UnknownHostException",
        "nodename nor servname",
        "No address associated",
        "Network is unreachable",
        "Unable to resolve address"
    ).any { searchable.contains(it, ignoreCase = true) }

    // Offline takes priority over timeout. Otherwise the top error's own message is used, and a
    // generic line is used when that is null.
    return when {
        offline -> "Cannot reach ObreLio. Connect to Wi-Fi or mobile internet, then try again."
        listOf("timeout", "timed out").any { searchable.contains(it, ignoreCase = true) } ->
            "The connection is taking too long. Check your internet and try again."
        else -> error.message ?: "Connection unavailable. Please try again."
    }
}
