package com.zentania.picktime.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.zentania.picktime.utils.PickTimeTextStyle

@Composable
fun NumberWheel(
    modifier: Modifier = Modifier,
    items: List<Int>,
    selectedItem: Int,
    onItemSelected: (Int) -> Unit,
    itemHeight: Float,
    selectedTextStyle: PickTimeTextStyle,
    unselectedTextStyle: PickTimeTextStyle,
    visibleItemCount: Int,
    isCircular: Boolean,
    color: Color
) {
    // Changing the list restarts the Wheel and its internal state.
    key(items) {
        Wheel(
            modifier = modifier,
            items = items,
            selectedIndex = items.indexOf(selectedItem),
            onItemSelected = { onItemSelected(items[it]) },
            itemHeight = itemHeight,
            selectedTextStyle = selectedTextStyle,
            unselectedTextStyle = unselectedTextStyle,
            visibleItemCount = visibleItemCount,
            isCircular = isCircular,
            color = color,
            formatText = { "$it".padStart(2, '0') },
            defaultText = items.max().toString()
        )
    }
}
