package space.quatania.calendar.ui.more

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import space.quatania.calendar.R
import space.quatania.calendar.app.AppState
import space.quatania.calendar.core.MessagesVM
import space.quatania.calendar.reminders.Reminders
import space.quatania.calendar.ui.design.FbTypes
import space.quatania.calendar.ui.design.LotusMark
import space.quatania.calendar.ui.design.LotusRule
import space.quatania.calendar.ui.design.Metric
import space.quatania.calendar.ui.design.Palette
import space.quatania.calendar.ui.design.RoleText

/** First-run onboarding state, kept in shared preferences. */
object Onboarding {

    private const val KEY = "fb.onboarded"

    /** True until first-run onboarding has run once. */
    fun due(context: Context): Boolean = !prefs(context).contains(KEY)

    /** Record that onboarding has happened, so it never shows again. */
    fun stamp(context: Context) {
        // The date is a readable marker; due() ignores the value itself.
        prefs(context).edit().putString(KEY, LocalDate.now().toString()).apply()
    }

    /** True once this app has a widget placed. Reports false where there is no widget manager. */
    fun widgetPlaced(context: Context): Boolean {
        // getInstance can return null where widgets are unsupported.
        val manager = AppWidgetManager.getInstance(context) ?: return false
        return manager.installedProviders
            .filter { it.provider.packageName == context.packageName }
            .any { manager.getAppWidgetIds(it.provider).isNotEmpty() }
    }

    /**
     * The app's private "fb" file, which both reads and writes here use.
     */
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("fb", Context.MODE_PRIVATE)
}

/**
 * First-run onboarding. Two steps at most, each its own printed beat:
 *  1. **Reminders** — only offered when notifications aren't already on. "Turn on" requests
 *     POST_NOTIFICATIONS and on a grant marks reminders enabled.
 *  2. **Home widget** — a leaflet of how to add it, with Done; only offered while no widget is placed.
 * Skipping a step just moves on. The sheet closes after the last step, or immediately if neither
 * applies.
 */
@Composable
fun OnboardingSheet(state: AppState, words: MessagesVM, close: () -> Unit) {
	val ctx = LocalContext.current
	val notify by state.notify.collectAsStateWithLifecycle()
	// A step is shown only if it still applies; reminders only while notifications are off.
	val steps = remember {
		// Computed once at first composition, so enabling reminders mid-sheet does not drop a step
		// and shift idx onto the wrong one.
		buildList {
			if (!notify.enabled) add(Step.Reminders)
			if (!Onboarding.widgetPlaced(ctx)) add(Step.Widget)
		}
	}
	var idx by remember { mutableStateOf(0) }
	if (steps.isEmpty()) {
		// Closing from an effect rather than during composition; nothing else is drawn when no
		// step applies.
		LaunchedEffect(Unit) { close() }
		return
	}
	val colors = Palette.current

	fun advance() {
		// idx never passes lastIndex, so steps[idx] below stays in range; the last step closes
		// instead.
		if (idx < steps.lastIndex) idx++ else close()
	}
	val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
		state.notifyDenied.value = !granted
		if (granted) state.setNotify(notify.copy(enabled = true))
		advance()
	}

	Dialog(
		onDismissRequest = close,
		properties = DialogProperties(usePlatformDefaultWidth = false),
	) {
		// The outer padding comes before the background so a transparent margin shows beside the
		// 480dp cap. The inner padding comes after verticalScroll so it scrolls with the content.
		Column(
			Modifier
				.padding(horizontal = 16.dp)
				.widthIn(max = 480.dp)
				.fillMaxWidth()
				.background(colors.paper)
				.verticalScroll(rememberScrollState())
				.padding(horizontal = 24.dp, vertical = 28.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			// The printed-leaflet ornament — a welcoming first-run beat.
			LotusMark(size = 44.dp)
			LotusRule(Modifier.padding(top = 18.dp))

			when (steps[idx]) {
				Step.Reminders -> {
					RoleText(words.get("phone.onboard.reminders.title"), FbTypes.displayM, colors.ink1, Modifier.padding(top = 14.dp), textAlign = TextAlign.Center)
					RoleText(words.get("phone.onboard.reminders.body"), FbTypes.prose, colors.ink2, Modifier.padding(top = 10.dp), textAlign = TextAlign.Center)
					PrintedButton(words.get("phone.onboard.turnOn"), filled = true, Modifier.padding(top = 24.dp)) {
						// Below TIRAMISU (API 33) POST_NOTIFICATIONS is not a runtime permission,
						// so the dialog is launched only on newer systems when not yet granted.
						val needsAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Reminders.permitted(ctx)
						if (needsAsk) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
						else {
							// Without a prompt, the current permission decides: enable reminders,
							// or record a denial as the launcher would.
							if (Reminders.permitted(ctx)) state.setNotify(notify.copy(enabled = true)) else state.notifyDenied.value = true
							advance()
						}
					}
					PrintedButton(words.get("phone.onboard.notNow"), filled = false, Modifier.padding(top = 10.dp)) { advance() }
				}
				Step.Widget -> {
					RoleText(words.get("phone.widget.title"), FbTypes.displayM, colors.ink1, Modifier.padding(top = 14.dp), textAlign = TextAlign.Center)
					RoleText(words.get("phone.widget.lead"), FbTypes.prose, colors.ink2, Modifier.padding(top = 10.dp), textAlign = TextAlign.Center)
					// Three short numbered how-to steps.
					Column(Modifier.fillMaxWidth().padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
						listOf(R.string.widget_step1, R.string.widget_step2, R.string.widget_step3).forEachIndexed { i, res ->
							Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
								// The minimum width keeps the step texts aligned when a numeral is
								// narrower.
								BasicText((i + 1).toString(), modifier = Modifier.widthIn(min = 22.dp), style = FbTypes.stepNumeral.style(colors.lotus))
								RoleText(appString(res), FbTypes.label, colors.ink1, Modifier.padding(top = 2.dp))
							}
						}
					}
					PrintedButton(words.get("phone.onboard.done"), filled = true, Modifier.padding(top = 24.dp)) { advance() }
				}
			}
		}
	}
}

/** A full-width printed button. Lotus-filled when [filled], otherwise outlined in ink. */
@Composable
fun PrintedButton(text: String, filled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
	val fill = if (filled) Modifier.background(Palette.current.lotus) else Modifier.background(Color.Transparent)
	// The unfilled border colour must come from the token, so add it after (composable call).
	val styled = if (filled) fill else fill.border(1.dp, Palette.current.ink1)
	// Padding comes last so the clickable area and the background include it.
	Box(
		modifier
			.fillMaxWidth()
			.heightIn(min = Metric.buttonHeight)
			.then(styled)
			.clickable(role = Role.Button, onClick = onClick)
			.padding(horizontal = 16.dp, vertical = 12.dp),
		contentAlignment = Alignment.Center,
	) { RoleText(text, FbTypes.button, if (filled) Palette.current.onLotus else Palette.current.ink1, textAlign = TextAlign.Center) }
}
