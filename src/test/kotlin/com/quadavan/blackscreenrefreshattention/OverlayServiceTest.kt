/*
 * Drives OverlayService directly under Robolectric. start builds the service with an intent of
 * settings, as the control screen does, and send delivers later actions through onStartCommand.
 * The main looper is advanced by hand in virtual time, so timers, posted work and broadcasts run
 * only when a test says. Window state is read from the shadow window manager's view list, and
 * touches go straight to the overlay views. The tests cover the tutorial, the lock countdown and
 * exit, lock on show with removal when the time elapses, the bubble, unlock and screen-off, the
 * usage limit, the notification actions and boot.
 */
package com.quadavan.blackscreenrefreshattention

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    /**
     * Null when no black screen is up, and also when more than one is.
     */
    private fun blackScreen() = windows().filterIsInstance<BlackOverlayView>().singleOrNull()

    /**
     * idleFor advances the paused main looper's clock by ms and runs everything due within that
     * span; idle(0) runs only what is due now.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the service as the control screen does: no action, the settings as extras. */
    private fun start(vararg settings: Pair<String, Any>): OverlayService {
        val intent = Intent(app, OverlayService::class.java)
        // Only Int and Boolean values are handled; a value of any other type throws
        // ClassCastException at the cast.
        settings.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as Boolean) }
        return Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun OverlayService.send(action: String, vararg extras: Pair<String, Boolean>) {
        val intent = Intent(app, OverlayService::class.java).setAction(action)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // Every send reaches the service with startId 2; idle(0) then runs what the action posted
        // before the caller checks the windows.
        onStartCommand(intent, 0, 2)
        idle(0)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A finger down at (x, y), moved to (toX, toY) at once, held for holdMs, then lifted. */
    private fun press(view: View, x: Float, y: Float, holdMs: Long, toX: Float = x, toY: Float = y) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // The move is stamped at the down time, so the whole hold is spent at (toX, toY).
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, toX, toY, 0))
        idle(holdMs)
        // The up is stamped with the uptime after the hold, so the gesture lasts about holdMs.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0))
        // The extra 50 ms lets anything posted after the lift run before the caller checks.
        idle(50)
    }

    private fun centre(view: View) = Pair(view.width / 2f, view.height / 2f)

    @Test
    fun blackScreenShowsTapTextLocksWithCountDownAndExitsFromTheCentreOnceUnlocked() {
        // 65_000 ms is 1 min 5 s, which is what the countdown text shows later.
        val service = start("lockMilliseconds" to 65_000, "showTutorial" to true)
        service.send(ACTION_SHOW_BLACK_OVERLAY)
        val view = blackScreen()!!
        val params = view.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width)
        assertTrue(texts(view).any { app.getString(R.string.tutorial_step1) in it })
        val (cx, cy) = centre(view)
        assertTrue(cx > 0)

        // A 50 ms press counts as a tap.
        press(view, cx, cy, 50)
        assertTrue(app.getString(R.string.downloading_images) in texts(view))
        // A drag from the centre held past the timeout is no long press: the black screen stays.
        press(view, cx, cy, 1000, toX = 10f, toY = 10f)
        assertTrue(view in windows())
        // A long press away from the centre starts the lock, and 65 s shows as 1 min 5 sec.
        press(view, 10f, 10f, 1000)
        assertTrue(app.getString(R.string.you_need_to_wait_min_sec, 1, 5) in texts(view))
        // After 30 more seconds of the 65 s lock, roughly half a minute remains, so the centre
        // press only shows a seconds message.
        idle(30_000)
        press(view, cx, cy, 1000)
        // Only the text before the number is compared, because the exact seconds left depend on
        // the hold times.
        assertTrue(texts(view).any { it.startsWith(app.getString(R.string.you_need_to_wait_sec, 0).substringBefore("0")) })
        assertTrue(view in windows())
        // Another 40 s passes the end of the lock, so the next centre long press removes the
        // screen.
        idle(40_000)
        press(view, cx, cy, 1000)
        assertFalse(view in windows())
    }

    @Test
    fun lockOnShowLocksAtOnceAndRemoveOnElapseEndsItWithoutTutorial() {
        // removeBlackScreenOnTimeElapsed takes the screen away when the 3 s lock ends, without any
        // press.
        val service = start("lockMilliseconds" to 3_000, "lockOnShow" to true, "removeBlackScreenOnTimeElapsed" to true, "showTutorial" to false)
        service.send(ACTION_SHOW_BLACK_OVERLAY)
        val view = blackScreen()!!
        // lockOnShow starts the countdown at once, and with the tutorial off the countdown is the
        // only text.
        assertEquals(listOf(app.getString(R.string.you_need_to_wait_sec, 3)), texts(view))
        // At 2.5 s the lock is still running; by 3.5 s it has ended.
        idle(2_500)
        assertTrue(view in windows())
        idle(1_000)
        assertFalse(view in windows())
    }

    @Test
    fun bubbleTogglesTapsShowLongPressHidesAndDragMovesIt() {
        val service = start()
        service.send(ACTION_TOGGLE_BUBBLE, "isBubbleVisible" to true)
        val bubble = windows().filterIsInstance<SimpleBubbleView>().single()
        val params = bubble.layoutParams as WindowManager.LayoutParams
        // 100 ms past the platform long-press timeout, so the hold is surely a long press.
        val long = ViewConfiguration.getLongPressTimeout() + 100L
        /** A drag held past the long-press timeout: it moves the bubble by (70, 120) and nothing else. */
        fun drag() {
            val (x, y) = params.x to params.y
            press(bubble, 20f, 20f, long, toX = 90f, toY = 140f)
            // The finger moved 70 right and 120 down, and the window position moves by the same
            // amounts.
            assertEquals(x + 70 to y + 120, params.x to params.y)
        }
        drag()
        assertEquals(null, blackScreen())

        // A tap on the bubble shows the black screen.
        press(bubble, 20f, 20f, 50)
        assertTrue(blackScreen() != null)
        // The bubble stays above the black screen, so it can still be long pressed.
        assertEquals(bubble, windows().last())
        // While the black screen is up, a drag still only moves the bubble.
        drag()
        assertTrue(blackScreen() != null)
        // A long press without movement hides the black screen.
        press(bubble, 20f, 20f, long)
        assertEquals(null, blackScreen())
        service.send(ACTION_TOGGLE_BUBBLE, "isBubbleVisible" to false)
        // Hiding the bubble leaves no window at all, because the black screen is already gone.
        assertTrue(windows().isEmpty())
        // A tap shows the black screen once, not once from the listener and again after it.
        var shows = 0
        // Built directly with a counting show callback and an empty second callback, so only the
        // click path is counted.
        SimpleBubbleView(app, { shows++ }, {}).performClick()
        assertEquals(1, shows)
    }

    @Test
    fun unlockShowsAndScreenOffHidesOnlyWhileTheirSwitchesAreOn() {
        val service = start("autoShowOnUnlock" to true, "autoHideOnLock" to true)
        // ACTION_USER_PRESENT is sent on unlock; with autoShowOnUnlock on, it brings the black
        // screen up.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle(0)
        assertTrue(blackScreen() != null)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(0)
        assertEquals(null, blackScreen())

        // Each toggle action carries the new switch value as an extra of the same name.
        service.send(ACTION_TOGGLE_AUTO_SHOW_ON_UNLOCK, "autoShowOnUnlock" to false)
        service.send(ACTION_TOGGLE_AUTO_HIDE_ON_LOCK, "autoHideOnLock" to false)
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle(0)
        assertEquals(null, blackScreen())
        // Shown by hand, the screen now stays up through screen-off.
        service.send(ACTION_SHOW_BLACK_OVERLAY)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(0)
        assertTrue(blackScreen() != null)
    }

    @Test
    fun usageLimitShowsTheBlackScreenAfterTheTimeInUseAndNotWhenOffOrZero() {
        val service = start("invokeBlackScreenOnUsage" to true, "usageMilliseconds" to 5_000, "showTutorial" to false)
        // 4 s is under the 5 s limit; 5.5 s in total is past it.
        idle(4_000)
        assertEquals(null, blackScreen())
        idle(1_500)
        assertTrue(blackScreen() != null)
        // The count starts again when the black screen goes, and stops while the screen is off.
        service.send(ACTION_HIDE_BLACK_OVERLAY)
        idle(3_000)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // 10 s with the screen off would pass the 5 s limit if it counted; the screen staying
        // hidden shows that it does not.
        idle(10_000)
        assertEquals(null, blackScreen())
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle(5_500)
        assertTrue(blackScreen() != null)

        service.send(ACTION_HIDE_BLACK_OVERLAY)
        // ACTION_SET_LOCKTIME also carries the usage switch, and false turns the limit off.
        service.send(ACTION_SET_LOCKTIME, "invokeBlackScreenOnUsage" to false)
        idle(10_000)
        assertEquals(null, blackScreen())
        // A zero limit with the switch on shows nothing either.
        val zero = Intent(app, OverlayService::class.java).setAction(ACTION_SET_LOCKTIME)
            .putExtra("invokeBlackScreenOnUsage", true).putExtra("usageMilliseconds", 0)
        service.onStartCommand(zero, 0, 3)
        idle(10_000)
        assertEquals(null, blackScreen())
    }

    @Test
    fun notificationActionsToggleTheBlackScreenAndStopTheService() {
        val service = start()
        // The notification's actions in order are toggle, then stop; their saved intents are sent
        // back the way a tap on them would deliver them.
        val (toggle, stop) = shadowOf(service).lastForegroundNotification.actions
            .map { shadowOf(it.actionIntent).savedIntent }
        service.onStartCommand(toggle, 0, 2)
        assertTrue(blackScreen() != null)
        service.onStartCommand(toggle, 0, 3)
        assertEquals(null, blackScreen())
        service.send(ACTION_SHOW_BLACK_OVERLAY)
        service.send(ACTION_HIDE_BLACK_OVERLAY)
        assertEquals(null, blackScreen())
        service.send(ACTION_SHOW_BLACK_OVERLAY)
        // Stop removes the black screen window and stops the service itself.
        service.onStartCommand(stop, 0, 4)
        assertTrue(windows().isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun bootStartsTheServiceWithSavedSettingsOnlyWithRunFlagAndPermission() {
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Drains the recorded starts, so each check sees only the starts from the boot broadcast
        // just sent.
        fun started() = generateSequence { shadowOf(app).nextStartedService }.toList()

        ShadowSettings.setCanDrawOverlays(true)
        // With the permission but no run flag, a boot starts nothing.
        app.sendBroadcast(boot)
        idle(0)
        assertEquals(emptyList<Intent>(), started())

        prefs.edit().putBoolean(KEY_RUN_OVERLAY_SERVICE, true).putInt(KEY_LOCK_MINUTES, 2)
            .putBoolean(KEY_BUBBLE_VISIBLE, true).commit()
        // With the run flag set but the permission missing, a boot still starts nothing.
        ShadowSettings.setCanDrawOverlays(false)
        app.sendBroadcast(boot)
        idle(0)
        assertEquals(emptyList<Intent>(), started())

        ShadowSettings.setCanDrawOverlays(true)
        // Both boot actions, the standard one and the quick-boot one, start the service in the
        // same way.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "com.htc.intent.action.QUICKBOOT_POWERON")) {
            app.sendBroadcast(Intent(action))
            idle(0)
            // Destructuring takes the first two starts, the service start and then the bubble
            // toggle; any further start is ignored.
            val (start, bubble) = started()
            assertEquals(OverlayService::class.java.name, start.component!!.className)
            // The 2 saved minutes arrive as 2 × 60_000 = 120_000 ms.
            assertEquals(120_000, start.getIntExtra("lockMilliseconds", -1))
            assertEquals(ACTION_TOGGLE_BUBBLE, bubble.action)
            assertTrue(bubble.getBooleanExtra("isBubbleVisible", false))
        }
    }
}
