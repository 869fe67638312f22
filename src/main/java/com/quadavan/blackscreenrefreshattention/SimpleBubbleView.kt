package com.quadavan.blackscreenrefreshattention

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Floating bubble moved by dragging its window; a tap shows the black overlay. Dragging works only
 * between attach and detach.
 */
class SimpleBubbleView(
    context: Context,
    private val onShowBlackOverlay: () -> Unit,
    private val onHideBlackOverlay: () -> Unit
) : FrameLayout(context) {

    private var windowManager: WindowManager? = null
    private var layoutParams: WindowManager.LayoutParams? = null

    // Drag/touch state
    private var initialX: Int = 0
    private var initialY: Int = 0
    private var initialTouchX: Float = 0f
    private var initialTouchY: Float = 0f
    private var isDragging: Boolean = false

    // Touch slop for detecting drags
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

    init {
        setBackgroundResource(R.drawable.bubble_background)
        isClickable = true
        isFocusable = false

        // Keep simple click/long-click handlers for short taps/long-presses
        this.setOnClickListener { onShowBlackOverlay() }
        this.setOnLongClickListener {
            onHideBlackOverlay()
            true
        }

        this.setOnTouchListener { _, event ->
            // Keep access to layout params and window manager locally in case they're cleared
            val lp = layoutParams
            val wm = windowManager
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Window position and touch point are saved here, and every move is applied as
                    // an offset from them, not from the last move.
                    initialX = lp?.x ?: 0
                    initialY = lp?.y ?: 0
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    isDragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // Before attach there are no params, so moves are consumed but nothing is
                    // moved.
                    if (lp == null) return@setOnTouchListener true
                    val dx = (event.rawX - initialTouchX).toInt()
                    val dy = (event.rawY - initialTouchY).toInt()

                    if (!isDragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                        // User started dragging
                        isDragging = true
                    }

                    // The window follows the finger even within touch slop; isDragging only
                    // decides whether ACTION_UP counts as a tap.
                    lp.x = initialX + dx
                    lp.y = initialY + dy
                    wm?.updateViewLayout(this, lp)
                }
                MotionEvent.ACTION_UP -> {
                    if (!isDragging) {
                        // A press that was not a drag is a tap, or a long press once held that long
                        if (event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()) {
                            performLongClick()
                        } else {
                            performClick()
                        }
                    }
                    // If dragging happened, do not perform click
                }
            }
            // Consume all touch events so drag works properly and clicks work
            true
        }
    }

    override fun performClick(): Boolean {
        // Super keeps accessibility and runs the click listener, which already shows the overlay
        if (!super.performClick()) onShowBlackOverlay()
        return true
    }

    /**
     * Pass the same params the view was added with, since drags change and reapply them.
     */
    fun attach(windowManager: WindowManager, layoutParams: WindowManager.LayoutParams) {
        this.windowManager = windowManager
        this.layoutParams = layoutParams
    }

    fun detach() {
        // Clear references to avoid leaking service internals
        this.windowManager = null
        this.layoutParams = null
    }
}
