/*
 * Centers picker content over an optional focus band that matches the content's width. The Row
 * reports its laid-out width into remembered state through onGloballyPositioned. On the first
 * composition that state is null and no band is drawn, so the band appears after the first layout.
 * FocusIndicator is declared before the Row in the Box, so it is drawn underneath the content.
 */
package com.zentania.picktime.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.zentania.picktime.utils.PickTimeFocusIndicator
import com.zentania.picktime.utils.PickTimeTextStyle

@Composable
fun GenericPickTime(
    selectedTextStyle: PickTimeTextStyle,
    heightOffset: Dp,
    backgroundColor: Color,
    focusIndicator: PickTimeFocusIndicator,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // Holds the Row's last measured width in Dp and stays null until the first layout pass.
    val minContainerWidth = remember { mutableStateOf<Dp?>(null) }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        // The band is skipped until a width is known; after that it is sized to the content's
        // width.
        minContainerWidth.value?.let {
            FocusIndicator(
                focusIndicator = focusIndicator,
                selectedTextStyle = selectedTextStyle,
                width = it,
                heightOffset = heightOffset
            )
        }

        Row(
            modifier = Modifier.onGloballyPositioned {
                // Converts the pixel width to Dp. Because mutableStateOf compares values
                // structurally by default, writing the same width again does not cause a
                // recomposition.
                minContainerWidth.value = with(density) { it.size.width.toDp() }
            },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            content()
        }
    }
}
