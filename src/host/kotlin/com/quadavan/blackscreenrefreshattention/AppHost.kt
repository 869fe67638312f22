/*
 * Launches the real app under Robolectric as a standalone start. Each method opens MainActivity
 * through ActivityScenario, and the empty compose rule finds the nodes of whatever compose content
 * that activity sets. controlScreen hands the window to Host.show. blackScreenWithPhoto presses
 * the two buttons and feeds the recorded service starts to an OverlayService built by hand. It
 * then picks the BlackOverlayView out of the window manager's views, waits for the image warm-up,
 * taps the view and writes what it draws. main runs the class through Host.run.
 */
package com.quadavan.blackscreenrefreshattention

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import host.Host
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Starts the app in its host: Robolectric launches MainActivity, the launcher activity, on a screen
 * tall enough to show the whole control screen at once; then, with the overlay permission granted,
 * the start and "show black screen now" buttons put the black screen up, and a tap on it shows a
 * photo when the Flickr stand-in (stubs/) serves some at flickr.rest.url. Run it with
 *   mvn -q test-compile exec:java@host
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1800dp-mdpi")
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Waits for idle after the launch so that the first node lookup sees the composed screen, not
     * an empty one.
     */
    private fun open() = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    /**
     * The trailing .let { } turns the scenario into Unit, so the test method returns Unit as JUnit
     * requires.
     */
    @Test
    fun controlScreen() = open().onActivity { Host.show(compose, it.window, "AppHost") }.let { }

    @Test
    fun blackScreenWithPhoto() {
        // Set before the launch so that the screen reads the overlay permission as granted when it
        // composes.
        ShadowSettings.setCanDrawOverlays(true)
        open()
        compose.onNodeWithText(app.getString(R.string.start_black_screen)).performClick()
        compose.onNodeWithText(app.getString(R.string.show_black_screen_now)).performClick()
        compose.waitForIdle()
        // Robolectric records the starts; the service gets them here as the system would hand them on.
        val service = Robolectric.buildService(OverlayService::class.java).create().get()
        // Each start is passed on in recorded order with a startId counting up from 1; the
        // sequence ends when nextStartedService returns null, which also empties the queue.
        generateSequence { shadowOf(app).nextStartedService }.forEachIndexed { i, it -> service.onStartCommand(it, 0, i + 1) }
        // Runs what the starts posted to the main looper, so the overlay window is added before
        // the window list is read.
        shadowOf(Looper.getMainLooper()).idle()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Application.WINDOW_SERVICE) as WindowManager).views
        // single() fails the run unless exactly one black screen is up.
        val view = windows.filterIsInstance<BlackOverlayView>().single()
        println("AppHost: the black screen is up (${view.width}x${view.height}) over ${windows.size} window(s)")

        // Waits for the warm-up that the black screen started: both fill under one lock.
        runBlocking { OverlayImageSystem.get(app).ensurePrefetch() }
        val cache = File(app.cacheDir, "overlay_images")
        // listFiles() is null when the directory does not exist, which prints 0.
        println("AppHost: the warm-up cached ${cache.listFiles()?.size ?: 0} photo(s) from ${System.getProperty("flickr.rest.url")}")
        val now = SystemClock.uptimeMillis()
        // A down and then an up 50 ms later at (20, 20) form a tap on the black screen.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20f, 20f, 0))
        val image = view.getChildAt(0) as ImageView
        // Gives up after 5 s without failing; the message below then names the downloading text
        // instead of a photo.
        waitFor(5_000) { image.drawable != null }
        println("AppHost: after a tap the black screen shows " +
            if (image.drawable != null) "a photo" else "the text \"${app.getString(R.string.downloading_images)}\"")
        // Draws only the overlay view, at its own size, into the bitmap that is written.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        Host.write(bitmap, "AppHost-black-screen")
    }

    /**
     * Each round advances the paused main looper by 20 ms of virtual time so posted work runs,
     * then sleeps 50 ms of real time so background loading can progress. The deadline is in
     * wall-clock time, so 5_000 allows at most about 100 rounds.
     */
    private fun waitFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(50)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) = Host.run(AppHost::class.java)
    }
}
