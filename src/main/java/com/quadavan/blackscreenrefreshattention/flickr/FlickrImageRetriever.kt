/*
 * Builds one GET request to a Flickr REST method, runs it synchronously on the given OkHttpClient
 * and turns the JSON page into FlickrPhoto values. Photos without a url_l entry are dropped, so a
 * page of 100 may yield fewer candidates.
 */
package com.quadavan.blackscreenrefreshattention.flickr

import com.quadavan.blackscreenrefreshattention.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The REST endpoint; the system property "flickr.rest.url" points it elsewhere, such as the
 * stand-in in stubs/.
 */
private const val FLICKR_REST_URL = "https://api.flickr.com/services/rest/"

/**
 * One photo that can be downloaded: its large-size image URL and the secret that names it.
 */
data class FlickrPhoto(val id: String, val secret: String, val url: String)

/**
 * Asks Flickr's REST API for a page of photos with a large-size URL. With no tags it takes the
 * interesting photos of the day; with tags it searches for photos carrying any of them.
 */
class FlickrImageRetriever(
    private val okHttpClient: OkHttpClient,
    private val tags: List<String>
) {
    /**
     * Returns no candidates when Flickr refuses ("stat": "fail") or answers with a bad status;
     * network errors are thrown to the caller.
     */
    fun fetchPhotoCandidates(): List<FlickrPhoto> {
        // Asks for up to 100 photos per page, the large-size URL as an extra, and plain JSON
        // without a callback wrapper; tags are comma-joined, so [a, b] is sent as tags=a,b.
        val url = System.getProperty("flickr.rest.url", FLICKR_REST_URL).toHttpUrl().newBuilder()
            .addQueryParameter("method", if (tags.isEmpty()) "flickr.interestingness.getList" else "flickr.photos.search")
            .apply { if (tags.isNotEmpty()) addQueryParameter("tags", tags.joinToString(",")) }
            .addQueryParameter("api_key", BuildConfig.FLICKR_API_KEY)
            .addQueryParameter("extras", "url_l")
            .addQueryParameter("per_page", "100")
            .addQueryParameter("format", "json")
            .addQueryParameter("nojsoncallback", "1")
            .build()
        // execute() blocks the calling thread; use closes the response on every return path,
        // including the early empty ones.
        okHttpClient.newCall(Request.Builder().url(url).get().build()).execute().use { res ->
            if (!res.isSuccessful) return emptyList()
            // A null body also gives no candidates; malformed JSON throws JSONException from here,
            // and so does an "ok" answer that lacks photos.photo, on the next lines.
            val json = JSONObject(res.body?.string() ?: return emptyList())
            if (json.optString("stat") != "ok") return emptyList()
            val photos = json.getJSONObject("photos").getJSONArray("photo")
            return (0 until photos.length()).map { photos.getJSONObject(it) }
                .filter { it.optString("url_l").isNotEmpty() }
                .map { FlickrPhoto(it.getString("id"), it.getString("secret"), it.getString("url_l")) }
        }
    }
}
