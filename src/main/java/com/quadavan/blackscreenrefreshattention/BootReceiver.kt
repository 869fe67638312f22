package com.quadavan.blackscreenrefreshattention

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Boot broadcast sent by HTC devices on quick boot.
private const val ACTION_QUICKBOOT_POWERON = "com.htc.intent.action.QUICKBOOT_POWERON"

/**
 * Starts the overlay service after the phone boots, from the settings saved by the control screen.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED || intent.action == ACTION_QUICKBOOT_POWERON) {
            tryStartOverlayServiceFromPreferences(context)
        }
    }
}
