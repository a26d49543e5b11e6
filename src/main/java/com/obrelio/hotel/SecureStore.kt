/*
 * Stores one string value and a pending revocation, with writes checked against a revision.
 */
package com.obrelio.hotel

interface SecureStore {
    fun read(): String?
    fun write(value: String)
    fun clear()
    fun revision(): Long = 0
    /**
     * Returns null on a revision mismatch. With the default revision of 0, every write succeeds.
     */
    fun writeIfRevision(value: String, expected: Long): Long? =
        if (revision() != expected) null else { write(value); revision() }
    fun saveRevocation(value: String) = Unit
    fun pendingRevocation(): String? = null
    fun clearRevocation() = Unit
}
