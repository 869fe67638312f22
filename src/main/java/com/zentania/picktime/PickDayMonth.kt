/*
 * Renders a day picker and a month picker side by side, with the caller holding both values. Each
 * recomposition clamps the incoming day, month and row count and raises the selected font size so
 * it is never smaller than the unselected one. It then passes the same styling to a NumberWheel
 * for days and a StringWheel for months inside a GenericPickTime container. Selections leave only
 * through onDayChange and onMonthChange, so the caller must feed the new values back for the
 * wheels to move.
 */
package com.zentania.picktime

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentania.picktime.components.GenericPickTime
import com.zentania.picktime.components.NumberWheel
import com.zentania.picktime.components.StringWheel
import com.zentania.picktime.utils.PickTimeFocusIndicator
import com.zentania.picktime.utils.PickTimeTextStyle

/**
 * Clamping only changes what is shown and never rewrites the caller's values: with the default
 * 1..31, a displayedDay of 40 shows 31 and 0 shows 1, and rowCount 9 becomes 5. A dayRange whose
 * first is greater than its last makes coerceIn throw.
 */
@Composable
fun PickDayMonth(
    displayedDay: Int,
    dayRange: IntRange = 1..31,
    onDayChange: (Int) -> Unit,
    displayedMonth: Int,
    monthList: List<String> = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    ),
    onMonthChange: (Int) -> Unit,
    selectedTextStyle: PickTimeTextStyle = PickTimeTextStyle(
        Color(0xFF404040),
        24.sp,
        FontFamily.Default,
        FontWeight.Bold
    ),
    unselectedTextStyle: PickTimeTextStyle = PickTimeTextStyle(
        Color(0xFF9F9F9F),
        18.sp,
        FontFamily.Default,
        FontWeight.Normal
    ),
    verticalSpace: Dp = 12.dp,
    horizontalSpace: Dp = 10.dp,
    containerColor: Color  = Color.White,
    isLooping: Boolean = false,
    rowCount: Int = 2,
    focusIndicator: PickTimeFocusIndicator = PickTimeFocusIndicator(
        true,
        false,
        Color.White,
        RoundedCornerShape(20.dp),
        BorderStroke(4.dp, Color(0xFFEE4720))
    )
) {
    // Keep the day and month values within their valid ranges.
    val coercedDay = displayedDay.coerceIn(dayRange.first, dayRange.last)
    // With twelve names, 14 becomes 12 and 0 becomes 1. An empty monthList makes coerceIn throw,
    // because the bounds 1..0 have a maximum below the minimum.
    val coercedMonth = displayedMonth.coerceIn(1, monthList.size)

    // Keep the row count between 1 and 5.
    val coercedRowCount = rowCount.coerceIn(1, 5)

    // Adjust the selected text style if its font size is smaller than the unselected one.
    val adjustedSelectedTextStyle = if (selectedTextStyle.fontSize < unselectedTextStyle.fontSize) {
        // For example, a selected size of 16.sp against an unselected 18.sp becomes 18.sp, and
        // copy keeps the colour, family and weight.
        selectedTextStyle.copy(fontSize = unselectedTextStyle.fontSize)
    } else {
        // With the defaults, 24.sp is already larger than 18.sp, so the style is used unchanged.
        selectedTextStyle
    }

    // Use the GenericPickTime composable to host the actual pickers for day and month.
    GenericPickTime(
        selectedTextStyle = adjustedSelectedTextStyle,
        heightOffset = verticalSpace,
        backgroundColor = containerColor,
        focusIndicator = focusIndicator
    ) {
        // Display the day picker. It allows selecting the day of the month.
        NumberWheel(
            values = dayRange.toList(),
            selected = coercedDay,
            onSelectedChange = onDayChange,
            verticalSpacing = verticalSpace,
            selectedTextStyle = adjustedSelectedTextStyle,
            unselectedTextStyle = unselectedTextStyle,
            indicatorRow = coercedRowCount,
            isLooping = isLooping,
            containerColor = containerColor
        )

        // horizontalSpace is used only for this gap, while verticalSpace also reaches
        // GenericPickTime as heightOffset. Both wheels get the same row count, looping flag and
        // text styles.
        Spacer(modifier = Modifier.width(horizontalSpace))

        // Display the month picker. It allows selecting the month of the year.
        StringWheel(
            strings = monthList,
            displayedIndex = coercedMonth,
            onDisplayedIndexChange = onMonthChange,
            verticalSpace = verticalSpace,
            selectedTextStyle = adjustedSelectedTextStyle,
            unselectedTextStyle = unselectedTextStyle,
            rowCount = coercedRowCount,
            isLooping = isLooping,
            containerColor = containerColor
        )
    }
}
