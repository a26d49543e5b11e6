/*
 * Runs refresh, refreshOperationalPage, then registerToken; a thrown exception skips the later
 * calls.
 */
package com.obrelio.hotel

internal suspend fun StaffModel.resumeRefresh() { refresh(); refreshOperationalPage(); registerToken() }
