package online.selvira.app.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import online.selvira.app.model.AppNotification
import online.selvira.app.model.AppVersionInfo
import org.json.JSONObject

class ApiMarketplaceRepository(
    private val http: OkHttpClient,
    private val appContext: Context,
) {
    suspend fun notifications(): List<AppNotification> {
        val json = getJson("/notifications", true)
        val arr = json.optJSONArray("notifications")
        val n = arr?.length() ?: 0
        val out = ArrayList<AppNotification>(n)
        for (i in 0 until n) {
            val o = arr!!.getJSONObject(i)
            val data = o.optJSONObject("data")
            val linkType = o.optString("linkType")
            val linkId = o.optString("linkId")
            // Ids missing from the data payload fall back to linkId when the link type matches.
            out += AppNotification(
                id = o.optString("id"),
                type = o.optString("type"),
                listingTitle = (data?.optString("listingTitle") ?: ""),
                rating = (data?.optInt("rating") ?: 0),
                linkType = linkType,
                linkId = linkId,
                bookingId = (data?.optString("bookingId") ?: "")
                    .ifBlank { if (linkType == "booking" || linkType == "owner_booking") linkId else "" },
                listingId = (data?.optString("listingId") ?: "")
                    .ifBlank { if (linkType == "listing") linkId else "" },
                chatChannelId = (data?.optString("chatChannelId") ?: "")
                    .ifBlank { data?.optString("channelId") ?: "" }
                    .ifBlank { if (linkType == "chat") linkId else "" },
                loginRequestId = (data?.optString("requestId") ?: "")
                    .ifBlank { if (linkType == "login_request") linkId else "" },
                deviceLabel = (data?.optString("deviceLabel") ?: ""),
                read = o.optBoolean("read", false),
                createdAtMillis = o.optLong("createdAtMillis"),
            )
        }
        cachePut("notifications", out); return out
    }

    suspend fun approveLoginRequest(requestId: String) {
        postJson("/auth/login-request/$requestId/approve", JSONObject(), true)
    }

    suspend fun denyLoginRequest(requestId: String) {
        postJson("/auth/login-request/$requestId/deny", JSONObject(), true)
    }

    suspend fun markNotificationsRead() {
        runCatching { postJson("/notifications/read", JSONObject(), true) }
        repository_markCachedRead()
    }

    private fun repository_markCachedRead() {
        cached<List<AppNotification>>("notifications")?.let { list ->
            cachePut("notifications", list.map { it.copy(read = true) })
        }
    }

    suspend fun checkAppVersion(): AppVersionInfo? {
        val json = getJson("/app/version", authenticated = false)
        return AppVersionInfo(
            versionCode = json.optInt("versionCode"),
            versionName = json.optString("versionName"),
            apkUrl = json.optString("apkUrl"),
            changelog = json.optString("changelog"),
        )
    }

    suspend fun downloadUpdateApk(url: String, onProgress: (Float) -> Unit): File =
        withContext(Dispatchers.IO) {
            val dir = File(appContext.cacheDir, "updates")
            dir.mkdirs()
            dir.listFiles()?.forEach { it.delete() }
            val out = File(dir, "spacious-update.apk")
            val request = Request.Builder().url(url).get().build()
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) error("Download failed (${resp.code}).")
                val body = resp.body ?: error("Empty download.")
                val total = body.contentLength()
                body.byteStream().use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var done = 0L
                        while (input.read(buf).also { read = it } >= 0) {
                            output.write(buf, 0, read)
                            done += read
                            if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
            }
            onProgress(1f)
            out
        }
}
