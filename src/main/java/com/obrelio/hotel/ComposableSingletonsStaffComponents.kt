package com.obrelio.hotel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each lambda is stored once in a val, so every caller gets the same instance.
 */
internal object `ComposableSingletons$StaffComponentsKt` {

    /**
     * RowScope is needed for weight; the 1f weight makes the label fill the row and pushes the
     * arrow to the trailing edge.
     */
    internal val `lambda$-935308008`: @Composable RowScope.() -> Unit = {
        Text(
            "Continue with email", Modifier.weight(1f.toFloat()),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            "→", fontSize = 23.sp
        )
    }

    internal val `lambda$-755961109`: @Composable RowScope.() -> Unit = {
        Text(
            "Privacy Policy", style = MaterialTheme.typography.bodySmall
        )
    }

    internal val `lambda$1565641294`: @Composable RowScope.() -> Unit = {
        Text("Change email")
    }

    /**
     * These two have no RowScope receiver, so Row-only modifiers such as weight are unavailable.
     */
    internal val `lambda$-1874181830`: @Composable () -> Unit = {
        Text("Work email")
    }

    internal val `lambda$876752145`: @Composable () -> Unit = {
        Text("6-digit code")
    }

    internal val `lambda$-1692667914`: @Composable RowScope.() -> Unit = {
        Text("View completed work")
    }

    internal val `lambda$-1766042394`: @Composable RowScope.() -> Unit = {
        Text("Share Summary")
    }
}
