/*
 * Robolectric Compose tests of the PickHourMinuteSecond and PickDayMonth wheel pickers, run on a
 * tall screen so every wheel is laid out at once. Wheels are the nodes with a scroll-to-index
 * action, in tree order. centre reads the text at a wheel's middle line, and swipeRows drags a
 * wheel up by whole and part rows. Every callback appends a labelled entry to reports for the
 * tests to compare.
 */
package com.zentania.picktime

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
class PickTimeTest {
    private val compose = createComposeRule()

    // The library has no activity: the compose rule's ComponentActivity is registered for it.
    @get:Rule
    val rules: RuleChain = Host.withComponentActivity(compose)

    private val reports = mutableListOf<String>()

    /**
     * Indices run on across pickers in a Column, so the second picker's wheels follow the first
     * picker's three.
     */
    private fun wheel(index: Int) = compose.onAllNodes(hasScrollToIndexAction())[index]

    /** The text in the focused (centre) row of the wheel. */
    private fun centre(index: Int): String {
        val bounds = wheel(index).fetchSemanticsNode().boundsInRoot
        // The unmerged tree holds each row's own Text node; single fails unless exactly one row
        // has its centre in the wheel and spans the wheel's middle line.
        return compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .single { bounds.contains(it.boundsInRoot.center) && bounds.center.y in it.boundsInRoot.top..it.boundsInRoot.bottom }
            .config[SemanticsProperties.Text].joinToString()
    }

    /** Drags the wheel up by about the given number of rows, slowly enough not to fling. */
    private fun swipeRows(index: Int, rows: Float) {
        val rowCentres = wheel(index).fetchSemanticsNode().children.map { it.boundsInRoot.center.y }.sorted()
        // The spacing of the last two rows: for example, centres at 300 and 348 px give a pitch of
        // 48.
        val pitch = rowCentres.last() - rowCentres[rowCentres.size - 2]
        wheel(index).performTouchInput { swipe(center, center - Offset(0f, pitch * rows), durationMillis = 1500) }
        compose.waitForIdle()
    }

    @Test
    fun pickHourMinuteSecondShowsTheTimeAndReportsTheSwipedWheelAlone() {
        compose.setContent {
            PickHourMinuteSecond(1, { reports += "hour $it" }, 2, { reports += "minute $it" }, 3, { reports += "second $it" })
        }
        assertEquals(listOf("01", "02", "03"), (0..2).map(::centre))
        // 1.3 rows moves the minute wheel one row, from 2 to 3, and reports only that change.
        swipeRows(1, 1.3f)
        assertEquals(listOf("minute 3"), reports)
        assertEquals("03", centre(1))
    }

    @Test
    fun pickDayMonthShowsDayAndMonthAndReportsOneBasedMonths() {
        compose.setContent {
            PickDayMonth(displayedDay = 14, onDayChange = { reports += "day $it" }, displayedMonth = 3, onMonthChange = { reports += "month $it" })
        }
        assertEquals(listOf("14", "March"), (0..1).map(::centre))
        // Each row passed on the way is reported; the last report is where the wheel stops.
        swipeRows(1, 2.3f)
        // 2.3 rows from March passes April and stops on May, so months are reported 1-based and
        // once per row passed.
        assertEquals(listOf("month 4", "month 5"), reports)
        swipeRows(0, 1.3f)
        assertEquals("day 15", reports.last())
        assertEquals(listOf("15", "May"), (0..1).map(::centre))
    }

    @Test
    fun outOfRangeValuesShowClampedAndLoopingWheelsStartOnTheGivenValue() {
        compose.setContent {
            Column {
                PickHourMinuteSecond(25, { reports += "hour $it" }, 70, { reports += "minute $it" }, -5, { reports += "second $it" })
                PickDayMonth(displayedDay = 40, onDayChange = { reports += "day $it" }, displayedMonth = 13, onMonthChange = { reports += "month $it" })
                PickHourMinuteSecond(0, { reports += "hour $it" }, 0, { reports += "minute $it" }, 59, { reports += "second $it" }, isLooping = true)
                PickDayMonth(displayedDay = 1, onDayChange = { reports += "day $it" }, displayedMonth = 1, onMonthChange = { reports += "month $it" }, isLooping = true)
            }
        }
        // Indices 0-2, 3-4, 5-7 and 8-9 are the four pickers' wheels; 25, 70, -5, day 40 and month
        // 13 show at their range ends.
        assertEquals(
            listOf("23", "59", "00", "31", "December", "00", "00", "59", "01", "January"),
            (0..9).map(::centre)
        )
        // Showing a clamped value must not call back.
        assertEquals(emptyList<String>(), reports)
    }
}
