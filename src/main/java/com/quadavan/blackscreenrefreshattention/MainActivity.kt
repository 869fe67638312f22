/*
 * Builds the single settings screen for an overlay service. It loads each setting from a private
 * SharedPreferences file into Compose state, writes it back when it changes, and forwards settings
 * to OverlayService as intent extras. Switches, pickers and buttons change state; keyed
 * LaunchedEffects then persist the values and, only while the service is wanted and overlay
 * permission is held, start, stop or message the service. Lock and usage durations are kept as
 * hour, minute and second integers and become milliseconds only when sent. Permission state is
 * cached in Compose state and is refreshed only by the permission button.
 */
package com.quadavan.blackscreenrefreshattention

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.zentania.picktime.PickHourMinuteSecond
import com.zentania.picktime.utils.PickTimeFocusIndicator
import com.zentania.picktime.utils.PickTimeTextStyle

/**
 * Name of the private SharedPreferences file that holds every setting of this screen; each KEY_
 * constant below names one entry in it. Changing a key string orphans the value saved under the
 * old name, so that setting falls back to its default on the next load.
 */
const val PREFS_NAME = "black_screen_prefs"
/**
 * Written only by the start/stop button handler, not by an effect. It is read at first composition
 * to decide whether the service should be started again.
 */
const val KEY_RUN_OVERLAY_SERVICE = "run_overlay_service"
/**
 * The lock duration is stored as three separate integers, not as milliseconds; calcMilliseconds
 * combines them only when they are sent to the service.
 */
const val KEY_LOCK_HOURS = "lock_hours"
const val KEY_LOCK_MINUTES = "lock_minutes"
const val KEY_LOCK_SECONDS = "lock_seconds"
const val KEY_REMOVE_BLACK_SCREEN_ON_TIME_ELAPSED = "remove_black_screen_on_time_elapsed"
const val KEY_LOCK_ON_SHOW = "lock_on_show"
/**
 * The usage duration uses the same three-integer split as the lock duration.
 */
const val KEY_USAGE_HOURS = "usage_hours"
const val KEY_USAGE_MINUTES = "usage_minutes"
const val KEY_USAGE_SECONDS = "usage_seconds"
const val KEY_INVOKE_BLACK_SCREEN_ON_USAGE = "invoke_black_screen_on_usage"
const val KEY_AUTO_SHOW_ON_UNLOCK = "auto_show_on_unlock"
const val KEY_AUTO_HIDE_ON_LOCK = "auto_hide_on_lock"
/**
 * Defaults to true when absent, as KEY_SHOW_TUTORIAL does; every other boolean key here defaults
 * to false.
 */
const val KEY_BUBBLE_VISIBLE = "bubble_visible"
const val KEY_SHOW_TUTORIAL = "show_tutorial"

/**
 * Holds no state of its own and only hosts ControlScreen inside MaterialTheme, so the settings
 * outlive a recreated activity only through the prefs the screen writes.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { ControlScreen() } }
    }
}

// MAIN UI

@Composable
fun ControlScreen() {
    // Every intent and the prefs lookup below go through this context.
    val context = LocalContext.current
    // Read once, when the state is first remembered. Returning from the system settings does not
    // update it; only the permission button reads the real value again. It is kept in state so
    // that the service effect, which is keyed on it, reacts when it changes.
    var hasOverlayPermission by remember { mutableStateOf(canDrawOverlays(context)) }

    // SharedPreferences
    val prefs = remember { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    // Flag for whether service should be running (Try to restore from prefs)
    var wantsOverlayServiceRunning by remember {
        mutableStateOf(prefs.getBoolean(KEY_RUN_OVERLAY_SERVICE, false))
    }

    // Lock time values (Try to restore from prefs)
    var lockHours by remember {
        mutableIntStateOf(prefs.getInt(KEY_LOCK_HOURS, 0))
    }
    var lockMinutes by remember {
        mutableIntStateOf(prefs.getInt(KEY_LOCK_MINUTES, 0))
    }
    var lockSeconds by remember {
        mutableIntStateOf(prefs.getInt(KEY_LOCK_SECONDS, 0))
    }
    var removeBlackScreenOnTimeElapsed by remember {
        mutableStateOf(prefs.getBoolean(KEY_REMOVE_BLACK_SCREEN_ON_TIME_ELAPSED, false))
    }
    var lockOnShow by remember {
        mutableStateOf(prefs.getBoolean(KEY_LOCK_ON_SHOW, false))
    }

    // Invoke black screen on usage settings (Try to restore from prefs)
    var usageHours by remember {
        mutableIntStateOf(prefs.getInt(KEY_USAGE_HOURS, 0))
    }
    var usageMinutes by remember {
        mutableIntStateOf(prefs.getInt(KEY_USAGE_MINUTES, 0))
    }
    var usageSeconds by remember {
        mutableIntStateOf(prefs.getInt(KEY_USAGE_SECONDS, 0))
    }
    var invokeBlackScreenOnUsage by remember {
        mutableStateOf(prefs.getBoolean(KEY_INVOKE_BLACK_SCREEN_ON_USAGE, false))
    }

    // Auto hide/unlock toggles (Try to restore from prefs)
    var autoShowOnUnlock by remember {
        mutableStateOf(prefs.getBoolean(KEY_AUTO_SHOW_ON_UNLOCK, false))
    }
    var autoHideOnLock by remember {
        mutableStateOf(prefs.getBoolean(KEY_AUTO_HIDE_ON_LOCK, false))
    }

    // Bubble visibility toggle (Try to restore from prefs)
    var isBubbleVisible by remember {
        mutableStateOf(prefs.getBoolean(KEY_BUBBLE_VISIBLE, true))
    }
    
    // Show tutorial toggle (Try to restore from prefs, default to true)
    var showTutorial by remember {
        mutableStateOf(prefs.getBoolean(KEY_SHOW_TUTORIAL, true))
    }

    // All three lock fields are stored together whenever any one of them changes. Like every
    // LaunchedEffect, it also runs on first composition and writes back the values it just loaded,
    // which changes nothing. The picker callbacks only set state; this effect is what saves them.
    LaunchedEffect(
        lockHours,
        lockMinutes,
        lockSeconds
    ) {
        prefs.edit().apply {
            putInt(KEY_LOCK_HOURS, lockHours)
            putInt(KEY_LOCK_MINUTES, lockMinutes)
            putInt(KEY_LOCK_SECONDS, lockSeconds)
            apply()
        }
    }

    // Same pattern for the usage fields. Changing one picker column rewrites all three keys.
    LaunchedEffect(
        usageHours,
        usageMinutes,
        usageSeconds
    ) {
        prefs.edit().apply {
            putInt(KEY_USAGE_HOURS, usageHours)
            putInt(KEY_USAGE_MINUTES, usageMinutes)
            putInt(KEY_USAGE_SECONDS, usageSeconds)
            apply()
        }
    }

    // This and the next two single-flag effects only store the value. The service learns these
    // flags from the updateSettingsInService call in each switch handler, or from the extras of
    // the next service start.
    LaunchedEffect(removeBlackScreenOnTimeElapsed) {
        prefs.edit().apply {
            putBoolean(KEY_REMOVE_BLACK_SCREEN_ON_TIME_ELAPSED, removeBlackScreenOnTimeElapsed)
            apply()
        }
    }

    LaunchedEffect(lockOnShow) {
        prefs.edit().apply {
            putBoolean(KEY_LOCK_ON_SHOW, lockOnShow)
            apply()
        }
    }

    LaunchedEffect(invokeBlackScreenOnUsage) {
        prefs.edit().apply {
            putBoolean(KEY_INVOKE_BLACK_SCREEN_ON_USAGE, invokeBlackScreenOnUsage)
            apply()
        }
    }

    // This effect is keyed only on permission and the run flag. Lock and usage values are not
    // keys, so their later changes reach the service through updateSettingsInService. Like every
    // LaunchedEffect, it also runs on first composition, so a run flag restored as true restarts
    // the service as soon as the screen is shown.
    LaunchedEffect(
        hasOverlayPermission,
        wantsOverlayServiceRunning
    ) {
        // Starts the service with no action, carrying every current setting as extras. Permission
        // without the wish does nothing here, and the wish without permission does nothing here
        // either, so the service is neither started nor stopped in that case.
        if (wantsOverlayServiceRunning && hasOverlayPermission) {
            startOverlayService(
                context,
                lockMilliseconds = calcMilliseconds(lockHours, lockMinutes, lockSeconds),
                removeBlackScreenOnTimeElapsed = removeBlackScreenOnTimeElapsed,
                usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds),
                invokeBlackScreenOnUsage = invokeBlackScreenOnUsage,
                autoShowOnUnlock = autoShowOnUnlock,
                autoHideOnLock = autoHideOnLock,
                lockOnShow = lockOnShow,
                showTutorial = showTutorial
            )
        }
        // Stops the service only when it is not wanted. Losing permission while the service is
        // wanted leaves a running service as it is.
        if (!wantsOverlayServiceRunning) {
            stopOverlayService(context)
        }
    }

    // The auto-show switch handler only sets state, so this effect both saves the flag and tells
    // the service. The action names what changed, yet every setting travels along as extras.
    LaunchedEffect(autoShowOnUnlock) {
        prefs.edit().apply {
            putBoolean(KEY_AUTO_SHOW_ON_UNLOCK, autoShowOnUnlock)
            apply()
        }
        // On first composition this also runs. With a restored run flag and permission, opening
        // the screen therefore sends this intent alongside the plain start from the service effect
        // and the intents from the auto-hide, bubble and tutorial effects.
        if (wantsOverlayServiceRunning && hasOverlayPermission) {
            startOverlayService(
                context,
                action = ACTION_TOGGLE_AUTO_SHOW_ON_UNLOCK,
                lockMilliseconds = calcMilliseconds(lockHours, lockMinutes, lockSeconds),
                removeBlackScreenOnTimeElapsed = removeBlackScreenOnTimeElapsed,
                usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds),
                invokeBlackScreenOnUsage = invokeBlackScreenOnUsage,
                autoShowOnUnlock = autoShowOnUnlock,
                autoHideOnLock = autoHideOnLock,
                lockOnShow = lockOnShow,
                showTutorial = showTutorial
            )
        }
    }

    // Same as the auto-show effect, with the auto-hide flag and its own action.
    LaunchedEffect(autoHideOnLock) {
        prefs.edit().apply {
            putBoolean(KEY_AUTO_HIDE_ON_LOCK, autoHideOnLock)
            apply()
        }
        if (wantsOverlayServiceRunning && hasOverlayPermission) {
            startOverlayService(
                context,
                action = ACTION_TOGGLE_AUTO_HIDE_ON_LOCK,
                lockMilliseconds = calcMilliseconds(lockHours, lockMinutes, lockSeconds),
                removeBlackScreenOnTimeElapsed = removeBlackScreenOnTimeElapsed,
                usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds),
                invokeBlackScreenOnUsage = invokeBlackScreenOnUsage,
                autoShowOnUnlock = autoShowOnUnlock,
                autoHideOnLock = autoHideOnLock,
                lockOnShow = lockOnShow,
                showTutorial = showTutorial
            )
        }
    }

    // Handle bubble visibility toggle
    LaunchedEffect(isBubbleVisible) {
        // Saving happens here, while the switch handler also calls toggleBubble directly. On first
        // composition the restored visibility is sent to a running service.
        prefs.edit().apply {
            putBoolean(KEY_BUBBLE_VISIBLE, isBubbleVisible)
            apply()
        }
        // toggleBubble checks the run flag and permission itself, so nothing is sent while the
        // service is not wanted.
        toggleBubble(wantsOverlayServiceRunning, hasOverlayPermission, context, isBubbleVisible)
    }
    
    // Persist tutorial toggle
    LaunchedEffect(showTutorial) {
        // Saves the tutorial flag. The switch handler only sets state, so the service is told from
        // here.
        prefs.edit().apply {
            putBoolean(KEY_SHOW_TUTORIAL, showTutorial)
            apply()
        }
        
        // Also send message to service if running
        if (wantsOverlayServiceRunning && hasOverlayPermission) {
            // This reuses the same action as the lock-time update and sends every setting, so the
            // service receives the new tutorial flag through the ordinary settings path.
            startOverlayService(
                context,
                action = ACTION_SET_LOCKTIME,
                lockMilliseconds = calcMilliseconds(lockHours, lockMinutes, lockSeconds),
                removeBlackScreenOnTimeElapsed = removeBlackScreenOnTimeElapsed,
                usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds),
                invokeBlackScreenOnUsage = invokeBlackScreenOnUsage,
                autoShowOnUnlock = autoShowOnUnlock,
                autoHideOnLock = autoHideOnLock,
                lockOnShow = lockOnShow,
                showTutorial = showTutorial
            )
        }
    }

    // Main layout
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The padding keeps content off the screen edges. Center alignment matters only when the
        // column is shorter than the screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Top arrangement with a vertical scroll: the whole settings list scrolls as one
            // column when it is taller than the screen.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(id = R.string.app_name),
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = stringResource(id = R.string.app_description),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )

                // Instructions
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = stringResource(id = R.string.system_wide_black_screen),
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(id = R.string.system_wide_black_screen_description),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(16.dp))
                // Trace: the state is false and permission has since been granted. canDrawOverlays
                // returns true, so the else branch sets the state to true; that keys the service
                // effect, which starts the service if it is wanted. The state is true but
                // permission was revoked: the first test fails and the else branch sets false, so
                // a second press opens the settings.
                Button(
                    onClick = {
                        // The permission is read again on each press, so one granted in settings
                        // since is seen on return instead of opening settings again.
                        if (!hasOverlayPermission && !canDrawOverlays(context)) {
                            openOverlaySettings(context)
                        } else {
                            // Refresh permission status
                            hasOverlayPermission = canDrawOverlays(context)
                        }
                    }
                ) {
                    // The label follows the cached state, not the live permission, so it can lag
                    // until the button is pressed.
                    Text(
                        text = if (hasOverlayPermission) stringResource(id = R.string.overlay_permission_granted) else stringResource(
                            id = R.string.grant_overlay_permission
                        )
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))
                // Without cached permission this only opens the settings and does not refresh the
                // state. With permission it flips the run flag, saves it at once, and calls
                // toggleBubble with the new flag. When the flag has just turned off, toggleBubble
                // sends nothing and the service effect stops the service on the next composition.
                Button(
                    onClick = {
                        // Handle overlay service toggle
                        if (!hasOverlayPermission) {
                            openOverlaySettings(context)
                        } else {
                            // Toggle overlay service
                            wantsOverlayServiceRunning = !wantsOverlayServiceRunning
                            // Save state to prefs
                            prefs.edit().apply {
                                // Saved right here because no effect watches this flag for prefs;
                                // the effect keyed on it only starts or stops the service.
                                putBoolean(KEY_RUN_OVERLAY_SERVICE, wantsOverlayServiceRunning)
                                apply()
                            }

                            // Handle bubble visibility
                            toggleBubble(wantsOverlayServiceRunning, hasOverlayPermission, context, isBubbleVisible)
                        }
                    },
                    modifier = Modifier.padding(horizontal = 8.dp)
                ) {
                    // A missing permission is checked first, so the label asks for permission even
                    // when the run flag is still true from prefs.
                    Text(
                        text = when {
                            !hasOverlayPermission -> stringResource(id = R.string.grant_overlay_permission)
                            wantsOverlayServiceRunning -> stringResource(id = R.string.stop_black_screen)
                            else -> stringResource(id = R.string.start_black_screen)
                        }
                    )
                }

                // Button to show the black screen immediately
                Spacer(modifier = Modifier.height(8.dp))
                // Sends only the action, with no settings extras, so the service must already hold
                // its settings from an earlier intent. The button is enabled only when the service
                // is wanted and permission is cached as held.
                Button(
                    onClick = {
                        val intent = Intent(context, OverlayService::class.java).apply {
                            action = ACTION_SHOW_BLACK_OVERLAY
                        }
                        ContextCompat.startForegroundService(context, intent)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = hasOverlayPermission && wantsOverlayServiceRunning
                ) {
                    Text(text = stringResource(id = R.string.show_black_screen_now))
                }

                // Show bubble toggle
                Spacer(modifier = Modifier.height(8.dp))
                // Shows the stored preference only while the service is wanted and permission is
                // held; otherwise it appears off and disabled, while the stored value stays
                // unchanged. Both branches set the state and call toggleBubble with the new value,
                // which the effect keyed on isBubbleVisible then saves.
                RowWithLabelSwitch(
                    label = stringResource(id = R.string.show_bubble),
                    checked = isBubbleVisible && wantsOverlayServiceRunning && hasOverlayPermission,
                    enabled = wantsOverlayServiceRunning && hasOverlayPermission,
                    onCheckedChange = { isChecked ->
                        if (isChecked) {
                            isBubbleVisible = true
                            toggleBubble(wantsOverlayServiceRunning, hasOverlayPermission, context, isBubbleVisible)
                        } else {
                            isBubbleVisible = false
                            toggleBubble(wantsOverlayServiceRunning, hasOverlayPermission, context, isBubbleVisible)
                        }
                    }
                )
                
                // Show tutorial toggle
                Spacer(modifier = Modifier.height(8.dp))
                // Always enabled, so the flag can be changed while the service is stopped; it is
                // saved by its effect and reaches the service with the next start.
                RowWithLabelSwitch(
                    label = stringResource(id = R.string.show_tutorial),
                    checked = showTutorial,
                    enabled = true,
                    onCheckedChange = { isChecked -> 
                        showTutorial = isChecked 
                    }
                )

                // Features section
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = stringResource(id = R.string.black_screen_features),
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(id = R.string.tap_on_empty_area),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )

                // Lock time picker
                Spacer(modifier = Modifier.height(8.dp))
                // Each callback writes its state and then calls calcMilliseconds with the state
                // variables. A snapshot-state write is visible to a read on the same thread right
                // away, so the sum already includes the new value. Example: picking 1 minute with
                // 30 seconds set gives 90000.
                PickHourMinuteSecond(
                    lockHours,
                    {
                        lockHours = it
                        updateSettingsInService(wantsOverlayServiceRunning, hasOverlayPermission, context, calcMilliseconds(lockHours, lockMinutes, lockSeconds), removeBlackScreenOnTimeElapsed, invokeBlackScreenOnUsage = invokeBlackScreenOnUsage, usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds), autoShowOnUnlock = autoShowOnUnlock, autoHideOnLock = autoHideOnLock, lockOnShow = lockOnShow, showTutorial = showTutorial)
                    },
                    lockMinutes,
                    {
                        lockMinutes = it
                        updateSettingsInService(wantsOverlayServiceRunning, hasOverlayPermission, context, calcMilliseconds(lockHours, lockMinutes, lockSeconds), removeBlackScreenOnTimeElapsed, invokeBlackScreenOnUsage = invokeBlackScreenOnUsage, usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds), autoShowOnUnlock = autoShowOnUnlock, autoHideOnLock = autoHideOnLock, lockOnShow = lockOnShow, showTutorial = showTutorial)
                    },
                    lockSeconds,
                    {
                        lockSeconds = it
                        updateSettingsInService(wantsOverlayServiceRunning, hasOverlayPermission, context, calcMilliseconds(lockHours, lockMinutes, lockSeconds), removeBlackScreenOnTimeElapsed, invokeBlackScreenOnUsage = invokeBlackScreenOnUsage, usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds), autoShowOnUnlock = autoShowOnUnlock, autoHideOnLock = autoHideOnLock, lockOnShow = lockOnShow, showTutorial = showTutorial)
                    },
                    PickTimeTextStyle(Color(0xFFFFFFFF), 26.sp, FontFamily.Default, FontWeight.Bold),
                    PickTimeTextStyle(Color(0xFF8B8C92), 26.sp, FontFamily.Default, FontWeight.Bold),
                    10.dp,
                    10.dp,
                    Color(0xFF171925),
                    focusIndicator = PickTimeFocusIndicator(
                        true,
                        false,
                        Color(0xFFF21D8E),
                        RoundedCornerShape(15.dp),
                        BorderStroke(0.dp, Color(0xFFF21D8E))
                    )
                )

                // The two lock-related switches are enabled only when the lock time is above zero.
                // Setting the time back to zero disables them but keeps their stored values and
                // checked look.
                Spacer(modifier = Modifier.height(8.dp))
                // Sets the state, then pushes every setting to the service with the new flag
                // included. Its effect does the saving.
                RowWithLabelSwitch(
                    label = stringResource(id = R.string.lock_on_show),
                    checked = lockOnShow,
                    enabled = calcMilliseconds(lockHours, lockMinutes, lockSeconds) > 0,
                    onCheckedChange = {
                        lockOnShow = it
                        updateSettingsInService(wantsOverlayServiceRunning, hasOverlayPermission, context, calcMilliseconds(lockHours, lockMinutes, lockSeconds), removeBlackScreenOnTimeElapsed, invokeBlackScreenOnUsage = invokeBlackScreenOnUsage, usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds), autoShowOnUnlock = autoShowOnUnlock, autoHideOnLock = autoHideOnLock, lockOnShow = lockOnShow, showTutorial = showTutorial)
                    }
                )

                Spacer(modifier = Modifier.height(8.dp))
                // Same gating and update path as the lock-on-show switch, for the
                // remove-when-elapsed flag.
                RowWithLabelSwitch(
                    label = stringResource(id = R.string.remove_black_screen_when_time_elapses),
                    checked = removeBlackScreenOnTimeElapsed,
                    enabled = calcMilliseconds(lockHours, lockMinutes, lockSeconds) > 0,
                    onCheckedChange = {
                        removeBlackScreenOnTimeElapsed = it
                        updateSettingsInService(wantsOverlayServiceRunning, hasOverlayPermission, context, calcMilliseconds(lockHours, lockMinutes, lockSeconds), removeBlackScreenOnTimeElapsed, invokeBlackScreenOnUsage = invokeBlackScreenOnUsage, usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds), autoShowOnUnlock = autoShowOnUnlock, autoHideOnLock = autoHideOnLock, lockOnShow = lockOnShow, showTutorial = showTutorial)
                    }
                )

                // Auto-show on unlock toggle
                Spacer(modifier = Modifier.height(8.dp))
                // Unlike the lock switches, this handler only sets state; the effect keyed on
                // autoShowOnUnlock saves it and messages the service.
                RowWithLabelSwitch(
                    label = stringResource(id = R.string.show_on_unlock),
                    checked = autoShowOnUnlock,
                    enabled = true,
                    onCheckedChange = { isChecked ->
                        autoShowOnUnlock = isChecked
                    }
                )

                // Auto-hide on lock toggle
                Spacer(modifier = Modifier.height(8.dp))
                // Same as the auto-show switch: state only, with the saving and sending done by
                // its effect.
                RowWithLabelSwitch(
                    label = stringResource(id = R.string.hide_on_lock),
                    checked = autoHideOnLock,
                    enabled = true,
                    onCheckedChange = { isChecked ->
                        autoHideOnLock = isChecked
                    }
                )

                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = stringResource(id = R.string.usage_statistics),
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(id = R.string.usage_statistics_description),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(16.dp))
                // Appears checked only while the service is wanted, and is enabled only with
                // permission as well. The stored flag is kept when the service stops and shows
                // again on restart.
                RowWithLabelSwitch(
                    label = stringResource(id = R.string.show_black_screen_when_usage),
                    checked = invokeBlackScreenOnUsage
                            && wantsOverlayServiceRunning,
                    enabled = hasOverlayPermission && wantsOverlayServiceRunning,
                    onCheckedChange = {
                        invokeBlackScreenOnUsage = it
                        updateSettingsInService(wantsOverlayServiceRunning, hasOverlayPermission, context, calcMilliseconds(lockHours, lockMinutes, lockSeconds), removeBlackScreenOnTimeElapsed, invokeBlackScreenOnUsage = invokeBlackScreenOnUsage, usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds), autoShowOnUnlock = autoShowOnUnlock, autoHideOnLock = autoHideOnLock, lockOnShow = lockOnShow, showTutorial = showTutorial)
                    }
                )

                // Usage time picker
                Spacer(modifier = Modifier.height(8.dp))
                // Same styling and callback pattern as the lock picker; a style change has to be
                // made in both places to keep them alike. Each callback sends both durations, not
                // only the usage one.
                PickHourMinuteSecond(
                    usageHours,
                    {
                        usageHours = it
                        updateSettingsInService(wantsOverlayServiceRunning, hasOverlayPermission, context, calcMilliseconds(lockHours, lockMinutes, lockSeconds), removeBlackScreenOnTimeElapsed, invokeBlackScreenOnUsage = invokeBlackScreenOnUsage, usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds), autoShowOnUnlock = autoShowOnUnlock, autoHideOnLock = autoHideOnLock, lockOnShow = lockOnShow, showTutorial = showTutorial)
                    },
                    usageMinutes,
                    {
                        usageMinutes = it
                        updateSettingsInService(wantsOverlayServiceRunning, hasOverlayPermission, context, calcMilliseconds(lockHours, lockMinutes, lockSeconds), removeBlackScreenOnTimeElapsed, invokeBlackScreenOnUsage = invokeBlackScreenOnUsage, usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds), autoShowOnUnlock = autoShowOnUnlock, autoHideOnLock = autoHideOnLock, lockOnShow = lockOnShow, showTutorial = showTutorial)
                    },
                    usageSeconds,
                    {
                        usageSeconds = it
                        updateSettingsInService(wantsOverlayServiceRunning, hasOverlayPermission, context, calcMilliseconds(lockHours, lockMinutes, lockSeconds), removeBlackScreenOnTimeElapsed, invokeBlackScreenOnUsage = invokeBlackScreenOnUsage, usageMilliseconds = calcMilliseconds(usageHours, usageMinutes, usageSeconds), autoShowOnUnlock = autoShowOnUnlock, autoHideOnLock = autoHideOnLock, lockOnShow = lockOnShow, showTutorial = showTutorial)
                    },
                    PickTimeTextStyle(Color(0xFFFFFFFF), 26.sp, FontFamily.Default, FontWeight.Bold),
                    PickTimeTextStyle(Color(0xFF8B8C92), 26.sp, FontFamily.Default, FontWeight.Bold),
                    10.dp,
                    10.dp,
                    Color(0xFF171925),
                    focusIndicator = PickTimeFocusIndicator(
                        true,
                        false,
                        Color(0xFFF21D8E),
                        RoundedCornerShape(15.dp),
                        BorderStroke(0.dp, Color(0xFFF21D8E))
                    )
                )

                // About subtitle and website button
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = stringResource(id = R.string.about_title),
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(id = R.string.about_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Opens the page with whichever app handles ACTION_VIEW for that URI. No extra
                // flag is needed, since the composition context is the activity.
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://maker-site.example/")
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = stringResource(id = R.string.you_are_missing_more))
                }

                Spacer(modifier = Modifier.height(32.dp))
                Text(
                    text = stringResource(id = R.string.footer_text),
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * The live permission check. The screen reads it on first composition and on each press of the
 * permission button.
 */
private fun canDrawOverlays(context:Context):Boolean{
    return android.provider.Settings.canDrawOverlays(context)
}

/**
 * Opens this app's own entry in the system overlay-permission settings; the package: URI selects
 * it.
 */
private fun openOverlaySettings(context:Context) {
    val intent = Intent(
        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}")
    )
    // Needed when the context is not an Activity; with the activity context here it is harmless,
    // and it keeps the helper usable from any context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/**
 * Builds one explicit intent for OverlayService and starts it as a foreground service. A null
 * action leaves the intent without an action, which the service effect uses for the plain start;
 * the other callers pass an action that names the change.
 */
private fun startOverlayService(context: Context, action: String? = null, lockMilliseconds: Int, removeBlackScreenOnTimeElapsed: Boolean, usageMilliseconds: Int, invokeBlackScreenOnUsage: Boolean, autoShowOnUnlock: Boolean, autoHideOnLock: Boolean, lockOnShow: Boolean, showTutorial: Boolean) {
    val intent = Intent(context, OverlayService::class.java).apply {
        if (action != null) this.action = action
        // These literal extra names have to match exactly whatever reads them on the service side.
        // Both durations travel as Int milliseconds.
        putExtra("lockMilliseconds", lockMilliseconds)
        putExtra("removeBlackScreenOnTimeElapsed", removeBlackScreenOnTimeElapsed)
        putExtra("usageMilliseconds", usageMilliseconds)
        putExtra("invokeBlackScreenOnUsage", invokeBlackScreenOnUsage)
        putExtra("autoShowOnUnlock", autoShowOnUnlock)
        putExtra("autoHideOnLock", autoHideOnLock)
        putExtra("lockOnShow", lockOnShow)
        putExtra("showTutorial", showTutorial)
    }
    // On API 26 and above this calls startForegroundService, and on older versions startService.
    // Either way an already running service receives the intent without being created again.
    ContextCompat.startForegroundService(context, intent)
}

private fun stopOverlayService(context: Context) {
    // No extras or action are needed to stop the service; the explicit component alone identifies
    // it.
    val intent = Intent(context, OverlayService::class.java)
    // Stop service
    context.stopService(intent)
}

/**
 * Pushes every setting, not only the lock time, to the service, and only when the service
 * is wanted and permission is held.
 */
private fun updateSettingsInService(wantsOverlayServiceRunning: Boolean, hasOverlayPermission: Boolean, context: Context, lockMilliseconds: Int, removeBlackScreenOnTimeElapsed: Boolean, usageMilliseconds: Int, invokeBlackScreenOnUsage: Boolean, autoShowOnUnlock: Boolean, autoHideOnLock: Boolean, lockOnShow: Boolean, showTutorial: Boolean) {
    // Callers pass the current state, so the check uses the run flag and cached permission at the
    // time the handler runs.
    if (wantsOverlayServiceRunning && hasOverlayPermission) {
        startOverlayService(context, action = ACTION_SET_LOCKTIME, lockMilliseconds = lockMilliseconds, removeBlackScreenOnTimeElapsed = removeBlackScreenOnTimeElapsed, usageMilliseconds = usageMilliseconds, invokeBlackScreenOnUsage = invokeBlackScreenOnUsage, autoShowOnUnlock = autoShowOnUnlock, autoHideOnLock = autoHideOnLock, lockOnShow = lockOnShow, showTutorial = showTutorial)
    }
}

/**
 * Uses Int arithmetic, so the result is exact only while the total stays under Int.MAX_VALUE; that
 * limit is crossed just past 596 hours, and larger totals wrap to wrong values. Example: 1 h, 2
 * min, 3 s gives 3600000 + 120000 + 3000 = 3723000.
 */
private fun calcMilliseconds(hours: Int, minutes: Int, seconds: Int): Int {
    return hours * 3600000 + minutes * 60000 + seconds * 1000
}

/**
 * Sends only the visibility flag, not the other settings. It is a no-op unless the service is
 * wanted and permission is held, so a visibility change made while the service is stopped is not
 * sent.
 */
private fun toggleBubble(wantsOverlayServiceRunning: Boolean, hasOverlayPermission: Boolean, context: Context, isBubbleVisible: Boolean) {
    if (wantsOverlayServiceRunning && hasOverlayPermission) {
        // Send bubble toggle command to service
        val intent = Intent(context, OverlayService::class.java).apply {
            action = ACTION_TOGGLE_BUBBLE
            putExtra("isBubbleVisible", isBubbleVisible)
        }
        ContextCompat.startForegroundService(context, intent)
    }
}

/**
 * Shared row for every labelled switch. The caller decides checked and enabled, and the row only
 * passes them through.
 */
@Composable
private fun RowWithLabelSwitch(label: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets a long label take the free width and wrap, instead of pushing the switch
        // out of the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled
        )
    }
}
