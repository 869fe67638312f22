package com.zentania.picktime.utils

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * The band drawn behind the focused row. widthFull spans the picker's whole width; otherwise it is
 * as wide as the wheels.
 */
data class PickTimeFocusIndicator(
    val enabled: Boolean,
    val widthFull: Boolean,
    val background: Color,
    val shape: Shape,
    val border: BorderStroke
)
