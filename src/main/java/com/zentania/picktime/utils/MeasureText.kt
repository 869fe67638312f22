/*
 * Measures one line of text through a remembered TextMeasurer. The ambient LocalTextStyle is
 * merged with the given style, so the size matches a Text drawn in the same place; the height is
 * taken from the sample "0".
 */
package com.zentania.picktime.utils

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize

/**
 * Height in pixels of one line of text in the given style, as a Text in this place draws it (the
 * local text style under it).
 */
@Composable
fun measureTextHeight(style: PickTimeTextStyle): Float = measureText("0", style).height.toFloat()

/**
 * Width in pixels of the given text on one line in the given style, measured as for the height.
 */
@Composable
fun measureTextWidth(text: String, style: PickTimeTextStyle): Float = measureText(text, style).width.toFloat()

@Composable
private fun measureText(text: String, style: PickTimeTextStyle): IntSize {
    val textMeasurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current.merge(style.toTextStyle())
    // Keyed on the text, the merged style and the measurer, so it measures again only when one of
    // them changes.
    return remember(text, textStyle, textMeasurer) {
        textMeasurer.measure(text, textStyle, softWrap = false, maxLines = 1).size
    }
}
