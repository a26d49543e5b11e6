package com.obrelio.hotel.staff

import com.obrelio.hotel.text

class DeadlineComparator(
    private val previous: Comparator<Long>,
    private val service: RequestVoiceService
) : Comparator<Long> {
    override fun compare(a: Long, b: Long): Int {
        val ordered = previous.compare(a, b)
        if (ordered != 0) return ordered
        // Only breaks ties left by previous; deadlines compare as text, and a missing one sorts
        // first.
        return compareValues(
            service.metadata[a]?.text("deadline_at").orEmpty(),
            service.metadata[b]?.text("deadline_at").orEmpty()
        )
    }
}
