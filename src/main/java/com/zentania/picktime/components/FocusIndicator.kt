/*
 * Draws a highlight band behind the selected row of a picker, its height taken from the selected
 * text style's measured height plus an offset. It returns without drawing anything when the
 * indicator is disabled. Otherwise it chains border, clip, background, horizontal padding and
 * height into one modifier on an empty Box, sized either to the full parent width or to a given
 * width.
 */
package com.zentania.picktime.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zentania.picktime.utils.PickTimeFocusIndicator
import com.zentania.picktime.utils.PickTimeTextStyle
import com.zentania.picktime.utils.measureTextHeight

@Composable
fun FocusIndicator(
    focusIndicator: PickTimeFocusIndicator,
    selectedTextStyle: PickTimeTextStyle,
    width: Dp,
    heightOffset: Dp
) {
    if (!focusIndicator.enabled) return
    val density = LocalDensity.current
    // The measured height is converted to Dp with the current density and then heightOffset is
    // added, so a 24dp measurement with an 8dp offset gives a 32dp band.
    val height = with(density) { measureTextHeight(selectedTextStyle).toDp() } + heightOffset
    // A border width of zero or less adds an empty Modifier to then(), so no border is drawn.
    val modifier = Modifier
        .then(
            if (focusIndicator.border.width > 0.dp) {
                Modifier.border(focusIndicator.border, focusIndicator.shape)
            } else {
                Modifier
            }
        )
        .clip(focusIndicator.shape)
        .background(focusIndicator.background)
        .padding(horizontal = 15.dp)
        .height(height)

    Box(
        modifier = if (focusIndicator.widthFull) {
            modifier.fillMaxWidth()
        } else {
            // Width comes after the 15dp horizontal padding, so the band ends up 30dp wider than
            // the given width (100dp gives 130dp), and the background also covers the padding.
            modifier.width(width)
        }
    )
}
