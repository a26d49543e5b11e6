package com.obrelio.hotel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Button labels are held as shared instances, so each getter returns the same lambda every call.
 */
internal object ComposableSingletonsHotelCalendar {
    private val `lambda--73829556`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    private val `lambda--1480533127`: @Composable RowScope.() -> Unit = {
        Text(text = "Apply")
    }

    fun getLambda73829556(): @Composable RowScope.() -> Unit = `lambda--73829556`

    fun getLambda1480533127(): @Composable RowScope.() -> Unit = `lambda--1480533127`
}
