/*
 * Adapts a list of integers to the generic Wheel by mapping the selected value to an index and
 * each selected index back to a value. Items are shown as zero-padded two-digit strings.
 */
package com.zentania.picktime.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.zentania.picktime.utils.PickTimeTextStyle

@Composable
fun NumberWheel(
    modifier: Modifier = Modifier,
    values: List<Int>,
    selected: Int,
    onSelectedChange: (Int) -> Unit,
    verticalSpacing: Dp,
    selectedTextStyle: PickTimeTextStyle,
    unselectedTextStyle: PickTimeTextStyle,
    indicatorRow: Int,
    isLooping: Boolean,
    containerColor: Color
) {
    // When values changes, key discards the old Wheel's remembered state, so the Wheel restarts
    // from initialIndex.
    key(values) {
        Wheel(
            modifier = modifier,
            items = values,
            initialIndex = values.indexOf(selected),
            onItemSelected = { onSelectedChange(values[it]) },
            itemSpacing = verticalSpacing,
            selectedTextStyle = selectedTextStyle,
            unselectedTextStyle = unselectedTextStyle,
            extraRow = indicatorRow,
            isLooping = isLooping,
            disabledItemBitmap = 0L,
            itemToString = { "$it".padStart(2, '0') },
            longestText = values.max().toString()
        )
    }
}
