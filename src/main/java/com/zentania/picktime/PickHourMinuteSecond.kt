/*
 * A Composable picker for a time of day as hours, minutes and seconds, shown as three scrolling
 * number wheels separated by colons. The caller owns the time: each wheel's selection comes only
 * from the hour, minute and second parameters, and changes go out through the matching callback.
 * Inputs are clamped to valid ranges first. Every wheel then shares one set of text styles,
 * spacing, looping flag, container colour and indicator row, all placed inside GenericPickTime.
 */
package com.zentania.picktime

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import com.zentania.picktime.utils.PickTimeFocusIndicator
import com.zentania.picktime.utils.PickTimeTextStyle

@Composable
fun PickHourMinuteSecond(
    hour: Int,
    onHourChange: (Int) -> Unit,
    minute: Int,
    onMinuteChange: (Int) -> Unit,
    second: Int,
    onSecondChange: (Int) -> Unit,
    selectedTextStyle: PickTimeTextStyle = PickTimeTextStyle(
        color = Color(0xFF404040),
        fontSize = 24.sp,
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Bold
    ),
    unselectedTextStyle: PickTimeTextStyle = PickTimeTextStyle(
        color = Color(0xFF9F9F9F),
        fontSize = 18.sp,
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal
    ),
    verticalSpace: Dp = 10.dp,
    horizontalSpace: Dp = 10.dp,
    containerColor: Color = Color.White,
    isLooping: Boolean = false,
    row: Int = 2,
    focusIndicator: PickTimeFocusIndicator = PickTimeFocusIndicator(
        true,
        false,
        Color.White,
        RoundedCornerShape(20.dp),
        BorderStroke(4.dp, Color(0xFFEE4720))
    )
) {
    // Out-of-range input is clamped only for display and is not reported back through a callback.
    // For example, hour 25 shows as 23 and minute -3 shows as 0.
    val displayedHour = hour.coerceIn(0..23)
    val displayedMinute = minute.coerceIn(0..59)
    val displayedSecond = second.coerceIn(0..59)
    // The indicator row is held to 1..5, so row 0 becomes 1 and row 7 becomes 5. Every wheel
    // receives the same value.
    val indicatorRow = row.coerceIn(1..5)

    // Prevent selectedTextStyle from being smaller than unselectedTextStyle
    val adjustedSelectedTextStyle =
        if (selectedTextStyle.fontSize < unselectedTextStyle.fontSize)
            // Only the font size is raised, and colour, family and weight are kept. For example, a
            // selected size of 16.sp with an unselected size of 18.sp gives a selected size of
            // 18.sp.
            selectedTextStyle.copy(fontSize = unselectedTextStyle.fontSize)
        else
            selectedTextStyle

    // The container also gets the adjusted style rather than the raw one, so it agrees with the
    // style the wheels and colons use.
    GenericPickTime(
        adjustedSelectedTextStyle,
        verticalSpace,
        containerColor,
        focusIndicator
    ) {

        // Each list starts at 0, so every value equals its position in the list. The clamped
        // selection is therefore always one of the listed values.
        NumberWheel(
            values = (0..23).toList(),
            selected = displayedHour,
            onSelectedChange = onHourChange,
            verticalSpacing = verticalSpace,
            selectedTextStyle = adjustedSelectedTextStyle,
            unselectedTextStyle = unselectedTextStyle,
            indicatorRow = indicatorRow,
            isLooping = isLooping,
            containerColor = containerColor
        )

        // The colons use the selected style so they match the focused numbers. The same
        // horizontalSpace is put on both sides of each colon.
        Spacer(Modifier.width(horizontalSpace))
        Text(":", style = adjustedSelectedTextStyle.toTextStyle())
        Spacer(Modifier.width(horizontalSpace))

        NumberWheel(
            values = (0..59).toList(),
            selected = displayedMinute,
            onSelectedChange = onMinuteChange,
            verticalSpacing = verticalSpace,
            selectedTextStyle = adjustedSelectedTextStyle,
            unselectedTextStyle = unselectedTextStyle,
            indicatorRow = indicatorRow,
            isLooping = isLooping,
            containerColor = containerColor
        )

        Spacer(Modifier.width(horizontalSpace))
        Text(":", style = adjustedSelectedTextStyle.toTextStyle())
        Spacer(Modifier.width(horizontalSpace))

        // The seconds wheel matches the minutes wheel in range and styling, and differs only in
        // its selection and callback.
        NumberWheel(
            values = (0..59).toList(),
            selected = displayedSecond,
            onSelectedChange = onSecondChange,
            verticalSpacing = verticalSpace,
            selectedTextStyle = adjustedSelectedTextStyle,
            unselectedTextStyle = unselectedTextStyle,
            indicatorRow = indicatorRow,
            isLooping = isLooping,
            containerColor = containerColor
        )
    }
}
