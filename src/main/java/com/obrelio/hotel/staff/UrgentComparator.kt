package com.obrelio.hotel.staff

import com.obrelio.hotel.text

class UrgentComparator(
    private val previous: Comparator<Long>,
    private val service: RequestVoiceService
) : Comparator<Long> {
    override fun compare(a: Long, b: Long): Int {
        val ordered = previous.compare(a, b)
        // Urgency only breaks ties left by previous; any value but the text "true" counts as not
        // urgent.
        if (ordered != 0) return ordered
        // b before a: urgent tasks sort first
        return compareValues(
            service.metadata[b]?.text("urgent") == "true",
            service.metadata[a]?.text("urgent") == "true"
        )
    }
}
