/*
 * Robolectric tests of the overlay photo pipeline against FlickrStub, a local HTTP server. serve
 * writes three solid-colour JPEGs to a temporary folder, starts the stub on a free port and points
 * the flickr.rest.url property at it. stopStub undoes both after each test. Results are checked by
 * listing the app's overlay_images folder, where downloaded photos carry the FlickrBigImage_
 * prefix.
 */
package com.quadavan.blackscreenrefreshattention

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import com.quadavan.blackscreenrefreshattention.cache.ImageCacheManager
import com.quadavan.blackscreenrefreshattention.flickr.FlickrImageRetriever
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cacheDir = File(app.cacheDir, "overlay_images").apply { mkdirs() }
    /**
     * Read before serve changes it, so stopStub can put the old value back.
     */
    private val restUrl = System.getProperty("flickr.rest.url")
    private var stub: HttpServer? = null

    /** Three real photos in a folder, served by the Flickr stand-in, which the app is pointed at. */
    private fun serve(key: String? = null, path: String = "/services/rest/"): List<ByteArray> {
        val folder = temp.newFolder()
        val photos = listOf(Color.RED, Color.GREEN, Color.BLUE).mapIndexed { i, color ->
            val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            image.graphics.apply { this.color = color; fillRect(0, 0, 64, 48) }
            File(folder, "photo$i.jpg").also { ImageIO.write(image, "jpg", it) }.readBytes()
        }
        stub = FlickrStub.start(folder, 0, key)
        // The port is read from the running stub because 0 asked for any free one; path lets a
        // test aim at a path the stub has no handler for.
        System.setProperty("flickr.rest.url", "http://127.0.0.1:${stub!!.address.port}$path")
        return photos
    }

    @After
    fun stopStub() {
        stub?.stop(0)
        System.setProperty("flickr.rest.url", restUrl)
    }

    private fun flickrFiles() = cacheDir.listFiles()!!.filter { it.name.startsWith("FlickrBigImage_") }

    @Test
    fun prefetchFillsTheCacheBelowTwentyAndATapShowsAPhotoThenDeletesIt() {
        val photos = serve()
        // Twenty one-byte files put the cache at the limit, so this first prefetch must download
        // nothing.
        repeat(20) { File(cacheDir, "old$it.jpg").writeBytes(byteArrayOf(1)) }
        val manager = OverlayImageManager(app)
        runBlocking { manager.ensurePrefetch() }
        assertEquals(emptyList<File>(), flickrFiles())

        // At nineteen files the fill runs and stores all three candidates, ending at twenty-two,
        // so the limit only decides whether a fill starts.
        File(cacheDir, "old0.jpg").delete()
        runBlocking { manager.ensurePrefetch() }
        val secrets = FlickrImageRetriever(OkHttpClient(), emptyList()).fetchPhotoCandidates().map { it.secret }
        assertEquals(secrets.map { "FlickrBigImage_$it.jpg" }.toSet(), flickrFiles().map { it.name }.toSet())
        assertEquals(photos.map { it.toList() }.toSet(), flickrFiles().map { it.readBytes().toList() }.toSet())

        // Unreachable, the fill ends quietly and leaves the cache as it was.
        stub!!.stop(0)
        // Dropping the old files leaves the three photos, below twenty, so this prefetch does try
        // the stopped server.
        cacheDir.listFiles()!!.filter { it.name.startsWith("old") }.forEach { it.delete() }
        runBlocking { manager.ensurePrefetch() }
        assertEquals(3, cacheDir.listFiles()!!.size)

        // Added as the service adds it: coil loads into the image view once the window has laid it out.
        val view = BlackOverlayView(app, {}, manager, 0, false, false, false)
        (app.getSystemService(Application.WINDOW_SERVICE) as WindowManager).addView(view, WindowManager.LayoutParams())
        shadowOf(Looper.getMainLooper()).idle()
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val image = view.getChildAt(0) as ImageView
        assertEquals(1f, image.alpha)
        // Loading needs real time as well as looper time, so each of up to 100 turns advances the
        // looper 10 ms and sleeps 20 ms, at least 2 s in all before the assert fails.
        for (i in 0 until 100) {
            if (image.drawable != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        }
        assertTrue(image.drawable != null)
        // Nine seconds of looper time pass; by then the shown photo's file must be gone, leaving
        // two of the three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(2, flickrFiles().size)
    }

    @Test
    fun cacheEvictsTheOldestAtFortyAndNeverWritesANameTwice() {
        val cache = ImageCacheManager(app)
        repeat(40) { File(cacheDir, "f$it.jpg").apply { writeBytes(byteArrayOf(1)); setLastModified(1_000_000L + it * 1000) } }
        runBlocking {
            // A full cache of forty still takes the new file by evicting only the oldest: the
            // count stays forty, f0 goes and f1 stays.
            assertEquals("new.jpg", cache.saveImageIfSpace("new.jpg", byteArrayOf(2))!!.name)
            assertEquals(40, cache.cachedCount())
            assertTrue(!File(cacheDir, "f0.jpg").exists() && File(cacheDir, "f1.jpg").exists())
            // A name already stored gives null and keeps the first content, byte 2.
            assertNull(cache.saveImageIfSpace("new.jpg", byteArrayOf(3)))
        }
        assertEquals(listOf<Byte>(2), File(cacheDir, "new.jpg").readBytes().toList())
    }

    @Test
    fun refusedKeyBadStatusOrNoServerGiveNoCandidatesAndNoFiles() {
        val retriever = FlickrImageRetriever(OkHttpClient(), emptyList())
        // The stub accepts only another-key, so whatever key the retriever sends, or none, gets
        // the code 100 failure.
        serve(key = "another-key")
        assertEquals(emptyList<Any>(), retriever.fetchPhotoCandidates())
        runBlocking { OverlayImageManager(app).ensurePrefetch() }
        assertEquals(emptyList<File>(), flickrFiles())
        stopStub()

        // No handler sits on this path, so the server answers 404, which must also give an empty
        // list.
        serve(path = "/no/such/method/")
        assertEquals(emptyList<Any>(), retriever.fetchPhotoCandidates())
        stopStub()

        // stopStub has restored the property, so no stub answers; unlike a refusal or a bad
        // status, this must throw IOException.
        assertThrows(IOException::class.java) { retriever.fetchPhotoCandidates() }
    }
}
