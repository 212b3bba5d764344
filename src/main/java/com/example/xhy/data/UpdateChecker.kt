/*
 * Asks an update server whether a newer version exists and turns the answer into an UpdateInfo.
 * checkForUpdate runs on the IO dispatcher, sends the installed versionName as a query parameter
 * and passes an HTTP 200 body to parseResponse. Any other status, a thrown exception or an
 * unparsable body gives hasUpdate = false with a message in updateContent, so callers never see an
 * exception. getCurrentVersion and getVersionCode read the package info and fall back to "1.0" and
 * 1.
 */
package com.example.xhy.data

import android.content.Context
import android.content.pm.PackageManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateChecker(private val context: Context) {
    
    /**
     * API_URL is a getter, so the system property is read again on each check.
     */
    companion object {
        // The JVM system property xhy.update.url points the check at another server.
        val API_URL: String get() = System.getProperty("xhy.update.url", "https://app-updates.example/api.php")
    }
    
    suspend fun checkForUpdate(): UpdateInfo = withContext(Dispatchers.IO) {
        try {
            val currentVersion = getCurrentVersion()
            // For example, version 1.2 produces API_URL?version=1.2.
            val url = URL("$API_URL?version=$currentVersion")
            
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Both timeouts are 10 s, so a stalled server ends in the catch branch instead of
            // hanging the coroutine.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                parseResponse(response, currentVersion)
            } else {
                UpdateInfo(
                    hasUpdate = false,
                    latestVersion = currentVersion,
                    downloadUrl = "",
                    updateContent = "网络错误"
                )
            }
        } catch (e: Exception) {
            // Handles malformed URLs, I/O errors and timeouts, putting the exception message into
            // updateContent.
            UpdateInfo(
                hasUpdate = false,
                latestVersion = getCurrentVersion(),
                downloadUrl = "",
                updateContent = "检查更新失败: ${e.message}"
            )
        }
    }
    
    private fun parseResponse(response: String, currentVersion: String): UpdateInfo {
        return try {
            val json = JSONObject(response)
            // Only code 1 means an update is available; a missing code defaults to 0 and counts as
            // up to date.
            val code = json.optInt("code", 0)
            
            if (code == 1) {
                // 有新版本
                val version = json.optString("version", currentVersion)
                // Missing fields fall back to the current version or empty strings, so hasUpdate
                // can be true while downloadUrl is empty.
                val downloadUrl = json.optString("url", "")
                val content = json.optString("content", "")
                
                UpdateInfo(
                    hasUpdate = true,
                    latestVersion = version,
                    downloadUrl = downloadUrl,
                    updateContent = content
                )
            } else {
                // 没有新版本
                val msg = json.optString("msg", "已是最新版本")
                UpdateInfo(
                    hasUpdate = false,
                    latestVersion = currentVersion,
                    downloadUrl = "",
                    updateContent = msg
                )
            }
        } catch (e: Exception) {
            // Reached when the body is not valid JSON.
            UpdateInfo(
                hasUpdate = false,
                latestVersion = currentVersion,
                downloadUrl = "",
                updateContent = "解析响应失败"
            )
        }
    }
    
    fun getCurrentVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            // A null versionName and a missing package both give "1.0".
            packageInfo.versionName ?: "1.0"
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0"
        }
    }
    
    fun getVersionCode(): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            // longVersionCode exists from API 28 on; toInt keeps only its low 32 bits.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            1
        }
    }
}
