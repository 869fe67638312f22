package com.quadavan.blackscreenrefreshattention

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Start the foreground overlay service using values saved in SharedPreferences.
 * This is a no-op if SharedPreferences.run_overlay_service == false or overlay permission is missing.
 *
 * Converts the stored hours/minutes/seconds into milliseconds before starting the service.
 */
fun tryStartOverlayServiceFromPreferences(context: Context) {
    val app = context.applicationContext
    val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val run = prefs.getBoolean(KEY_RUN_OVERLAY_SERVICE, false)
    // The flag defaults to false, so nothing starts until it has been saved as true.
    if (!run) return

    // Check overlay permission
    if (!Settings.canDrawOverlays(app)) return

    // Read stored durations as hours/minutes/seconds (ints) and convert to milliseconds
    val lockHours = prefs.getInt(KEY_LOCK_HOURS, 0)
    val lockMinutes = prefs.getInt(KEY_LOCK_MINUTES, 0)
    val lockSeconds = prefs.getInt(KEY_LOCK_SECONDS, 0)
    val lockMs = calcMillisecondsFromParts(lockHours, lockMinutes, lockSeconds)

    val usageHours = prefs.getInt(KEY_USAGE_HOURS, 0)
    val usageMinutes = prefs.getInt(KEY_USAGE_MINUTES, 0)
    val usageSeconds = prefs.getInt(KEY_USAGE_SECONDS, 0)
    val usageMs = calcMillisecondsFromParts(usageHours, usageMinutes, usageSeconds)

    // Start foreground service with the stored settings (durations in milliseconds)
    val startIntent = Intent(app, OverlayService::class.java).apply {
        // Durations go in as Int extras, so the service has to read them as Int.
        putExtra("lockMilliseconds", lockMs)
        putExtra(
            "removeBlackScreenOnTimeElapsed",
            prefs.getBoolean(KEY_REMOVE_BLACK_SCREEN_ON_TIME_ELAPSED, false)
        )
        putExtra("usageMilliseconds", usageMs)
        putExtra(
            "invokeBlackScreenOnUsage",
            prefs.getBoolean(KEY_INVOKE_BLACK_SCREEN_ON_USAGE, false)
        )
        putExtra("autoShowOnUnlock", prefs.getBoolean(KEY_AUTO_SHOW_ON_UNLOCK, false))
        putExtra("autoHideOnLock", prefs.getBoolean(KEY_AUTO_HIDE_ON_LOCK, false))
        putExtra("lockOnShow", prefs.getBoolean(KEY_LOCK_ON_SHOW, false))
        putExtra("isBubbleVisible", prefs.getBoolean(KEY_BUBBLE_VISIBLE, false))
    }
    ContextCompat.startForegroundService(app, startIntent)

    // Also tell the service the stored bubble visibility
    val bubbleIntent = Intent(context, OverlayService::class.java).apply {
        // Sent after the start intent, carrying the same stored visibility under the toggle
        // action.
        action = ACTION_TOGGLE_BUBBLE
        putExtra("isBubbleVisible", prefs.getBoolean(KEY_BUBBLE_VISIBLE, false))
    }
    ContextCompat.startForegroundService(context, bubbleIntent)
}

/**
 * Example: 1 h 2 min 3 s gives 3_600_000 + 120_000 + 3_000 = 3_723_000 ms. Int arithmetic wraps
 * past Int.MAX_VALUE, about 596 hours.
 */
private fun calcMillisecondsFromParts(hours: Int, minutes: Int, seconds: Int): Int {
    return hours * 3_600_000 + minutes * 60_000 + seconds * 1_000
}
