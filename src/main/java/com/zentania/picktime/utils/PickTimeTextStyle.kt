/*
 * Holds the four text attributes that a wheel row uses and converts them to a Compose TextStyle.
 * Every other TextStyle field stays unspecified, so a merge over a local style keeps the local
 * values for those fields.
 */
package com.zentania.picktime.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * The text look of a wheel's rows: one for the focused row, one for the others.
 */
data class PickTimeTextStyle(
    val color: Color,
    val fontSize: TextUnit,
    val fontFamily: FontFamily,
    val fontWeight: FontWeight
) {
    fun toTextStyle(): TextStyle =
        TextStyle(color = color, fontSize = fontSize, fontFamily = fontFamily, fontWeight = fontWeight)
}
