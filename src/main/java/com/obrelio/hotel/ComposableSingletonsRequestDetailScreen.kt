package com.obrelio.hotel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Lambdas are stored once, so getters hand out the same instance and parameters stay unchanged
 * across recompositions.
 */
internal object ComposableSingletonsRequestDetailScreen {
    private val `lambda-353996718`: @Composable RowScope.() -> Unit = {
        Text(text = "Share Order")
    }
    private val `lambda--1670519497`: @Composable RowScope.() -> Unit = {
        Text(text = "View charge / Share Summary")
    }
    /**
     * The LazyItemScope receiver means these headers can only be used as lazy list item content.
     */
    private val `lambda--773600896`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Activity", style = MaterialTheme.typography.titleMedium)
    }
    private val `lambda--2070786436`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Order items", style = MaterialTheme.typography.titleMedium)
    }
    private val `lambda-212635865`: @Composable () -> Unit = {
        Text(text = "Add a note or assistance reason")
    }
    private val `lambda-1872602747`: @Composable RowScope.() -> Unit = {
        Text(text = "Request assistance")
    }

    fun getLambda353996718(): @Composable RowScope.() -> Unit = `lambda-353996718`

    /**
     * The getter name drops the minus sign from the name of the field it returns.
     */
    fun getLambda1670519497(): @Composable RowScope.() -> Unit = `lambda--1670519497`

    fun getLambda773600896(): @Composable LazyItemScope.() -> Unit = `lambda--773600896`

    fun getLambda2070786436(): @Composable LazyItemScope.() -> Unit = `lambda--2070786436`

    fun getLambda212635865(): @Composable () -> Unit = `lambda-212635865`

    fun getLambda1872602747(): @Composable RowScope.() -> Unit = `lambda-1872602747`
}
