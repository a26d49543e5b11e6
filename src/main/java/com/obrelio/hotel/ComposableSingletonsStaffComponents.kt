/*
 * Holds fixed composable lambdas for staff screen buttons and labels. Since each is a val in an
 * object, every call site reuses the same lambda instance.
 */
package com.obrelio.hotel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsStaffComponents {

    /**
     * The text takes weight 1f, so it fills the leftover row width and pushes the arrow to the
     * end.
     */
    internal val continueWithEmailButton: @Composable RowScope.() -> Unit = {
        Text(
            "Continue with email", Modifier.weight(1f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            "→", fontSize = 23.sp
        )
    }

    internal val privacyPolicyButton: @Composable RowScope.() -> Unit = {
        Text(
            "Privacy Policy", style = MaterialTheme.typography.bodySmall
        )
    }

    internal val changeEmailButton: @Composable RowScope.() -> Unit = {
        Text("Change email")
    }

    /**
     * Unlike the button contents, these lambdas take no RowScope receiver, so they can be called
     * outside a Row.
     */
    internal val workEmailLabel: @Composable () -> Unit = {
        Text("Work email")
    }

    internal val codeLabel: @Composable () -> Unit = {
        Text("6-digit code")
    }

    internal val viewCompletedWorkButton: @Composable RowScope.() -> Unit = {
        Text("View completed work")
    }

    internal val shareSummaryButton: @Composable RowScope.() -> Unit = {
        Text("Share Summary")
    }
}
