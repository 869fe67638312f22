/*
 * Lays a full-screen black window and an optional draggable bubble over other apps from a
 * foreground service, driven by intent actions and setting extras. Start commands either copy
 * extras into the fields or add and remove windows, while a screen receiver starts a usage stretch
 * on unlock and ends it on screen off. A main-thread handler posts usageLimitReached once a
 * stretch lasts usageMilliseconds. Showing the black screen cancels that post, and hiding it
 * starts a new stretch. Each show and hide checks blackOverlayView or bubbleView first, so
 * repeated calls never add a second window.
 */
package com.quadavan.blackscreenrefreshattention

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

private const val CHANNEL_ID = "black_screen_overlay_channel"
const val ACTION_SET_LOCKTIME = "com.quadavan.blackscreenrefreshattention.action.ACTION_SET_LOCKTIME"
private const val NOTIFICATION_ID = 1
const val ACTION_TOGGLE_BLACK_OVERLAY = "com.quadavan.blackscreenrefreshattention.action.TOGGLE_BLACK_OVERLAY"
const val ACTION_STOP_SERVICE = "com.quadavan.blackscreenrefreshattention.action.STOP_SERVICE"
const val ACTION_HIDE_BLACK_OVERLAY = "com.quadavan.blackscreenrefreshattention.action.HIDE_BLACK_OVERLAY"
const val ACTION_SHOW_BLACK_OVERLAY = "com.quadavan.blackscreenrefreshattention.action.SHOW_BLACK_OVERLAY"
const val ACTION_TOGGLE_BUBBLE = "com.quadavan.blackscreenrefreshattention.action.TOGGLE_BUBBLE"
const val ACTION_TOGGLE_AUTO_SHOW_ON_UNLOCK = "com.quadavan.blackscreenrefreshattention.action.TOGGLE_AUTO_SHOW_ON_UNLOCK"
const val ACTION_TOGGLE_AUTO_HIDE_ON_LOCK = "com.quadavan.blackscreenrefreshattention.action.TOGGLE_AUTO_HIDE_ON_LOCK"

/**
 * Foreground service that lays the black screen and the bubble over other apps. Its settings come
 * as extras from the control screen or the boot start and apply from then on.
 */
class OverlayService : Service() {

    private lateinit var windowManager: WindowManager
    /**
     * The main looper runs the usage timer on the same thread as the receiver and the window
     * calls, so these fields need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var blackOverlayView: BlackOverlayView? = null
    private var bubbleView: SimpleBubbleView? = null
    private var bubbleParams: WindowManager.LayoutParams? = null

    /**
     * These values are handed to BlackOverlayView when it is built, so a change reaches an overlay
     * already on screen only after it is hidden and shown again.
     */
    private var lockMilliseconds = 0
    private var usageMilliseconds = 0
    private var removeBlackScreenOnTimeElapsed = false
    private var invokeBlackScreenOnUsage = false
    private var autoShowOnUnlock = false
    private var autoHideOnLock = false
    private var lockOnShow = false
    // The control screen also shows the tutorial until it is turned off.
    private var showTutorial = true

    // Uptime at which the current stretch of use began; null while the screen is off.
    private var usageStartedAt: Long? = null
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the post that scheduleUsageLimit
     * made.
     */
    private val usageLimitReached = Runnable { showBlackOverlay() }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_USER_PRESENT -> {
                    startUsageCount()
                    if (autoShowOnUnlock) showBlackOverlay()
                }
                Intent.ACTION_SCREEN_OFF -> {
                    if (autoHideOnLock) hideBlackOverlay()
                    // This runs after hideBlackOverlay, which restarts the count and posts a
                    // limit, so the screen-off state ends with no start time and nothing pending.
                    usageStartedAt = null
                    handler.removeCallbacks(usageLimitReached)
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        // System broadcasts such as screen off still reach a receiver that is not exported.
        ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // No limit is posted yet because invokeBlackScreenOnUsage is still false; readSettings
        // later schedules it against this same start time.
        startUsageCount()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every command, because each startForegroundService call requires the service
        // to enter the foreground.
        startForeground(NOTIFICATION_ID, notification)
        when (intent?.action) {
            // The toggle actions flip nothing here: like a plain start, they read whichever
            // setting extras are present and keep current values for the rest. A null intent reads
            // nothing.
            null, ACTION_SET_LOCKTIME, ACTION_TOGGLE_AUTO_SHOW_ON_UNLOCK, ACTION_TOGGLE_AUTO_HIDE_ON_LOCK ->
                intent?.let { readSettings(it) }
            ACTION_SHOW_BLACK_OVERLAY -> showBlackOverlay()
            ACTION_HIDE_BLACK_OVERLAY -> hideBlackOverlay()
            ACTION_TOGGLE_BLACK_OVERLAY -> if (blackOverlayView == null) showBlackOverlay() else hideBlackOverlay()
            // A missing extra counts as false and hides the bubble.
            ACTION_TOGGLE_BUBBLE -> if (intent.getBooleanExtra("isBubbleVisible", false)) showBubble() else hideBubble()
            ACTION_STOP_SERVICE -> {
                // Windows are removed before the service stops, so no overlay outlives it.
                removeWindows()
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // After being killed, the service is not recreated until something starts it again.
        return START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        blackOverlayView?.refreshForOrientation(newConfig.orientation)
    }

    override fun onDestroy() {
        removeWindows()
        // Passing null drops every pending post on this handler, usageLimitReached included.
        handler.removeCallbacksAndMessages(null)
        unregisterReceiver(screenReceiver)
        super.onDestroy()
    }

    /**
     * Each extra defaults to the current field, so a partial intent changes only what it carries.
     * The limit is then rescheduled from the existing start: with a 60000 ms limit and 20 s
     * already used, it posts 40000 ms.
     */
    private fun readSettings(intent: Intent) {
        lockMilliseconds = intent.getIntExtra("lockMilliseconds", lockMilliseconds)
        usageMilliseconds = intent.getIntExtra("usageMilliseconds", usageMilliseconds)
        removeBlackScreenOnTimeElapsed =
            intent.getBooleanExtra("removeBlackScreenOnTimeElapsed", removeBlackScreenOnTimeElapsed)
        invokeBlackScreenOnUsage = intent.getBooleanExtra("invokeBlackScreenOnUsage", invokeBlackScreenOnUsage)
        autoShowOnUnlock = intent.getBooleanExtra("autoShowOnUnlock", autoShowOnUnlock)
        autoHideOnLock = intent.getBooleanExtra("autoHideOnLock", autoHideOnLock)
        lockOnShow = intent.getBooleanExtra("lockOnShow", lockOnShow)
        showTutorial = intent.getBooleanExtra("showTutorial", showTutorial)
        scheduleUsageLimit()
    }

    /**
     * Built once: every start command, each picker change included, goes back to the foreground
     * with this same notification.
     */
    private val notification by lazy {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.app_name),
            NotificationManager.IMPORTANCE_LOW
        )
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .addAction(0, getString(R.string.show_black_screen), serviceAction(ACTION_TOGGLE_BLACK_OVERLAY))
            .addAction(0, getString(R.string.stop_black_screen), serviceAction(ACTION_STOP_SERVICE))
            .build()
    }

    /**
     * Both actions use request code 0 but stay distinct, because PendingIntent matching compares
     * the intent action.
     */
    private fun serviceAction(action: String): PendingIntent = PendingIntent.getService(
        this,
        0,
        Intent(this, OverlayService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * FLAG_NOT_FOCUSABLE leaves key input with the app underneath, so only touches reach these
     * windows.
     */
    private fun overlayParams(width: Int, height: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    )

    private fun showBlackOverlay() {
        if (blackOverlayView != null) return
        val view = BlackOverlayView(
            this,
            onExit = { hideBlackOverlay() },
            overlayImageManager = OverlayImageSystem.get(this),
            lockMilliseconds = lockMilliseconds,
            removeBlackScreenOnTimeElapsed = removeBlackScreenOnTimeElapsed,
            lockOnShowWindow = lockOnShow,
            showTutorial = showTutorial
        )
        windowManager.addView(view, overlayParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        blackOverlayView = view
        // The stretch ends while the black screen is up, and scheduleUsageLimit refuses to post
        // while blackOverlayView is set.
        handler.removeCallbacks(usageLimitReached)
        // Added again so the bubble stays above the black screen, where its long press hides it.
        bubbleView?.let {
            windowManager.removeView(it)
            windowManager.addView(it, bubbleParams)
        }
    }

    private fun hideBlackOverlay() {
        val view = blackOverlayView ?: return
        // The field is cleared before removeView, so a callback during removal sees the overlay as
        // gone.
        blackOverlayView = null
        windowManager.removeView(view)
        // Hiding starts a fresh stretch, so the full usageMilliseconds must pass again before the
        // screen returns.
        startUsageCount()
    }

    private fun showBubble() {
        if (bubbleView != null) return
        // 56 dp in pixels: at density 2.75 this is 154 px, and y puts the bubble 308 px from the
        // top.
        val size = (56 * resources.displayMetrics.density).toInt()
        val params = overlayParams(size, size).apply {
            gravity = Gravity.TOP or Gravity.START
            y = size * 2
        }
        val view = SimpleBubbleView(this, { showBlackOverlay() }, { hideBlackOverlay() })
        windowManager.addView(view, params)
        // Dragging mutates this same params object, so bubbleParams re-adds the bubble in
        // showBlackOverlay at its dragged position.
        view.attach(windowManager, params)
        bubbleView = view
        bubbleParams = params
    }

    private fun hideBubble() {
        val view = bubbleView ?: return
        bubbleView = null
        // Detached before removal so a late touch stops calling updateViewLayout on a removed
        // view.
        view.detach()
        windowManager.removeView(view)
    }

    private fun removeWindows() {
        hideBubble()
        // Unlike hideBlackOverlay, this does not restart the usage count.
        blackOverlayView?.let { windowManager.removeView(it) }
        blackOverlayView = null
    }

    private fun startUsageCount() {
        // Uptime stops during deep sleep, matching the handler clock that postDelayed uses.
        usageStartedAt = SystemClock.uptimeMillis()
        scheduleUsageLimit()
    }

    /**
     * Shows the black screen once the current stretch of use reaches usageMilliseconds.
     */
    private fun scheduleUsageLimit() {
        handler.removeCallbacks(usageLimitReached)
        val startedAt = usageStartedAt ?: return
        if (!invokeBlackScreenOnUsage || usageMilliseconds <= 0 || blackOverlayView != null) return
        // Example: with a 30000 ms limit and 45 s elapsed, left is -15000, so the coerced delay of
        // 0 shows the screen at once.
        val left = usageMilliseconds - (SystemClock.uptimeMillis() - startedAt)
        handler.postDelayed(usageLimitReached, left.coerceAtLeast(0))
    }
}
