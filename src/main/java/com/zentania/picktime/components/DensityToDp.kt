package com.zentania.picktime.components

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Pixels to dp at this density, called as density.toDp(px).
 */
internal fun Density.toDp(px: Float): Dp = px.toDp()

internal fun Density.toDp(px: Int): Dp = px.toDp()
