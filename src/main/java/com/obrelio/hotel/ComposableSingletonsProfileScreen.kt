/*
 * Holds the profile screen's fixed content blocks as top-level values, so each lambda is created
 * once and the same instance is passed wherever it is used. Section labels and links take a
 * LazyItemScope receiver to fit lazy list item slots, while button captions take RowScope to fit
 * row-shaped content slots.
 */
package com.obrelio.hotel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler

// Reusable content blocks for the profile screen's list items and buttons.
internal val accountLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("Account") }
internal val alertsLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("Alerts and voice") }
internal val testRingText: @Composable RowScope.() -> Unit = { Text("Test notification ring") }
internal val resumeAudioText: @Composable RowScope.() -> Unit = { Text("Resume request audio") }
internal val notificationSettingsText: @Composable RowScope.() -> Unit = { Text("Notification settings") }
internal val languageLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("Language") }
/**
 * Has no receiver, so it can fill any plain composable slot, unlike the scoped captions around it.
 */
internal val englishText: @Composable () -> Unit = { Text("English") }
internal val hindiText: @Composable () -> Unit = { Text("हिन्दी") }
internal val workspaceLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("Your workspace") }
internal val privacyLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("Privacy") }
/**
 * The URI handler is read here because CompositionLocal values are only available inside
 * composition; the click callback captures it and opens the policy page when tapped.
 */
internal val privacyPolicyLink: @Composable LazyItemScope.() -> Unit = {
    val uriHandler = LocalUriHandler.current
    ProfileLink(title = "Privacy Policy", description = "How Tablehop uses your information", icon = "Shield") { uriHandler.openUri(uri = "https://app.tablehop.example/native-app-privacy.html") }
}
/**
 * Same pattern as the privacy link, opening the data requests page instead.
 */
internal val dataRequestsLink: @Composable LazyItemScope.() -> Unit = {
    val uriHandler = LocalUriHandler.current
    ProfileLink(title = "Account and data requests", description = "Request correction or deletion", icon = "Shield") { uriHandler.openUri(uri = "https://app.tablehop.example/app-data-requests.html") }
}
internal val diagnosticsLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("Diagnostics") }
internal val shareDiagnosticsText: @Composable RowScope.() -> Unit = { Text("Share diagnostics") }
internal val sessionLabel: @Composable LazyItemScope.() -> Unit = { SectionLabel("Session") }
internal val signOutPhoneText: @Composable RowScope.() -> Unit = { Text("Sign out on this phone") }
internal val signOutText: @Composable RowScope.() -> Unit = { Text("Sign out") }
