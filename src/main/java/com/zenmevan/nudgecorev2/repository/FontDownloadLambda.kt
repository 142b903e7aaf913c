package com.zenmevan.nudgecorev2.repository

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Downloads font i from the shared array into the font directory, unless a file with that name
 * already exists there.
 */
internal suspend fun downloadFont(fonts: Ref.ObjectRef<JSONArray>, i: Int, repository: NudgeCentralRepository) {
    try{
        Logger.info("FontText", "Calling Save3")
        val fontUrl = NudgeSessionData.baseAssetUrl + NudgeSessionData.fontPrePath + fonts.element[i] as String
        Logger.info("fontUrl", fontUrl)
        // Slashes become underscores so the relative path maps to one flat file name; for example,
        // "a/b.ttf" becomes "a_b.ttf".
        val fileName = (fonts.element[i] as String).replace("/", "_")
        val cacheDir = repository.getFontDirectory(NudgeSessionData.context!!)
        Logger.info("FontText", "Calling Save31")
        Logger.info("FontText", "Calling Save32")
        val file = File(cacheDir, fileName)
        Logger.info("FontText", "Calling Save33")
        // Any existing file counts as cached and is never downloaded again.
        if (!file.exists()) {
            Logger.info("FontText", "Calling Save34")
            Logger.info("FontText", "Downloading and saving font: $fileName")
            val client = OkHttpClient()
            val request: Request = Request.Builder()
                .url(fontUrl)
                .build()
            // Runs synchronously through the Firebase Performance wrapper so the request is
            // traced. The use block closes the response on every path.
            FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
                if (!response.isSuccessful) {
                    Logger.error("FontText", "Failed to download font: ${response.code}")
                    // This returns from downloadFont itself; use still closes the response.
                    return
                }

                val inputStream = response.body?.byteStream()
                val outputStream = FileOutputStream(file)
                val buffer = ByteArray(1024)

                inputStream?.use { fis ->
                    outputStream.use { fos ->
                        var bytesRead: Int
                        while (fis.read(buffer).also { bytesRead = it } != -1) {
                            fos.write(buffer, 0, bytesRead)
                        }
                    }
                }

                Logger.info("FontText", "Downloaded and saved font to cache: ${file.absolutePath}")
            }
        }

    } catch (ex: Exception){
        // Errors, including a null context, are logged and never reach the caller.
        ExceptionLogger.logException(ex, StringBuilder(), "FontText")
    }
}
