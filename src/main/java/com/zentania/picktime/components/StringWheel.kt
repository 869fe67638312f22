/*
 * Adapts a list of strings to the generic Wheel. It converts the 1-based displayed index to
 * Wheel's 0-based initial index and back again in the selection callback. It marks no items as
 * disabled, shows each string as it is, and passes the longest string as longestText.
 */
package com.zentania.picktime.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.zentania.picktime.utils.PickTimeTextStyle

/**
 * A wheel of texts. displayedIndex and the reported index are 1-based: 1 is the first string.
 */
@Composable
fun StringWheel(
    modifier: Modifier = Modifier,
    strings: List<String>,
    displayedIndex: Int,
    onDisplayedIndexChange: (Int) -> Unit,
    verticalSpace: Dp,
    selectedTextStyle: PickTimeTextStyle,
    unselectedTextStyle: PickTimeTextStyle,
    rowCount: Int,
    isLooping: Boolean,
    containerColor: Color
) {
    // Changing the list restarts the Wheel and its internal state.
    key(strings) {
        Wheel(
            modifier = modifier,
            items = strings,
            initialIndex = displayedIndex - 1,
            onItemSelected = { onDisplayedIndexChange(it + 1) },
            itemSpacing = verticalSpace,
            selectedTextStyle = selectedTextStyle,
            unselectedTextStyle = unselectedTextStyle,
            extraRow = rowCount,
            isLooping = isLooping,
            disabledItemBitmap = 0L,
            itemToString = { it },
            longestText = strings.maxBy { it.length }
        )
    }
}
