package com.obrelio.hotel.staff

/**
 * Holds one id so its cycle can run later as a suspend call.
 */
class CycleRunner(private val service: RequestVoiceService, private val id: Long) {
    suspend fun invoke() {
        service.cycle(id)
    }
}
