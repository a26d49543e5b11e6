/*
 * Declares the platform hooks for alerts, voice, audio, settings and session binding. Most members
 * have defaults; status, requestPermission, openSettings and clear must be implemented.
 */
package com.obrelio.hotel

interface PlatformNotifications {
    val supportsBackgroundVoice: Boolean get() = true
    /**
     * The default setters discard the value, so the getters keep returning true.
     */
    var enabled: Boolean get() = true; set(_) {}
    var voiceEnabled: Boolean get() = true; set(_) {}
    val reducedMotion: Boolean get() = false
    val audioPaused: Boolean get() = false
    val status: String
    var language: String get() = "en"; set(_) {}
    val appVersion: String get() = "Development"
    fun shareDiagnostics(text: String) {}
    fun requestPermission()
    fun openSettings()
    fun testAlert() {}
    fun resumeAudio() {}
    fun reconcile(ids: List<Long>, complete: Boolean = true) {}
    fun bindSession(identity: String) {}
    fun dismissTask(id: Long) {}
    fun clear()
}
