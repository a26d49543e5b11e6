package com.obrelio.hotel.staff

import android.speech.tts.TextToSpeech

/**
 * Cancellation handler that halts speech on the engine. The cause is ignored.
 */
class StopSpeechOnCancel(private val engine: TextToSpeech) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        engine.stop()
    }
}
