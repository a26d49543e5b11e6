package com.obrelio.hotel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/** A setting's title and state with its switch on the trailing edge. */
@Composable
private fun SettingSwitch(title: String, checked: Boolean, enabled: Boolean, tag: String, onChange: (Boolean) -> Unit) {
	Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
		Column(Modifier.weight(1f)) {
			Text(title, fontWeight = FontWeight.SemiBold)
			Text(if (checked) "On" else "Off", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
		}
		Switch(checked, onChange, Modifier.testTag(tag), enabled = enabled)
	}
}

@Composable
internal fun ProfilePage(model: StaffModel, state: StaffState, onSignOut: () -> Unit) {
	val profile = state.profile
	val staff = state.snapshot.obj("staff")
	val colors = MaterialTheme.colorScheme
	LazyColumn(Modifier.fillMaxSize().testTag("profile-page"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
		item(content = accountLabel)
		item {
			Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = colors.surfaceContainer) {
				Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
					val name = profile.text("name", staff.text("name"))
					Box(Modifier.size(64.dp).clip(CircleShape).background(colors.primaryContainer), contentAlignment = Alignment.Center) {
						Text(name.take(1).uppercase(), color = colors.onPrimaryContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
						if (profile.text("avatarUrl").isNotBlank()) {
							AsyncImage(
								model = profile.text("avatarUrl"),
								contentDescription = deskTranslation("Profile photo", LocalDeskLanguage.current),
								modifier = Modifier.size(64.dp).testTag("profile-avatar"),
								contentScale = ContentScale.Crop,
							)
						}
					}
					Column(Modifier.weight(1f)) {
						Text(name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
						Text(profile.text("email"), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
						TextButton(onClick = { model.photoLauncher?.invoke() }, enabled = !state.busy) { Text("Change photo") }
					}
				}
			}
		}
		item(content = alertsLabel)
		item {
			Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
				SettingSwitch("Notifications", state.notificationsEnabled, !state.busy, "profile-notifications") { model.notificationPreference(it) }
				if (state.notificationStatus.isNotBlank()) Text(state.notificationStatus, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
				SettingSwitch("Voice announcements", state.voiceEnabled, !state.busy, "profile-voice") { model.voicePreference(it) }
				Button(onClick = { model.testAlert() }, Modifier.fillMaxWidth(), enabled = !state.busy, content = testRingText)
				if (state.audioPaused) OutlinedButton(onClick = { model.resumeAlertAudio() }, Modifier.fillMaxWidth(), content = resumeAudioText)
				OutlinedButton(onClick = { model.reviewNotifications() }, Modifier.fillMaxWidth(), content = notificationSettingsText)
			}
		}
		item(content = languageLabel)
		item {
			Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
				FilterChip(selected = state.uiLanguage != "hi", onClick = { model.language("en") }, label = englishText)
				FilterChip(selected = state.uiLanguage == "hi", onClick = { model.language("hi") }, label = hindiText)
			}
		}
		item(content = workspaceLabel)
		item {
			Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = colors.surfaceContainer) {
				Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
					Text(profile.text("hotel", state.snapshot.obj("property").text("name")), fontWeight = FontWeight.Bold)
					Text(profile.text("role", staff.text("role")), color = colors.onSurfaceVariant)
					if (staff.text("department").isNotBlank()) Text(staff.text("department"), color = colors.onSurfaceVariant)
				}
			}
		}
		item(content = privacyLabel)
		item(content = privacyPolicyLink)
		item(content = dataRequestsLink)
		item(content = diagnosticsLabel)
		item {
			Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
				OutlinedButton(onClick = { model.shareDiagnostics() }, Modifier.fillMaxWidth(), content = shareDiagnosticsText)
				Text("Version ${model.appVersion}", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
			}
		}
		item(content = sessionLabel)
		item {
			OutlinedButton(onClick = onSignOut, Modifier.fillMaxWidth(), enabled = !state.busy, content = signOutPhoneText)
		}
	}
}
