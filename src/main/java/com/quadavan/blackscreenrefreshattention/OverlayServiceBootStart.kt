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
    val prefs = app.getSharedPreferences("black_screen_prefs", Context.MODE_PRIVATE)
    val run = prefs.getBoolean("run_overlay_service", false)
    // The flag defaults to false, so nothing starts until it has been saved as true.
    if (!run) return

    // Check overlay permission
    if (!Settings.canDrawOverlays(app)) return

    // Read stored durations as hours/minutes/seconds (ints) and convert to milliseconds
    val lockHours = prefs.getInt("lock_hours", 0)
    val lockMinutes = prefs.getInt("lock_minutes", 0)
    val lockSeconds = prefs.getInt("lock_seconds", 0)
    val lockMs = calcMillisecondsFromParts(lockHours, lockMinutes, lockSeconds)

    val usageHours = prefs.getInt("usage_hours", 0)
    val usageMinutes = prefs.getInt("usage_minutes", 0)
    val usageSeconds = prefs.getInt("usage_seconds", 0)
    val usageMs = calcMillisecondsFromParts(usageHours, usageMinutes, usageSeconds)

    // Start foreground service with the stored settings (durations in milliseconds)
    val startIntent = Intent(app, OverlayService::class.java).apply {
        // Durations go in as Int extras, so the service has to read them as Int.
        putExtra("lockMilliseconds", lockMs)
        putExtra(
            "removeBlackScreenOnTimeElapsed",
            prefs.getBoolean("remove_black_screen_on_time_elapsed", false)
        )
        putExtra("usageMilliseconds", usageMs)
        putExtra(
            "invokeBlackScreenOnUsage",
            prefs.getBoolean("invoke_black_screen_on_usage", false)
        )
        putExtra("autoShowOnUnlock", prefs.getBoolean("auto_show_on_unlock", false))
        putExtra("autoHideOnLock", prefs.getBoolean("auto_hide_on_lock", false))
        putExtra("lockOnShow", prefs.getBoolean("lock_on_show", false))
        putExtra("isBubbleVisible", prefs.getBoolean("bubble_visible", false))
    }
    ContextCompat.startForegroundService(app, startIntent)

    // Also tell the service the stored bubble visibility
    val bubbleIntent = Intent(context, OverlayService::class.java).apply {
        // Sent after the start intent, carrying the same stored visibility under the toggle
        // action.
        action = ACTION_TOGGLE_BUBBLE
        putExtra("isBubbleVisible", prefs.getBoolean("bubble_visible", false))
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
