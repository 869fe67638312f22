/*
 * Keeps a local cache of downloaded Flickr photos topped up in the background and hands them out
 * one file at a time. popNextImage takes the next cached file and schedules a refill whether or
 * not it found one; callers pass the file to deleteUsedImage once it has been used. Refills run on
 * a private IO scope and one mutex keeps them from overlapping. Each refill fetches a list of
 * candidate photos, then downloads random picks until the cache holds 40 files or 200 attempts
 * have been made.
 */
package com.quadavan.blackscreenrefreshattention

import android.content.Context
import com.quadavan.blackscreenrefreshattention.cache.ImageCacheManager
import com.quadavan.blackscreenrefreshattention.flickr.FlickrImageRetriever
import java.io.File
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Manages overlay images from Flickr and a local cache.
 *
 *  - only tops up when fewer than 20 images are cached
 *  - demand-driven fills
 */
class OverlayImageManager(private val context: Context) {

    private val appContext = context.applicationContext

    private val okHttpClient = OkHttpClient()
    private val retriever = FlickrImageRetriever(okHttpClient, emptyList())

    private val cache = ImageCacheManager(appContext)

    // Dedicated scope for background IO.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Single mutex to prevent concurrent top-ups.
    private val refillMutex = Mutex()

    fun warmUp() {
        scope.launch { ensurePrefetch() }
    }

    suspend fun popNextImage(): File? {
        val f = cache.nextImageFile()
        if (f != null) {
            scope.launch { ensurePrefetch() }
            return f
        }
        scope.launch { ensurePrefetch() }
        return f
    }

    suspend fun deleteUsedImage(file: File) {
        cache.markUsedAndDelete(file)
    }

    suspend fun ensurePrefetch() {
        refillMutex.withLock {
            val cached = cache.cachedCount()
            // A refill starts only when fewer than 20 files are cached, but it then fills up to
            // 40. With 19 cached it downloads; with 25 it does nothing.
            if (cached >= 20) return
            var added = 0

            try {
                val candidates = retriever.fetchPhotoCandidates().shuffled(Random)
                if (candidates.isEmpty()) return

                var attempts = 0
                // The 200-attempt cap ends the loop even when downloads keep failing or the cache
                // refuses to save.
                while (cache.cachedCount() < 40 && attempts < 200) {
                    attempts++
                    val photo = candidates.random()
                    val saveName = "FlickrBigImage_${photo.secret}.jpg"

                    // A failed HTTP status or a missing body skips this pick, but the attempt
                    // still counts.
                    val bytes = downloadBytes(photo.url) ?: continue
                    val saved = cache.saveImageIfSpace(saveName, bytes)
                    if (saved != null && saved.exists()) added++
                }
            } catch (_: Exception) {
            }
        }
    }

    @Throws(IOException::class)
    private fun downloadBytes(url: String): ByteArray? {
        val request = Request.Builder().url(url).get().build()
        // use closes the response on every path, including the early null return.
        okHttpClient.newCall(request).execute().use { res ->
            if (!res.isSuccessful) return null
            return res.body?.bytes()
        }
    }
}
