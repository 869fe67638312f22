package com.quadavan.blackscreenrefreshattention

import android.content.Context

/**
 * Simple single-instance provider for OverlayImageManager.
 */
object OverlayImageSystem {

    @Volatile
    private var instance: OverlayImageManager? = null

    fun get(context: Context): OverlayImageManager {
        // Double-checked locking: only the first call creates and warms up the manager; later
        // contexts are ignored.
        return instance ?: synchronized(this) {
            instance ?: OverlayImageManager(context).also {
                instance = it
                it.warmUp() // One light warm-up on first use.
            }
        }
    }
}
