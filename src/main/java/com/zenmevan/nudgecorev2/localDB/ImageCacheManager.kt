/*
 * Resolves an image URL to a local file through three tiers: an in-memory LruCache from URL to
 * path, the ImageCacheEntry table via ImageCacheDao, and a download into image_cache under the app
 * cache directory. A hit in a later tier fills the earlier ones. Any failure returns the URL
 * string itself, so callers get either a File or a String.
 */
package com.zenmevan.nudgecorev2.localDB

import android.content.Context
import android.net.Uri
import android.util.LruCache
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.zenmevan.nudgecorev2.models.ImageCacheEntry
import com.zenmevan.nudgecorev2.utility.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ImageCacheManager(context: Context) {

    private val imageCacheDao: ImageCacheDao = NudgeImageCacheDatabase.getDatabase(context).imageCacheDao()
    private val cacheDir: File = File(context.cacheDir, "image_cache").apply { if (!exists()) mkdirs() }
    /**
     * With the default entry size of 1, this holds at most 100 URL-to-path pairs, and pairs
     * evicted from it can still be found in the database.
     */
    private val lruCache = LruCache<String, String>(100)

    suspend fun resolveImagePath(url: String): Any {
        try {
            // 1. Check LRU cache
            lruCache.get(url)?.let { path ->
                CoroutineScope(Dispatchers.IO).launch {
                    imageCacheDao.updateLastAccessed(url, System.currentTimeMillis())
                }
                Logger.log("ImageCacheManager", "Image found in LRU cache: $url")
                return File(path)
            }

            // 2. Check database
            val entry = withContext(Dispatchers.IO) { imageCacheDao.getLocalPath(url) }
            entry?.let {
                Logger.log("ImageCacheManager", "Image found in database: $url")
                lruCache.put(url, it)
                return File(it)
            }
        }catch (ex : Exception) {
            ex.printStackTrace()
            return url
        }

        // 3. Attempt to download the image; in case of failure, return the original URL
        val downloadedPath = try {
            Logger.log("ImageCacheManager", "Attempting to download image: $url")
            downloadImage(url)
        } catch (ex : Exception) {
            return url
        }

        // The file is already on disk here, so if insert or deleteOldEntries throws, the URL is
        // returned while the LRU still maps it to the downloaded path.
        return try {
            // Save to LRU cache and database
            lruCache.put(url, downloadedPath)
            val entry = ImageCacheEntry(
                url,
                downloadedPath,
                System.currentTimeMillis()
            )
            withContext(Dispatchers.IO) { imageCacheDao.insert(entry) }
            withContext(Dispatchers.IO) { imageCacheDao.deleteOldEntries() }
            File(downloadedPath)
        } catch (ex : Exception) {
            ex.printStackTrace()
            url
        }
    }

    /**
     * The request runs synchronously on the calling thread, a non-2xx status throws IOException,
     * and the body overwrites any earlier file; a URL ending in /img/logo.png becomes <64 hex
     * chars>_logo.png.
     */
    fun downloadImage(url: String): String {
        val uri = Uri.parse(url)
        val lastPathSegment = uri.lastPathSegment
        // Files are named by a digest of the full URL plus the last path segment, so URLs that
        // end in the same name get separate files.
        val urlDigest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val file = File(cacheDir, "${urlDigest}_${lastPathSegment ?: "unknown_image"}")
        if (!isInsideCacheDir(file)) {
            throw IOException("Invalid image file name: $url")
        }

        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        val call = client.newCall(request)
        FirebasePerfOkHttpClient.execute(call).use { response ->
            if (!response.isSuccessful) {
                throw IOException("Failed to download image: $url")
            }
            else {
                Logger.log("ImageCacheManager", "Image downloaded successfully: $url")

                response.body?.byteStream()?.use { inputStream ->
                    FileOutputStream(file).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            }
        }
        return file.absolutePath
    }

    private fun isInsideCacheDir(file: File): Boolean {
        // The separator makes a sibling such as image_cache_old fail the prefix test, and the
        // canonical paths resolve any .. that a decoded path segment could contain.
        val basePath = cacheDir.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }
}
