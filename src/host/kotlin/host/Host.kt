/*
 * Holds the steps that every start under src/host shares. show prints each non-blank text node of
 * the current compose tree, copies the window into a bitmap and hands it to write, which saves it
 * as a PNG. withComponentActivity builds a rule chain that registers the plain activity before the
 * compose rule runs. run executes one class with JUnitCore, reports its failures and time, and
 * exits the process with 0 or 1.
 */
package host

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.system.exitProcess
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.JUnitCore
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * What the starts under src/host share: each is a Robolectric class run through JUnitCore (not a
 * test: surefire's name patterns skip it) that prints the texts its screen shows and writes the
 * screen to target/host/<name>.png.
 */
object Host {
    fun show(compose: ComposeTestRule, window: Window, name: String) {
        compose.waitForIdle()
        // The unmerged tree gives one node per text, so texts inside merged buttons print
        // separately; Text holds a list, which is joined with ", ".
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
            .filter { it.isNotBlank() }
            .forEach { println("$name shows: $it") }
        // PixelCopy draws the window the way the device does (pom.xml: robolectric.pixelCopyRenderMode=hardware).
        val root = window.decorView
        // The bitmap is sized from the decor view's current layout; a window with zero width or
        // height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread {
            // The copy completes asynchronously on the main looper; the check throws inside the
            // callback unless it succeeded.
            PixelCopy.request(window, bitmap, { check(it == PixelCopy.SUCCESS) }, Handler(Looper.getMainLooper()))
        }
        // Lets the main looper run the PixelCopy callback before the bitmap is written.
        compose.waitForIdle()
        write(bitmap, name)
    }

    fun write(bitmap: Bitmap, name: String) {
        // The system property host.out overrides the directory; mkdirs creates it and any missing
        // parents.
        val out = File(System.getProperty("host.out", "target/host")).apply { mkdirs() }
        // Quality 100 has no effect for PNG, which is lossless.
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name: screen written to ${File(out, "$name.png").absolutePath}")
    }

    /**
     * The compose rule's plain ComponentActivity, which the picker library runs in, is not in the
     * app's manifest: this registers it before the rule launches it.
     */
    fun withComponentActivity(compose: TestRule): RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                // IfNotPresent means that a second evaluation does not add the activity twice.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    fun run(hostClass: Class<*>) {
        // runClasses collects test failures into the result instead of throwing them, so the
        // summary and the exit below always run.
        val result = JUnitCore.runClasses(hostClass)
        result.failures.forEach { System.err.println(it.trace) }
        println("${hostClass.simpleName}: ${if (result.wasSuccessful()) "OK" else "FAILED"} in ${result.runTime} ms")
        // Robolectric leaves a non-daemon thread behind: exit, or exec:java waits for it forever.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
