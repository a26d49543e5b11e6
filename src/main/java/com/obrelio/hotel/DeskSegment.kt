/*
 * Holds a segment's key, its label and an optional shorter label.
 */
package com.obrelio.hotel

internal data class DeskSegment(val key: String, val label: String, val shortLabel: String? = null)
