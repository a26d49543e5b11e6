package com.obrelio.hotel.staff

class LastPlayedComparator(private val service: RequestVoiceService) : Comparator<Long> {
    /**
     * Ids never played count as 0, so they sort before played ones.
     */
    override fun compare(a: Long, b: Long): Int =
        compareValues(service.lastPlayed[a] ?: 0L, service.lastPlayed[b] ?: 0L)
}
