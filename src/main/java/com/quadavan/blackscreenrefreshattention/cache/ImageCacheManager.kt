package com.quadavan.blackscreenrefreshattention.cache

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import kotlin.random.Random
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages a cache of images stored in the app's cache directory (cacheDir).
 * Ensures that only up to [maxSize] images are kept. When we need to store a new image,
 * we delete the oldest image if we're at capacity.
 */
class ImageCacheManager(
    private val context: Context,
    private val maxSize: Int = 40,
    private val refillThreshold: Int = 20
) {
    /**
     * Serialises listing, eviction and writes within this instance; another instance on the same
     * directory does not share the lock.
     */
    private val mutex = Mutex()

    private fun cacheDir(): File {
        val dir = File(context.cacheDir, "overlay_images")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    suspend fun cachedCount(): Int = mutex.withLock {
        return@withLock listImagesLocked().size
    }

    suspend fun needsRefill(): Boolean = mutex.withLock {
        return@withLock listImagesLocked().size < refillThreshold
    }

    /**
     * Pick a random cached file and return it as a File (cache path) or null if none.
     */
    suspend fun nextImageFile(): File? = mutex.withLock {
        val files = listImagesLocked()
        if (files.isEmpty()) return@withLock null
        // Picking does not remove the file; it stays eligible until markUsedAndDelete.
        val chosen = files[Random.nextInt(files.size)]
        // return the File directly so the caller can pass it to the image loader
        return@withLock chosen
    }

    /**
     * Delete the given file (used when the app no longer needs that cached image).
     */
    suspend fun markUsedAndDelete(file: File) {
        mutex.withLock {
            if (file.exists() && file.isFile) file.delete()
        }
    }

    /**
     * Save incoming bytes to cache if space permits. If at capacity, delete oldest.
     * Returns the File if saved, or null if not saved.
     */
    @Throws(FileNotFoundException::class)
    suspend fun saveImageIfSpace(fileName: String, bytes: ByteArray): File? = mutex.withLock {
        val files = listImagesLocked()
        val size = files.size
        // Oldest by lastModified go first. With maxSize 40 and 42 files, 3 are deleted, leaving 39
        // before the new one.
        if (size >= maxSize) {
            // If at capacity, remove oldest files until there's space for one more
            val sorted = files.sortedBy { it.lastModified() }
            val toDeleteCount = (size - maxSize + 1).coerceAtMost(sorted.size)
            repeat(toDeleteCount) { index ->
                sorted[index].delete()
            }
        }
        val outFile = File(cacheDir(), fileName)
        // An existing name returns null without writing, but eviction above has already run.
        if (outFile.exists()) return@withLock null
        outFile.writeBytes(bytes)
        return@withLock outFile
    }

    private fun listImagesLocked(): List<File> {
        // listFiles returns null on an I/O error, which is treated as an empty cache;
        // subdirectories are not counted.
        return cacheDir().listFiles()?.filter { it.isFile } ?: emptyList()
    }
}
