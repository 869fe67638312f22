/*
 * Renders a vertically scrolling picker that highlights the row in the middle of a fixed-height
 * window and reports which item sits there. Wheel measures text to size the window to extraRow
 * rows above and below the centered row. It then drives a LazyColumn whose scroll position is read
 * back to pick the selection, to blend size, height and color between the two rows around the
 * center, and to snap to a whole row once scrolling stops. In looping mode the list has
 * Int.MAX_VALUE rows mapped onto items by modulo and starts near its middle via
 * nearestIndexTarget; otherwise transparent spacer rows and extra bottom padding let the first and
 * last items reach the center.
 */
package com.zentania.picktime.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.zentania.picktime.utils.PickTimeTextStyle
import com.zentania.picktime.utils.measureTextHeight
import com.zentania.picktime.utils.measureTextWidth
import kotlinx.coroutines.launch

/**
 * Selection lives in local state seeded once from initialIndex; the unkeyed remember and
 * rememberLazyListState ignore later changes to initialIndex.
 */
@Composable
fun <T> Wheel(
    modifier: Modifier = Modifier,
    items: List<T>,
    initialIndex: Int,
    onItemSelected: (Int) -> Unit,
    itemSpacing: Dp,
    selectedTextStyle: PickTimeTextStyle,
    unselectedTextStyle: PickTimeTextStyle,
    extraRow: Int,
    isLooping: Boolean,
    disabledItemBitmap: Long,
    itemToString: (T) -> String,
    longestText: String,
) {
    val selectedItem = remember { mutableIntStateOf(initialIndex) }
    val lazyListState =
        if (isLooping) {
            // In looping mode the first visible row is placed extraRow rows before the wanted item
            // so that item lands in the center; e.g. initialIndex 0 with extraRow 2 gives target
            // -2, which nearestIndexTarget turns into a large index congruent to -2 modulo size.
            rememberLazyListState(
                nearestIndexTarget(
                    selectedItem.intValue - extraRow,
                    items.size,
                )
            )
        } else {
            // The list begins with extraRow spacer rows, so using the item index as the first
            // visible list index leaves that item extraRow rows below the top, in the center.
            rememberLazyListState(selectedItem.intValue)
        }
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val itemSpacingPx = with(density) { itemSpacing.toPx() }
    val selectedTextHeight = measureTextHeight(selectedTextStyle)
    val selectedTextHeightDp = with(density) { selectedTextHeight.toDp() }
    val unselectedTextHeight = measureTextHeight(unselectedTextStyle)
    val unselectedTextHeightDp = with(density) { unselectedTextHeight.toDp() }
    val largestTextWidth = measureTextWidth(longestText, selectedTextStyle)
    val largestTextWidthDp = with(density) { largestTextWidth.toDp() }
    // Holds extraRow unselected rows on each side, one selected row, and a gap above and below
    // every row; e.g. extraRow 2, rows 20dp, selected 30dp, spacing 10dp gives 80 + 60 + 30 =
    // 170dp.
    val containerHeightDp =
        unselectedTextHeightDp * (extraRow * 2) +
                itemSpacing * (extraRow * 2 + 2) +
                selectedTextHeightDp
    val containerHeightPx = with(density) { containerHeightDp.toPx() }
    // One scroll step in pixels, an unselected row plus one gap, used for the half-row threshold
    // and the progress fraction.
    val itemHeight = unselectedTextHeight + itemSpacingPx
    val firstIndex by remember { derivedStateOf { lazyListState.firstVisibleItemIndex } }
    val firstIndexScrollOffset by remember { derivedStateOf { lazyListState.firstVisibleItemScrollOffset } }
    val isScrollInProgress by remember { derivedStateOf { lazyListState.isScrollInProgress } }
    // How far the top row has scrolled off, e.g. offset 15px with itemHeight 30px gives 0.5;
    // clamped to 0..1 so the blends below never overshoot.
    val firstToNextProgress = (firstIndexScrollOffset / itemHeight).coerceIn(0f, 1f)

    /*
    #0 ───── #1
    #1 ───── #2
    #2 ───── #3
    #2       #3
    ─────── Center
    #3 ───── #4
    #4 ───── #5
    #5 ───── #6
     */
    val getFontSize: (Int) -> Float =
        remember(selectedTextStyle, unselectedTextStyle, firstToNextProgress) {
            { index ->
                when (index) {
                    // Callers pass an index shifted so that firstIndex means the centered row: it
                    // shrinks from selected to unselected as progress rises while firstIndex + 1
                    // grows toward selected, and every other row stays unselected; getTextHeight
                    // and getFontColor follow the same scheme.
                    firstIndex -> transition(
                        selectedTextStyle.fontSize.value,
                        unselectedTextStyle.fontSize.value,
                        firstToNextProgress
                    )

                    firstIndex + 1 -> transition(
                        unselectedTextStyle.fontSize.value,
                        selectedTextStyle.fontSize.value,
                        firstToNextProgress
                    )

                    else -> unselectedTextStyle.fontSize.value
                }
            }
        }
    val getTextHeight: (Int) -> Float =
        remember(selectedTextHeight, unselectedTextHeight, firstToNextProgress) {
            { index ->
                when (index) {
                    firstIndex -> transition(
                        selectedTextHeight,
                        unselectedTextHeight,
                        firstToNextProgress
                    )

                    firstIndex + 1 -> transition(
                        unselectedTextHeight,
                        selectedTextHeight,
                        firstToNextProgress
                    )

                    else -> unselectedTextHeight
                }
            }
        }
    val getFontColor: (Int) -> Color =
        remember(selectedTextStyle, unselectedTextStyle, firstToNextProgress) {
            { index ->
                when (index) {
                    firstIndex -> transition(
                        selectedTextStyle.color,
                        unselectedTextStyle.color,
                        firstToNextProgress
                    )

                    firstIndex + 1 -> transition(
                        unselectedTextStyle.color,
                        selectedTextStyle.color,
                        firstToNextProgress
                    )

                    else -> unselectedTextStyle.color
                }
            }
        }

    // Runs on each scroll offset change; past half a row, the next row counts as centered.
    // Looping: the centered list row is firstIndex + extraRow reduced modulo size, e.g. size 60,
    // extraRow 2, firstIndex 118 past half gives (118 + 3) % 60 = 1. Non-looping: the spacers
    // already shift list indices by extraRow, so firstIndex is the centered item index.
    LaunchedEffect(firstIndexScrollOffset) {
        val index =
            if (isLooping) {
                (firstIndex + (if (firstIndexScrollOffset > (itemHeight / 2f)) extraRow + 1 else extraRow)) % items.size
            } else {
                (firstIndex + (if (firstIndexScrollOffset > (itemHeight / 2f)) 1 else 0)) % items.size
            }

        // The callback fires only when the centered item changes, not on every pixel of scroll.
        if (selectedItem.intValue != index) {
            selectedItem.intValue = index
            onItemSelected(index)
        }
    }

    // When scrolling stops between rows, scroll to the nearer row so one sits exactly in the
    // center; the same half-row threshold as the selection keeps the snapped row and the reported
    // item in agreement.
    LaunchedEffect(isScrollInProgress) {
        if (!isScrollInProgress && firstIndexScrollOffset != 0) {
            coroutineScope.launch {
                lazyListState.animateScrollToItem(firstIndex + if (firstIndexScrollOffset > (itemHeight / 2f)) 1 else 0)
            }
        }
    }

    // DstOut erases already drawn content in proportion to the brush alpha, so black at an edge
    // removes text fully and transparent leaves it. Stops are fractions of the box height; e.g.
    // itemHeight 30px in a 510px box ends the top fade at about 0.059.
    val containerContentDrawWithCache: ContentDrawScope.() -> Unit =
        remember(itemHeight, containerHeightPx, unselectedTextHeight, itemSpacingPx) {
            {
                val topGradientEnd = itemHeight / size.height
                val bottomGradientStart = (size.height - itemHeight) / size.height

                drawContent()
                drawRect(
                    brush =
                        Brush.verticalGradient(
                            colorStops =
                                arrayOf(
                                    0f to Color.Black,
                                    topGradientEnd to Color.Transparent,
                                ),
                        ),
                    topLeft = Offset(x = 0f, y = 0f),
                    blendMode = BlendMode.DstOut,
                )
                // This rect starts one step above the bottom, and drawRect's default size extends
                // it from that top-left to the bottom edge.
                drawRect(
                    brush =
                        Brush.verticalGradient(
                            colorStops =
                                arrayOf(
                                    bottomGradientStart to Color.Transparent,
                                    1f to Color.Black,
                                ),
                        ),
                    blendMode = BlendMode.DstOut,
                    topLeft =
                        Offset(
                            x = 0f,
                            y = containerHeightPx - (unselectedTextHeight + itemSpacingPx),
                        ),
                )
            }
        }

    // Offscreen compositing gives the Box its own layer, so the DstOut rects erase only the
    // wheel's pixels and not whatever was drawn beneath it.
    Box(
        modifier =
            modifier
                .height(containerHeightDp)
                .width(largestTextWidthDp)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent(containerContentDrawWithCache),
        contentAlignment = Alignment.Center,
    ) {
        LazyColumn(
            modifier = Modifier.width(largestTextWidthDp),
            state = lazyListState,
            contentPadding =
                PaddingValues(
                    top = itemSpacing,
                    bottom =
                        if (isLooping) {
                            itemSpacing
                        } else {
                            // Adds room for extraRow rows plus gaps below the list so the last
                            // item can scroll up into the center.
                            itemSpacing * (extraRow + 1) + (unselectedTextHeightDp * extraRow)
                        },
                ),
            verticalArrangement = Arrangement.spacedBy(itemSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // extraRow invisible rows at unselected height fill the slots above the first real
            // item so it can reach the center.
            if (!isLooping) {
                for (i in 1..extraRow) {
                    item {
                        Text(
                            text = " ",
                            modifier = Modifier
                                .height(unselectedTextHeightDp)
                                .fillMaxWidth(),
                            color = Color.Transparent,
                            fontSize = unselectedTextStyle.fontSize,
                            fontWeight = FontWeight.Normal,
                            fontFamily = unselectedTextStyle.fontFamily,
                        )
                    }
                }
            }

            // Looping uses Int.MAX_VALUE rows, each mapped to items by index modulo size so the
            // sequence repeats.
            items(if (isLooping) Int.MAX_VALUE else items.size) { index ->
                val finalIndex = index % items.size
                val item = items[finalIndex]
                val mappedIndex = index % Int.MAX_VALUE
                val isSelectedIndex = selectedItem.intValue == finalIndex

                Box(
                    modifier =
                        Modifier.height(
                            with(density) {
                                // Looping rows subtract extraRow from the list index while
                                // non-looping rows use the item index, so in both cases firstIndex
                                // matches the centered row. Weight and family instead follow
                                // selectedItem, so they switch at the half-row point while size
                                // and color blend.
                                getTextHeight(if (isLooping) mappedIndex - extraRow else finalIndex).toDp()
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = itemToString(item),
                        color = getFontColor(if (isLooping) mappedIndex - extraRow else finalIndex),
                        fontSize = getFontSize(if (isLooping) mappedIndex - extraRow else finalIndex).sp,
                        fontWeight = if (isSelectedIndex) selectedTextStyle.fontWeight else unselectedTextStyle.fontWeight,
                        fontFamily = if (isSelectedIndex) selectedTextStyle.fontFamily else unselectedTextStyle.fontFamily,
                    )
                }
            }
        }
    }
}

// Picks the index near the middle of the looping range that shows the target item
private fun nearestIndexTarget(target: Int, size: Int): Int {
    // Takes the largest multiple of size not above Int.MAX_VALUE / 2 and adds target, keeping the
    // result congruent to target modulo size; e.g. size 60 gives 1073741820, and target 3 gives
    // 1073741823.
    val center = Int.MAX_VALUE / 2 / size * size + target
    val nextCenter = center + size
    // Chooses whichever of center and center + size lies closer to Int.MAX_VALUE / 2, preferring
    // center on ties; with size 60 and target -2, center is 1073741818, at distance 5 against 55,
    // so center wins.
    return if (Int.MAX_VALUE / 2 - center <= nextCenter - Int.MAX_VALUE / 2) {
        center
    } else {
        nextCenter
    }
}

/**
 * Linear interpolation: fraction 0 gives start and 1 gives end; e.g. 24 to 16 at 0.25 gives 22.
 */
private fun transition(
    start: Float,
    end: Float,
    fraction: Float,
): Float = start + (end - start) * fraction

/**
 * Applies the same interpolation to red, green, blue and alpha separately.
 */
private fun transition(
    start: Color,
    end: Color,
    fraction: Float,
): Color =
    Color(
        red = start.red + (end.red - start.red) * fraction,
        green = start.green + (end.green - start.green) * fraction,
        blue = start.blue + (end.blue - start.blue) * fraction,
        alpha = start.alpha + (end.alpha - start.alpha) * fraction,
    )
