package com.obrelio.hotel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val LocalDeskLanguage = staticCompositionLocalOf { "en" }

/** English labels the screens and notifications show, with their Hindi text. */
private val hindiLabels = mapOf(
	"All open" to "सभी खुले", "Needs response" to "जवाब बाकी", "Active work" to "चालू काम",
	"All" to "सभी", "New" to "नए", "Active" to "चालू", "Urgent only" to "सिर्फ़ ज़रूरी",
	"Refresh" to "रीफ़्रेश", "Refreshing" to "रीफ़्रेश हो रहा है", "View details" to "विवरण देखें",
	"Retry" to "फिर कोशिश करें", "Close" to "बंद करें", "Back" to "वापस", "Cancel" to "रद्द करें",
	"Unable to update request" to "अनुरोध अपडेट नहीं हुआ", "Loading" to "लोड हो रहा है",
	"Home" to "होम", "Requests" to "अनुरोध", "History" to "इतिहास", "Profile" to "प्रोफ़ाइल",
	"Alerts" to "सूचनाएं", "Rooms" to "कमरे", "Supervisor" to "सुपरवाइज़र", "Shift" to "शिफ़्ट",
	"Billing" to "बिलिंग", "Operations" to "संचालन", "Sign out" to "साइन आउट",
	"Your open requests" to "आपके खुले अनुरोध", "Search requests" to "अनुरोध खोजें",
	"Room or request" to "कमरा या अनुरोध", "Clear" to "साफ़ करें", "Reset filters" to "फ़िल्टर हटाएं",
	"Load more requests" to "और अनुरोध लोड करें", "Load more" to "और लोड करें", "Category" to "श्रेणी",
	"All categories" to "सभी श्रेणियां", "No open requests" to "कोई खुला अनुरोध नहीं",
	"New requests show here as they arrive." to "नए अनुरोध आते ही यहां दिखेंगे।",
	"Online" to "ऑनलाइन", "Offline" to "ऑफ़लाइन", "Available for requests" to "अनुरोधों के लिए उपलब्ध",
	"Content unavailable" to "जानकारी उपलब्ध नहीं", "Use Retry to load the latest records." to "नई जानकारी के लिए फिर कोशिश करें।",
	"Save your note?" to "नोट सहेजें?", "Discard" to "छोड़ दें", "Keep editing" to "लिखते रहें",
	"Save your note before leaving, or discard these changes." to "जाने से पहले नोट सहेजें, या बदलाव छोड़ दें।",
	"Sign out?" to "साइन आउट करें?", "You won't receive request alerts until you sign in again." to "दोबारा साइन इन करने तक अनुरोध सूचनाएं नहीं मिलेंगी।",
	"Housekeeping" to "हाउसकीपिंग", "Amenities" to "सुविधाएं", "Maintenance" to "रखरखाव", "Laundry" to "लॉन्ड्री",
	"Front desk" to "फ़्रंट डेस्क", "Assistance" to "सहायता", "Emergency" to "आपातकाल", "Service request" to "सेवा अनुरोध",
	"Room service" to "रूम सर्विस", "Urgent" to "ज़रूरी",
	"Accept" to "स्वीकार करें", "Request assistance" to "सहायता मांगें", "Start work" to "काम शुरू करें",
	"Complete task" to "काम पूरा करें", "Delivered to room" to "कमरे में पहुंचाया", "Out for delivery" to "डिलीवरी के लिए निकला",
	"Mark ready" to "तैयार करें", "Confirm" to "पुष्टि करें", "Accept this request?" to "यह अनुरोध स्वीकार करें?",
	"Confirm room delivery?" to "कमरे में डिलीवरी की पुष्टि करें?", "Start work?" to "काम शुरू करें?",
	"Complete this task?" to "यह काम पूरा करें?", "Request assistance?" to "सहायता मांगें?",
	"Preparation time" to "तैयारी का समय", "Tell the guest your ETA" to "मेहमान को पहुंचने का समय बताएं",
	"Confirm only after the guest's request is fulfilled." to "मेहमान का अनुरोध पूरा होने के बाद ही पुष्टि करें।",
	"This request changed. Close and refresh to see its next step." to "यह अनुरोध बदल गया है। अगला चरण देखने के लिए बंद करके रीफ़्रेश करें।",
	"Remark" to "टिप्पणी", "Reason for assistance" to "सहायता का कारण",
	"In progress" to "चल रहा है", "Accepted" to "स्वीकार किया",
	"Escalated · L1" to "आगे भेजा · L1", "Escalated · L2" to "आगे भेजा · L2", "Reception attention" to "रिसेप्शन देखेगा",
	"Completed" to "पूरा", "Cancelled" to "रद्द", "Delivered" to "पहुंचाया", "On the way" to "रास्ते में",
	"Ready" to "तैयार", "Preparing" to "तैयार हो रहा है",
	"Request fulfilled" to "अनुरोध पूरा हुआ", "No further action needed" to "आगे कुछ करना नहीं है",
	"Deliver to the room, then confirm" to "कमरे में पहुंचाएं, फिर पुष्टि करें", "Ready for room delivery" to "कमरे में डिलीवरी के लिए तैयार",
	"Prepare the order, then mark it ready" to "ऑर्डर तैयार करें, फिर तैयार चिह्नित करें",
	"You accepted this. Start when you reach the room." to "आपने स्वीकार किया है। कमरे पहुंचकर शुरू करें।",
	"Complete only after the guest is helped" to "मेहमान की मदद के बाद ही पूरा करें",
	"Accept and share your estimated arrival" to "स्वीकार करें और पहुंचने का समय बताएं",
	"View the latest assignment details" to "नया विवरण देखें",
	"Activity" to "गतिविधि", "Order items" to "ऑर्डर की चीज़ें", "Note" to "नोट", "Save note" to "नोट सहेजें",
	"Note saved" to "नोट सहेजा गया", "Add a note or assistance reason" to "नोट या सहायता का कारण लिखें",
	"Share Order" to "ऑर्डर साझा करें", "View charge / Share Summary" to "शुल्क देखें / सारांश साझा करें",
	"View completed work" to "पूरा काम देखें", "Share Summary" to "सारांश साझा करें", "Task completed" to "काम पूरा हुआ",
	"Received" to "मिला", "Work started" to "काम शुरू हुआ", "Notification posted (server observation)" to "सूचना भेजी गई (सर्वर)",
	"Complimentary" to "मुफ़्त", "Chargeable" to "शुल्क सहित", "Amount" to "राशि", "Guest approved the charge" to "मेहमान ने शुल्क माना",
	"Approval note (optional)" to "स्वीकृति नोट (वैकल्पिक)", "Send to reception / PMS pending" to "रिसेप्शन को भेजें / PMS बाकी",
	"Paid directly to provider" to "सीधे प्रदाता को भुगतान", "Already settled" to "पहले ही चुकाया",
	"Enter a valid amount" to "सही राशि लिखें",
	"Work email" to "काम का ईमेल", "Continue with email" to "ईमेल से आगे बढ़ें", "6-digit code" to "6 अंकों का कोड",
	"Verify code" to "कोड जांचें", "Resend code" to "कोड दोबारा भेजें", "Change email" to "ईमेल बदलें",
	"Continue with Google" to "Google से आगे बढ़ें", "Privacy Policy" to "गोपनीयता नीति",
	"Sign in to your hotel desk" to "अपने होटल डेस्क में साइन इन करें",
	"New request assigned to you · tap to respond" to "आपको नया अनुरोध मिला · जवाब देने के लिए टैप करें",
	"Request update · open to refresh" to "अनुरोध अपडेट · रीफ़्रेश के लिए खोलें",
	"Today" to "आज", "7 days" to "7 दिन", "30 days" to "30 दिन", "Custom" to "अपनी तारीखें", "Range" to "अवधि",
	"Search history" to "इतिहास खोजें", "Search" to "खोजें", "Total" to "कुल", "Staff" to "स्टाफ़",
	"Total fulfillment" to "कुल समय", "Response time" to "जवाब का समय", "Choose dates" to "तारीखें चुनें", "Apply" to "लागू करें",
	"No requests in this range" to "इस अवधि में कोई अनुरोध नहीं", "Choose another range or clear the filters." to "दूसरी अवधि चुनें या फ़िल्टर हटाएं।",
	"Unread" to "अनपढ़ी", "Mark all read" to "सब पढ़ी हुई करें", "No alerts yet" to "अभी कोई सूचना नहीं",
	"Request alerts you receive appear here." to "आपको मिली अनुरोध सूचनाएं यहां दिखेंगी।",
	"Open" to "खुले", "Floor" to "मंज़िल", "No rooms" to "कोई कमरा नहीं", "Rooms with open requests appear here." to "खुले अनुरोध वाले कमरे यहां दिखेंगे।",
	"Team workload" to "टीम का काम", "Escalations" to "आगे भेजे गए अनुरोध", "No escalations" to "कोई आगे भेजा अनुरोध नहीं",
	"Requests that need a supervisor appear here." to "सुपरवाइज़र वाले अनुरोध यहां दिखेंगे।", "Reassign" to "दूसरे को सौंपें",
	"Reassign request" to "अनुरोध दूसरे को सौंपें", "Reason for reassignment" to "सौंपने का कारण",
	"Load more escalations" to "और आगे भेजे अनुरोध लोड करें", "View queue" to "कतार देखें",
	"Your shift" to "आपकी शिफ़्ट", "Role" to "भूमिका", "Department" to "विभाग", "Starts" to "शुरू", "Ends" to "खत्म",
	"Showing the first 100 current requests. Use Hotel Dashboard for the complete operation list." to "पहले 100 मौजूदा अनुरोध दिख रहे हैं। पूरी सूची के लिए होटल डैशबोर्ड देखें।",
	"Pending" to "बाकी", "Billed" to "बिल हुआ", "All charges" to "सभी शुल्क", "Room" to "कमरा", "Show" to "दिखाएं",
	"Same stay" to "यही ठहराव", "Confirm in PMS" to "PMS में पुष्टि करें", "Review changes" to "बदलाव देखें", "Reverse" to "वापस लें",
	"Confirm PMS entry?" to "PMS एंट्री की पुष्टि करें?", "Update pending record?" to "बाकी रिकॉर्ड अपडेट करें?",
	"Reverse PMS confirmation?" to "PMS पुष्टि वापस लें?", "Update record" to "रिकॉर्ड अपडेट करें",
	"Confirm only after the charge is entered in the hotel PMS." to "होटल PMS में शुल्क दर्ज करने के बाद ही पुष्टि करें।",
	"PMS reference (optional)" to "PMS संदर्भ (वैकल्पिक)", "Correction reason" to "सुधार का कारण",
	"No billing records here" to "यहां कोई बिलिंग रिकॉर्ड नहीं", "Choose a room or a different billing status." to "कोई कमरा या दूसरी बिलिंग स्थिति चुनें।",
	"Details / Share" to "विवरण / साझा करें", "Share" to "साझा करें", "Managed by existing PMS connector" to "मौजूदा PMS कनेक्टर संभालता है",
	"Manually confirmed in PMS" to "PMS में हाथ से पुष्टि हुई", "Pending PMS entry" to "PMS एंट्री बाकी", "PMS not applicable" to "PMS लागू नहीं",
	"Not recorded" to "दर्ज नहीं", "Reception review required" to "रिसेप्शन की जांच ज़रूरी", "Amount unavailable" to "राशि उपलब्ध नहीं",
	"Summary" to "सारांश", "Include authorized guest details" to "अधिकृत मेहमान विवरण जोड़ें", "PDF" to "PDF", "Image" to "तस्वीर",
	"Share on WhatsApp" to "WhatsApp पर साझा करें", "Copy text" to "टेक्स्ट कॉपी करें",
	"This summary may include guest details or special instructions. Share only with an authorized recipient under your hotel's privacy process." to "इस सारांश में मेहमान का विवरण या खास निर्देश हो सकते हैं। होटल की गोपनीयता प्रक्रिया के तहत सिर्फ़ अधिकृत व्यक्ति से साझा करें।",
	"Hotel" to "होटल", "Reference" to "संदर्भ", "Service" to "सेवा", "Guest name" to "मेहमान का नाम", "Fulfillment" to "पूरा होना",
	"Billing disposition" to "बिलिंग व्यवस्था", "PMS status" to "PMS स्थिति", "PMS reference" to "PMS संदर्भ", "Stay check" to "ठहराव जांच",
	"Account" to "खाता", "Alerts and voice" to "सूचनाएं और आवाज़", "Notifications" to "सूचनाएं", "On" to "चालू", "Off" to "बंद",
	"Voice announcements" to "आवाज़ में घोषणा", "Test notification ring" to "सूचना की घंटी जांचें", "Resume request audio" to "अनुरोध की आवाज़ फिर चालू करें",
	"Notification settings" to "सूचना सेटिंग", "Language" to "भाषा", "Your workspace" to "आपका कार्यस्थल", "Privacy" to "गोपनीयता",
	"Account and data requests" to "खाता और डेटा अनुरोध", "Request correction or deletion" to "सुधार या हटाने का अनुरोध करें",
	"Diagnostics" to "जांच जानकारी", "Share diagnostics" to "जांच जानकारी साझा करें", "Session" to "सत्र",
	"Sign out on this phone" to "इस फ़ोन पर साइन आउट करें", "Change photo" to "फ़ोटो बदलें", "Profile photo" to "प्रोफ़ाइल फ़ोटो",
	"Enabled" to "चालू",
)

/** English [text] in Hindi for "hi"; other languages and unknown texts come back unchanged. */
internal fun deskTranslation(text: String, language: String): String {
	if (language != "hi") return text
	hindiLabels[text]?.let { return it }
	// Notification texts for other event kinds read "Request <kind>".
	if (text.startsWith("Request ")) return "अनुरोध ${text.removePrefix("Request ")}"
	return text
}

@Composable
fun Text(
	text: String,
	modifier: Modifier = Modifier,
	color: Color = Color.Unspecified,
	fontSize: TextUnit = TextUnit.Unspecified,
	fontWeight: FontWeight? = null,
	textAlign: TextAlign? = null,
	maxLines: Int = Int.MAX_VALUE,
	softWrap: Boolean = true,
	style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
	deskTranslation(text, LocalDeskLanguage.current),
	modifier,
	color = color,
	fontSize = fontSize,
	fontWeight = fontWeight,
	textAlign = textAlign,
	maxLines = maxLines,
	softWrap = softWrap,
	style = style,
)

internal fun categoryLabel(key: String): String = when (key) {
	"housekeeping" -> "Housekeeping"
	"amenities" -> "Amenities"
	"maintenance" -> "Maintenance"
	"laundry" -> "Laundry"
	"frontdesk" -> "Front desk"
	"assistance" -> "Assistance"
	"emergency" -> "Emergency"
	"" -> "Service request"
	else -> key.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** "All open" keeps every task not yet finished; unknown keys keep everything. */
internal fun Task.matchesFilter(key: String): Boolean = when (key) {
	"Needs response" -> pending
	"Active work" -> active
	else -> state !in setOf("completed", "cancelled")
}

/** Icons that stand alone in a button show a short word instead of the shape. */
private val iconWords = mapOf("Refresh" to "Refresh", "Close" to "Close", "Minus" to "−5", "Plus" to "+5", "Share" to "Share")

@Composable
internal fun DeskIcon(name: String, tint: Color, modifier: Modifier = Modifier) {
	val word = iconWords[name]
	if (word != null) {
		Box(modifier.wrapContentSize(unbounded = true), contentAlignment = Alignment.Center) {
			Text(word, color = tint, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false)
		}
	} else {
		Box(modifier.size(24.dp).padding(4.dp).background(tint, if (name == "Forward") CircleShape else RoundedCornerShape(4.dp)))
	}
}

@Composable
internal fun InfoCard(title: String, body: String) {
	Card(Modifier.fillMaxWidth()) {
		Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
			Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
			Text(body, style = MaterialTheme.typography.bodyMedium)
		}
	}
}

@Composable
internal fun LoadingPanel() {
	Row(
		Modifier.fillMaxWidth().padding(24.dp),
		horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
		verticalAlignment = Alignment.CenterVertically,
	) {
		CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 3.dp)
		Text("Loading")
	}
}

@Composable
internal fun Empty(title: String, body: String) {
	Column(
		Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp),
		horizontalAlignment = Alignment.CenterHorizontally,
		verticalArrangement = Arrangement.spacedBy(6.dp),
	) {
		Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
		Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
	}
}

@Composable
internal fun SectionLabel(text: String) {
	Text(
		text,
		Modifier.padding(top = 8.dp),
		color = MaterialTheme.colorScheme.primary,
		fontWeight = FontWeight.Bold,
		style = MaterialTheme.typography.labelLarge,
	)
}

@Composable
internal fun ProfileLink(title: String, description: String, icon: String, onClick: () -> Unit) {
	Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), tonalElevation = 1.dp) {
		Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
			DeskIcon(icon, MaterialTheme.colorScheme.primary)
			Column {
				Text(title, fontWeight = FontWeight.SemiBold)
				Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
			}
		}
	}
}

@Composable
internal fun DataText(text: String) {
	Text(text, style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun DeskFormDialog(
	title: String,
	onDismiss: () -> Unit,
	label: String,
	onConfirm: () -> Unit,
	enabled: Boolean,
	busy: Boolean,
	content: @Composable ColumnScope.() -> Unit,
) {
	AlertDialog(
		onDismissRequest = onDismiss,
		title = { Text(title) },
		text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) },
		confirmButton = {
			Button(onClick = onConfirm, enabled = enabled && !busy) {
				if (busy) CircularProgressIndicator(Modifier.size(16.dp).padding(end = 4.dp), strokeWidth = 2.dp)
				Text(label)
			}
		},
		dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
	)
}

@Composable
internal fun ActionButton(label: String, busy: Boolean, progress: Boolean, onClick: () -> Unit) {
	Button(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy) {
		if (progress) CircularProgressIndicator(Modifier.size(18.dp).padding(end = 6.dp), strokeWidth = 2.dp)
		Text(label, fontWeight = FontWeight.Bold)
	}
}

@Composable
internal fun RowScope.ViewDetailsLabel() = ComposableSingletonsColorfulDesk.getViewDetailsLabel()(this)

@Composable
internal fun RowScope.RetryLabel() = ComposableSingletonsColorfulDesk.getRetryLabel()(this)
