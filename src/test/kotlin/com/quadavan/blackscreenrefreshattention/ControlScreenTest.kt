/*
 * Checks MainActivity's control screen under Robolectric. Each test sets the overlay permission
 * through ShadowSettings and launches the activity. It drives the compose nodes, then reads what
 * the app did from the shadow application (started activities and services, stopped services) and
 * from the shared preferences. The tests cover every text and the permission flow, starting and
 * stopping the service with its foreground notification, and the lock-time picker reaching the
 * service and enabling the lock switches. They also cover the website link. Opened scenarios are
 * kept and closed after each test.
 */
package com.quadavan.blackscreenrefreshattention

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough to show the whole screen, as the host does: no node is scrolled out of reach.
@Config(qualifiers = "w411dp-h1800dp")
class ControlScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The same preferences file the app writes, so tests can seed it before a launch and check it
     * afterwards.
     */
    private val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Every launched scenario, so that closeScreens also closes the second one opened in the
     * restore test.
     */
    private val screens = mutableListOf<ActivityScenario<MainActivity>>()

    private fun open(permission: Boolean): ActivityScenario<MainActivity> {
        // Set before the launch because the screen reads the permission when it composes.
        ShadowSettings.setCanDrawOverlays(permission)
        return ActivityScenario.launch(MainActivity::class.java).also { screens += it; compose.waitForIdle() }
    }

    @After
    fun closeScreens() = screens.forEach { it.close() }

    /**
     * Drains the recorded starts: each call empties the queue, so a later call sees only newer
     * starts.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun text(id: Int) = app.getString(id)

    @Test
    fun opensWithEveryTextAndWithoutPermissionOpensOverlaySettings() {
        open(permission = false)
        for (id in listOf(
            R.string.app_name, R.string.app_description, R.string.system_wide_black_screen,
            R.string.system_wide_black_screen_description, R.string.show_black_screen_now, R.string.show_bubble,
            R.string.show_tutorial, R.string.black_screen_features, R.string.tap_on_empty_area, R.string.lock_on_show,
            R.string.remove_black_screen_when_time_elapses, R.string.show_on_unlock, R.string.hide_on_lock,
            R.string.usage_statistics, R.string.usage_statistics_description, R.string.show_black_screen_when_usage,
            R.string.about_title, R.string.about_subtitle, R.string.you_are_missing_more, R.string.footer_text
        )) compose.onNodeWithText(text(id)).assertExists()
        // Both the permission button and the start button ask for the permission.
        val grant = compose.onAllNodesWithText(text(R.string.grant_overlay_permission))
        assertEquals(2, grant.fetchSemanticsNodes().size)
        grant[0].performClick()
        // The press opens the system overlay settings for this package; nextStartedActivity also
        // removes that start from the queue, so the null check below sees only later starts.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals(Uri.parse("package:${app.packageName}"), settings.data)
        // Granted in settings, the permission is read again on the next press, without reopening them.
        ShadowSettings.setCanDrawOverlays(true)
        grant[0].performClick()
        compose.onNodeWithText(text(R.string.overlay_permission_granted)).assertExists()
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // Granting the permission alone leaves the run flag unset.
        assertFalse(prefs.getBoolean(KEY_RUN_OVERLAY_SERVICE, false))
    }

    @Test
    fun startButtonRunsTheServiceInTheForegroundAndStopsIt() {
        open(permission = true)
        compose.onNodeWithText(text(R.string.overlay_permission_granted)).performClick()
        compose.onNodeWithText(text(R.string.start_black_screen)).performClick()
        compose.waitForIdle()
        assertTrue(prefs.getBoolean(KEY_RUN_OVERLAY_SERVICE, false))
        // The settings travel on the start that has no action; first skips any start that carries
        // one.
        val start = startedServices().first { it.action == null }
        assertEquals(OverlayService::class.java.name, start.component!!.className)
        for (key in listOf(
            "lockMilliseconds", "removeBlackScreenOnTimeElapsed", "usageMilliseconds", "invokeBlackScreenOnUsage",
            "autoShowOnUnlock", "autoHideOnLock", "lockOnShow", "showTutorial"
        )) assertTrue(key, start.hasExtra(key))

        // Robolectric does not run a started service by itself, so it is built here with the
        // recorded intent and started with startId 1.
        val service = Robolectric.buildService(OverlayService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(text(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        // The notification's two actions, in this order, toggle the black screen and stop the
        // service.
        assertEquals(
            listOf(ACTION_TOGGLE_BLACK_OVERLAY, ACTION_STOP_SERVICE),
            notification.actions.map { shadowOf(it.actionIntent).savedIntent.action }
        )

        compose.onNodeWithText(text(R.string.stop_black_screen)).performClick()
        compose.waitForIdle()
        // The default is true here, so the check passes only when false was actually stored.
        assertFalse(prefs.getBoolean(KEY_RUN_OVERLAY_SERVICE, true))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun lockTimePickerReachesTheServiceEnablesTheLockSwitchesAndIsRestored() {
        // Seeded before the launch, because the screen reads the flag when it opens.
        prefs.edit().putBoolean(KEY_RUN_OVERLAY_SERVICE, true).commit()
        val screen = open(permission = true)
        // Toggleable nodes come in tree order; the third and fourth are taken as the two lock
        // switches, so a switch added above them shifts these indices.
        val lockSwitches = { compose.onAllNodes(isToggleable()).let { listOf(it[2], it[3]) } }
        lockSwitches().forEach { it.assertIsNotEnabled() }

        // The first "00" row is the lock picker's hour wheel: drag it up by two rows.
        compose.onAllNodesWithText("00")[0].performTouchInput {
            // The assertion below does not depend on the exact hour the swipe reaches, only on the
            // hour being above zero.
            swipe(center, center - Offset(0f, height * 2.6f), durationMillis = 1500)
        }
        compose.waitForIdle()
        val hours = prefs.getInt(KEY_LOCK_HOURS, 0)
        assertTrue(hours > 0)
        val sent = startedServices().last { it.action == ACTION_SET_LOCKTIME }
        // Hours are sent as milliseconds: 2 hours arrive as 7_200_000.
        assertEquals(hours * 3_600_000, sent.getIntExtra("lockMilliseconds", -1))
        lockSwitches().forEach { it.assertIsEnabled() }

        // Closing and reopening checks that the hour comes back from preferences and still enables
        // the switches.
        screen.close()
        open(permission = true)
        assertEquals(hours, prefs.getInt(KEY_LOCK_HOURS, 0))
        lockSwitches().forEach { it.assertIsEnabled() }
    }

    @Test
    fun websiteButtonOpensTheSite() {
        open(permission = false)
        compose.onNodeWithText(text(R.string.you_are_missing_more)).performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Only the scheme is checked, so the site address can change without touching this test.
        assertEquals("https", view.data!!.scheme)
    }
}
