package com.obrelio.hotel

// Failures of the revocation retry are ignored.
internal suspend fun StaffModel.restoreSession() { runCatching { api.retryRevocation() } }
