/*
 * A full-screen black overlay that takes every touch and turns gestures into actions: a long press
 * in the middle exits once the lock countdown has run out, a long press elsewhere restarts the
 * lock, and a tap briefly shows the next image taken from OverlayImageManager. The lock countdown,
 * wait messages and timed image display all run as coroutines on one main-thread scope, which is
 * cancelled when the view is detached. lockMillisecondsLeft is written by the countdown and read
 * by the long-press and message code. currentImageFile links the tap job, image reloads on
 * rotation and image deletion.
 */
package com.quadavan.blackscreenrefreshattention

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import coil.Coil
import coil.request.ImageRequest

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The constructor takes callbacks and settings rather than the standard view signatures, so this
 * view can only be created in code.
 */
@SuppressLint("ViewConstructor")
class BlackOverlayView(
    context: Context,
    private val onExit: () -> Unit,
    private val overlayImageManager: OverlayImageManager,
    lockMilliseconds: Int,
    removeBlackScreenOnTimeElapsed: Boolean,
    lockOnShowWindow: Boolean,
    private val showTutorial: Boolean,
) : FrameLayout(context) {

    private val longPressTimeoutMs: Long = ViewConfiguration.getLongPressTimeout().toLong()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate makes a
     * launch from the main thread start running at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Starts fully transparent. Its alpha being above zero is how rotateImage tells that an image
     * is on screen.
     */
    private val imageView = ImageView(context).apply {
        alpha = 0f
        scaleType = ImageView.ScaleType.CENTER_CROP
        adjustViewBounds = false
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private var tutorialContainer: FrameLayout? = null

    private var currentImageFile: File? = null

    /**
     * Changed only by refreshForOrientation, not read from the configuration. It is compared with
     * the configuration orientation when choosing image and message rotation.
     */
    private var currentOrientation: Int = Configuration.ORIENTATION_PORTRAIT

    private var lockJob: Job? = null
    private var lockMilliseconds = lockMilliseconds.toLong()
    /**
     * Zero or below means unlocked. The centre long press exits only in that state.
     */
    private var lockMillisecondsLeft: Long = 0
    private var removeBlackScreenOnTimeElapsed: Boolean = removeBlackScreenOnTimeElapsed

    private var tutorialShown = false
    private var showImageOnScreen: Boolean = false
    private var showImageOnTapJob: Job? = null
    private var waitMessageJob: Job? = null

    // long-press detector
    private var longPressRunnable: Runnable? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var downAtUptimeMs = 0L
    private var longPressFired = false

    /**
     * imageView is added first so the tutorial and the wait messages are drawn on top of it.
     * isClickable makes the whole gesture stream reach onTouchEvent.
     */
    init {
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.black))
        isClickable = true
        isFocusable = false

        addView(imageView)

        if (lockOnShowWindow) {
            lockBlackScreenWithMessage()

        }
        if (showTutorial) {
            showTutorialViews()
        }
    }

    private fun showTutorialViews() {
        // Create FrameLayout to hold tutorial views
        tutorialContainer = FrameLayout(context).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The container and its texts are not clickable, so touches on them still fall through
            // to this view's onTouchEvent.
            isClickable = false
            isFocusable = false
        }
        addView(tutorialContainer)

        // Add first step text
        val tutorialText1 = TextView(context).apply {
            text = "\uD83D\uDC46\n${resources.getString(R.string.tutorial_step1)}"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            textAlignment = TEXT_ALIGNMENT_CENTER
            setPadding(32, 32, 32, 32)
            setBackgroundColor(Color.argb(180, 0, 0, 0))
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }
        tutorialContainer!!.addView(tutorialText1)

        // Add second step text at bottom
        val tutorialText2 = TextView(context).apply {
            text =
                resources.getString(R.string.tutorial_step2) + "\n\n" + resources.getString(R.string.turn_tips_off)
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            textAlignment = TEXT_ALIGNMENT_CENTER
            setPadding(32, 32, 32, 32)
            setBackgroundColor(Color.argb(180, 0, 0, 0))
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            ).apply {
                // Converted for the screen density, so 80 dp at density 2.75 gives 220 px.
                bottomMargin = dpToPx(80)
            }
        }
        tutorialContainer!!.addView(tutorialText2)
    }

    private fun dpToPx(dp: Int): Int {
        val scale = context.resources.displayMetrics.density
        return (dp * scale).toInt()
    }

    /**
     * Repeated calls with the same value do nothing. A real change reloads only an image that is
     * already showing.
     */
    fun refreshForOrientation(orientation: Int) {
        if (currentOrientation == orientation) {
            return
        }
        currentOrientation = orientation

        rotateImage()
    }

    private fun rotateImage() {
        if (imageView.alpha > 0f && currentImageFile != null) {
            loadImageWithRotation(currentImageFile!!)
        }
    }

    /**
     * Reloads the shown image so the angle is chosen again against the new configuration
     * orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        rotateImage()
    }

    private fun getConfigOrientation(): Int {
        return resources.configuration.orientation
    }

    /**
     * Reads only the image size to decide the angle, then Coil decodes the file into imageView
     * with RotateTransformation. If the bounds decode fails, both sizes are -1, so the image
     * counts as not landscape.
     */
    private fun loadImageWithRotation(file: File) {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true // Only decode dimensions, not the full bitmap
        }
        BitmapFactory.decodeFile(file.absolutePath, options)
        val imageWidth = options.outWidth
        val imageHeight = options.outHeight
        val isLandscapeImage = imageWidth > imageHeight

        val configOrientation = getConfigOrientation()
        // For example, a 4000×3000 file in a portrait configuration gets 90°. A 3000×4000 file
        // gets -90° only when the configuration and currentOrientation both report landscape.
        val rotationDegrees = when {
            // Landscape image in portrait mode -> rotate 90°
            isLandscapeImage && configOrientation == Configuration.ORIENTATION_PORTRAIT -> 90f
            // Portrait image in landscape mode -> rotate -90°
            !isLandscapeImage && configOrientation == Configuration.ORIENTATION_LANDSCAPE && currentOrientation == Configuration.ORIENTATION_LANDSCAPE -> -90f
            // No rotation needed
            else -> 0f
        }
        val imageRequest = ImageRequest.Builder(imageView.context)
            .data(file)
            .target(imageView).apply {
                transformations(RotateTransformation(rotationDegrees))
            }
            .build()
        Coil.imageLoader(imageView.context).enqueue(imageRequest)

    }

    /**
     * Returns false and starts nothing when the lock length is zero or negative. Otherwise any
     * running countdown is replaced and the full time starts again.
     */
    private fun lockBlackScreen(): Boolean {
        if (lockMilliseconds <= 0) {
            return false
        }
        lockJob?.cancel()
        lockMillisecondsLeft = lockMilliseconds
        val lockMilliSecondsRefreshDelay = 1000L
        // Counts down in 1 s steps. With 3500 ms the value goes 2500, 1500, 500, then -500, so it
        // ends after four ticks and is clamped to 0. Cancelling the job leaves the remaining time
        // as it was.
        lockJob = scope.launch {
            try {
                while (lockMillisecondsLeft > 0) {
                    delay(lockMilliSecondsRefreshDelay)
                    lockMillisecondsLeft -= lockMilliSecondsRefreshDelay
                }
                lockMillisecondsLeft = 0
                if (removeBlackScreenOnTimeElapsed) {
                    onExit.invoke()
                }
            } catch (_: CancellationException) {
            }
        }
        return true
    }

    /**
     * Always returns true, so this view receives the whole gesture. Nothing beneath the overlay
     * gets touches.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                lastX = e.x
                lastY = e.y
                downAtUptimeMs = SystemClock.uptimeMillis()
                longPressFired = false

                // schedule long-press trigger
                longPressRunnable?.let { removeCallbacks(it) }
                // Only the last recorded position is compared with the down point when the timer
                // fires. handleLongPress gets the down point, not the current one.
                longPressRunnable = Runnable {
                    if (!longPressFired && isStillInLongPressZone(lastX, lastY)) {
                        longPressFired = true
                        handleLongPress(downX, downY)
                    }
                }
                postDelayed(longPressRunnable, longPressTimeoutMs)
                return true
            }

            // Moves are consumed; the pending long press checks the last point against the down point.
            MotionEvent.ACTION_MOVE -> {
                lastX = e.x
                lastY = e.y
                return true
            }

            // Removing the pending runnable stops a late long press. A tap is taken only on UP,
            // never on CANCEL.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                longPressRunnable?.let { removeCallbacks(it) }

                // If long-press didn't fire, allow tap -> temporary image
                if (!longPressFired && e.actionMasked == MotionEvent.ACTION_UP) {
                    maybeShowImageOnTap(e.x, e.y)
                }
                return true
            }
        }
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lockJob?.cancel()
        showImageOnTapJob?.cancel()
        waitMessageJob?.cancel()
        scope.cancel()
    }

    /**
     * The runnable is posted after longPressTimeoutMs, so the time check normally passes. The slop
     * check rejects a finger that ended up more than touchSlop pixels away on either axis.
     */
    private fun isStillInLongPressZone(x: Float, y: Float): Boolean {
        val moved = abs(x - downX) > touchSlop || abs(y - downY) > touchSlop
        val heldLongEnough = SystemClock.uptimeMillis() - downAtUptimeMs >= longPressTimeoutMs
        return !moved && heldLongEnough
    }

    /**
     * Clamping width and height to at least 1 keeps the centre box valid before layout.
     */
    private fun handleLongPress(x: Float, y: Float) {
        // A long press in the center 20×20% exits the black screen once the lock time has
        // elapsed; a long press elsewhere locks it
        if (isInCenter(x, y, width.toFloat().coerceAtLeast(1f), height.toFloat().coerceAtLeast(1f))
        ) {
            if (lockMillisecondsLeft <= 0) {
                onExit.invoke()
            } else {
                // Black screen is still locked, just show message
                showWaitMessage()
            }
        } else {
            // If outside of center, lock the black screen with message
            lockBlackScreenWithMessage()
        }
    }

    private fun lockBlackScreenWithMessage() {
        if (lockBlackScreen()) {
            showWaitMessage()
        }
    }

    /**
     * Cancelling the previous message job removes its text at once through the finally block in
     * showTextMessage. For example, 95000 ms left shows 1 min 35 s, and 42000 ms shows 42 s.
     */
    private fun showWaitMessage() {
        waitMessageJob?.cancel()
        waitMessageJob = scope.launch {
            val secondsLeft = lockMillisecondsLeft / 1000
            val minutes = secondsLeft / 60
            val remainingSeconds = secondsLeft % 60
            val textToShow = if (minutes > 0) {
                resources.getString(R.string.you_need_to_wait_min_sec, minutes, remainingSeconds)
            } else {
                resources.getString(R.string.you_need_to_wait_sec, remainingSeconds)
            }
            showTextMessage(textToShow)
        }
    }

    /**
     * Tests the middle fifth on each axis. On a 1080×1920 view, x must be in 432..648 and y in
     * 768..1152.
     */
    private fun isInCenter(x: Float, y: Float, width: Float, height: Float): Boolean {
        val left = width * 0.40f
        val right = width * 0.60f
        val top = height * 0.40f
        val bottom = height * 0.60f
        return x in left..right && y in top..bottom
    }

    /**
     * Shows the text for one second and then removes it. The finally block also removes it when
     * the calling job is cancelled.
     */
    private suspend fun showTextMessage(textToShow: String) {
        val messageView = TextView(context).apply {
            text = textToShow
            textSize = 24f
            setTypeface(null, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, android.R.color.white))
            setShadowLayer(
                2f,
                2f,
                2f,
                ContextCompat.getColor(context, android.R.color.black)
            ) // Add shadow for visibility
            gravity = Gravity.CENTER
            rotation = 0f // Reset rotation before applying new rotation
            val configOrientation = getConfigOrientation()
            // The text is turned 90° only when the configuration and currentOrientation disagree
            // and currentOrientation is landscape.
            if (configOrientation != currentOrientation) {
                rotation = if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    90f
                } else {
                    0f
                }
            }
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }
        addView(messageView)
        try {
            delay(1000L)
        } finally {
            removeView(messageView)
        }
    }

    /**
     * A tap while an image job is running clears showImageOnScreen, which ends that display early.
     * The tap does not start a new one.
     */
    private fun maybeShowImageOnTap(x: Float, y: Float) {
        if (showImageOnTapJob?.isActive == true) {
            showImageOnScreen = false
            return
        }

        showImageOnTapJob = scope.launch {
            imageView.animate().cancel()
            // Any image still recorded from an earlier tap is deleted before the next one is
            // taken.
            currentImageFile?.let { imageFileToDelete ->
                deleteUsedImage(imageFileToDelete)
            }

            // Get the next image file
            val imageFile = overlayImageManager.popNextImage()
            // With no image ready, a one-second downloading message is shown. Until it finishes,
            // further taps only clear the flag.
            if (imageFile == null) {
                val text = resources.getString(R.string.downloading_images)
                showTextMessage(text)
                return@launch
            }

            currentImageFile = imageFile


            // Make the image view visible and load the image
            imageView.alpha = 1f
            loadImageWithRotation(imageFile)

            // Show for 7 seconds unless another tap ends it early
            showImageOnScreen = true
            // At most 28 steps of 250 ms. After a second tap, the loop stops at its next check,
            // within 250 ms.
            var remainingShowTime = 7000L
            val showTimeStep = 250L
            try {
                while (showImageOnScreen && remainingShowTime > 0) {

                    delay(showTimeStep)
                    remainingShowTime -= showTimeStep
                }
                // Fade out over 1 second; then delete
                imageView.animate()
                    .alpha(0f)
                    .setDuration(1000)
                    .withEndAction {
                        scope.launch {
                            deleteUsedImage(imageFile)
                        }
                    }
                    .start()
            } catch (e: CancellationException) {
                // Cancelled mid-wait; stop the animation and delete immediately
                imageView.animate().cancel()
                deleteUsedImage(imageFile)
            }
        }
    }

    /**
     * currentImageFile is cleared only when it still points to this file, so a newer image is
     * still tracked for later deletion and rotation.
     */
    private suspend fun deleteUsedImage(imageFile: File) {
        overlayImageManager.deleteUsedImage(imageFile)
        if (currentImageFile == imageFile) {
            currentImageFile = null
        }
    }
}
