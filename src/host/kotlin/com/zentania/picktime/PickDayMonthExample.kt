/*
 * Shows a PickDayMonth under Robolectric as a standalone start, hosted by the plain
 * ComponentActivity that the rule chain from Host registers. The day and month live in remembered
 * state and are updated and printed from the picker's change callbacks. Host.show then prints the
 * visible texts and writes the window to a PNG. main runs the class through Host.run.
 */
package com.zentania.picktime

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import host.Host
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The picker library's example: a PickDayMonth on 14 March that keeps what the wheels report.
 * Run it with
 *   mvn -q test-compile exec:java@picker-example
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h200dp-xhdpi")
class PickDayMonthExample {
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The library has no activity of its own: the plain ComponentActivity hosts the picker.
    @get:Rule
    val rules: RuleChain = Host.withComponentActivity(compose)

    @Test
    fun run() {
        compose.setContent {
            // The callbacks write back into these states, so each reported change recomposes the
            // picker with the new value.
            var day by remember { mutableIntStateOf(14) }
            var month by remember { mutableIntStateOf(3) }
            PickDayMonth(
                displayedDay = day,
                onDayChange = { day = it; println("PickDayMonthExample: day $it") },
                displayedMonth = month,
                onMonthChange = { month = it; println("PickDayMonthExample: month $it") }
            )
        }
        Host.show(compose, compose.activity.window, "PickDayMonthExample")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) = Host.run(PickDayMonthExample::class.java)
    }
}
